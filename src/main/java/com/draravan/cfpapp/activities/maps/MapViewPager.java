package com.draravan.cfpapp.activities.maps;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager over the maps. Written under the maps issue.
 */
public class MapViewPager extends ViewPager {

    private static String sCurrentDay = "";

    public MapViewPager(Context context) {
        super(context);
    }

    public MapViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setIsSwipeEnabled(boolean isSwipeEnabled) {}

    public static String getCurrentDay() {
        return sCurrentDay;
    }

    public static void setCurrentDay(String day) {
        sCurrentDay = day;
    }

    public static void setShowFavorites(boolean showFavorites) {}

    public static void setMapFromIntent(int mapId) {}
}
