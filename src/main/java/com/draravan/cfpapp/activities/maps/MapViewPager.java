package com.draravan.cfpapp.activities.maps;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager over the maps. Its static values are the maps tab's state shared with the MapFragments
 * it holds: whether swiping between maps is allowed, the chosen day, whether favourites are marked
 * and the map of the company opened from its details.
 */
public class MapViewPager extends ViewPager {

    private static boolean sIsSwipeEnabled = true;
    private static String sCurrentDay = "";
    private static boolean sShowFavorites = true;
    private static int sMapFromIntent = 0;

    public MapViewPager(Context context) {
        super(context);
    }

    public MapViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return sIsSwipeEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return sIsSwipeEnabled && super.onInterceptTouchEvent(event);
    }

    public static void setIsSwipeEnabled(boolean isSwipeEnabled) {
        sIsSwipeEnabled = isSwipeEnabled;
    }

    public static String getCurrentDay() {
        return sCurrentDay;
    }

    public static void setCurrentDay(String day) {
        sCurrentDay = day;
    }

    public static boolean getShowFavorites() {
        return sShowFavorites;
    }

    public static void setShowFavorites(boolean showFavorites) {
        sShowFavorites = showFavorites;
    }

    /** The app_id of the map that shows the company from the activity's intent; 0 for none. */
    public static int getMapFromIntent() {
        return sMapFromIntent;
    }

    public static void setMapFromIntent(int mapId) {
        sMapFromIntent = mapId;
    }
}
