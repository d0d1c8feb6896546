/*
 * Built through newInstance, whose arguments onCreate copies into fields along with MapViewPager's
 * favourites flag. When the view is created it reads the map's image_url for the current fair and
 * loads it with Fresco, resizing the view when the image arrives. Markers are rebuilt from scratch
 * on every onResume, changeDay and toggleFavorites call. Each rebuild queries this fair's active
 * companies on the map and skips those absent on the shown day. It adds a marker per booth to a
 * FrameLayout and then adds the company named in the activity's intent extras, with a label.
 */
package com.draravan.cfpapp.activities.maps;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.provider.Server;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * One floor map with its booth markers. The map image (maps.image_url) is shown at its own size,
 * one image pixel to one screen pixel, and a company's x1 and y1 are pixels of that image: each
 * booth marker is centred there. Markers are drawn whether or not the image loads.
 */
public class MapFragment extends Fragment {

    private static final String TAG = "MAP_FRAGMENT";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_MAP_ID = "mapId";
    private static final String ARG_IS_MULTI_MAP = "isMultiMap";
    private static final String ARG_DAY = "day";
    private static final String ARG_IS_MULTI_DAY = "isMultiDay";

    /**
     * Matched against maps.app_id for the image and companies.map_app_id for the markers.
     */
    private int mMapID;
    /**
     * When true, the intent company is drawn only on the map that MapViewPager reports for it.
     */
    private boolean mIsMultiMap;
    /**
     * Matched as a substring of each company's day_attending.
     */
    private String mDay;
    /**
     * Kept as text; any value but "true" shows booths regardless of day.
     */
    private String mIsMultiDay;
    /**
     * Starts from MapViewPager's flag and changes through toggleFavorites.
     */
    private boolean mShowFavorites;

    /**
     * Values go into arguments rather than fields so they are restored when the fragment is
     * recreated.
     */
    public static MapFragment newInstance(int mapId, boolean isMultiMap, String day, String isMultiDay) {
        MapFragment mapFragment = new MapFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MAP_ID, mapId);
        args.putBoolean(ARG_IS_MULTI_MAP, isMultiMap);
        args.putString(ARG_DAY, day);
        args.putString(ARG_IS_MULTI_DAY, isMultiDay);
        mapFragment.setArguments(args);
        return mapFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mMapID = getArguments().getInt(ARG_MAP_ID);
        mIsMultiMap = getArguments().getBoolean(ARG_IS_MULTI_MAP);
        mDay = getArguments().getString(ARG_DAY);
        mIsMultiDay = getArguments().getString(ARG_IS_MULTI_DAY);
        // Taken once at creation; later changes arrive through toggleFavorites.
        mShowFavorites = MapViewPager.getShowFavorites();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The image is loaded once per view, while markers are drawn in onResume.
        loadMapImage((SimpleDraweeView) view.findViewById(R.id.mapImageView));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs after the maps tab's onResume, so the day and the intent company it settled are used.
        showMarkers();
    }

    public void changeDay(String day)
    {
        // Callable before the view exists: showMarkers then does nothing, and onResume draws later
        // with this day.
        mDay = day;
        showMarkers();
    }

    public void toggleFavorites(boolean showFavorites)
    {
        // Also redraws every marker, since favourite status only picks the marker drawable.
        mShowFavorites = showFavorites;
        showMarkers();
    }

    private void loadMapImage(final SimpleDraweeView mapImageView)
    {
        // Stays null when the cursor is null or has no row, which skips the image.
        String imageUrl = null;
        // Only the first matching row is used.
        Cursor mapCursor = getActivity().getContentResolver().query(Server.Maps.CONTENT_URI,
                new String[]{"image_url"}, "app_id = ? AND fair_id = ?",
                new String[]{String.valueOf(mMapID), String.valueOf(getCurrentFairID())}, null);
        if (mapCursor != null)
        {
            if (mapCursor.moveToFirst())
            {
                imageUrl = mapCursor.getString(0);
            }
            mapCursor.close();
        }

        // The text "null" counts as no image; the markers are still drawn over an empty view.
        if (TextUtils.isEmpty(imageUrl) || imageUrl.equals("null"))
        {
            Log.d(TAG, "Map " + mMapID + " has no image");
            return;
        }

        // The view takes the image's own size once it arrives, so the markers meet their booths.
        mapImageView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(imageUrl))
                .setControllerListener(new BaseControllerListener<ImageInfo>()
                {
                    @Override
                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable)
                    {
                        // Without image info the view keeps its layout size.
                        if (imageInfo != null)
                        {
                            ViewGroup.LayoutParams layoutParams = mapImageView.getLayoutParams();
                            // Layout params are in pixels, so a 2000 by 1500 image makes the view
                            // 2000 by 1500 px.
                            layoutParams.width = imageInfo.getWidth();
                            layoutParams.height = imageInfo.getHeight();
                            mapImageView.setLayoutParams(layoutParams);
                        }
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable)
                    {
                        // Only logged; the markers stay in place.
                        Log.w(TAG, "Map image did not load: " + throwable);
                    }
                })
                .build());
    }

    /**
     * Redraws the markers: one at each active booth on this map (of the current day for a multi-day
     * fair), favourites in their own colour while favourites are shown, and the company from the
     * activity's intent in its own colour with its name beside it.
     */
    private void showMarkers()
    {
        // Returns when changeDay or toggleFavorites runs while no view exists.
        if (getView() == null)
        {
            return;
        }

        FrameLayout markersLayout = (FrameLayout) getView().findViewById(R.id.mapMarkersLayout);
        // Cleared first so repeated redraws do not stack markers.
        markersLayout.removeAllViews();

        Intent intent = getActivity().getIntent();
        // Computed once per redraw and used both to skip the company in the loop and to draw it
        // after.
        boolean showIntentCompany = intentCompanyIsOnThisMap(intent);

        String[] projection = {"name", "x1", "y1", "is_favorite", "day_attending"};
        // Rows whose coordinates are the text "null" are left out by the query.
        String selectionClause = "map_app_id = ? AND x1 != ? AND y1 != ? AND is_active = ? AND fair_id = ?";
        String[] selectionArgs = {String.valueOf(mMapID), "null", "null", "true", String.valueOf(getCurrentFairID())};
        Cursor companyCursor = getActivity().getContentResolver().query(Server.Companies.CONTENT_URI,
                projection, selectionClause, selectionArgs, null);

        if (companyCursor != null)
        {
            while (companyCursor.moveToNext())
            {
                // Coordinates are read as text and parsed in addMarker.
                String name = companyCursor.getString(companyCursor.getColumnIndex("name"));
                String x1 = companyCursor.getString(companyCursor.getColumnIndex("x1"));
                String y1 = companyCursor.getString(companyCursor.getColumnIndex("y1"));

                // On a multi-day fair, booths absent on the shown day get no marker.
                if (!isOnCurrentDay(companyCursor.getString(companyCursor.getColumnIndex("day_attending"))))
                {
                    continue;
                }

                // The intent company gets its own marker below.
                if (showIntentCompany && name != null && name.equals(intent.getStringExtra("name"))
                        && x1 != null && x1.equals(intent.getStringExtra("x1"))
                        && y1 != null && y1.equals(intent.getStringExtra("y1")))
                {
                    // Name, x1 and y1 must all match as text, so the same company at another booth
                    // still gets a normal marker.
                    continue;
                }

                // Favourite colour applies only while favourites are shown; otherwise every booth
                // uses the plain marker.
                boolean isFavorite = mShowFavorites
                        && "true".equals(companyCursor.getString(companyCursor.getColumnIndex("is_favorite")));
                addMarker(markersLayout, x1, y1,
                        isFavorite ? R.drawable.map_marker_favorite : R.drawable.map_marker_booth, name);
            }
            companyCursor.close();
        }

        // Added after the loop, so its marker and label are drawn above the others.
        if (showIntentCompany)
        {
            String name = intent.getStringExtra("name");
            ImageView marker = addMarker(markersLayout, intent.getStringExtra("x1"), intent.getStringExtra("y1"),
                    R.drawable.map_marker_company, name);
            // addMarker returns null for coordinates that are not numbers, and then no label is
            // added.
            if (marker != null)
            {
                FrameLayout.LayoutParams markerParams = (FrameLayout.LayoutParams) marker.getLayoutParams();
                TextView label = new TextView(getContext());
                label.setId(R.id.mapCompanyLabel);
                label.setText(name);
                label.setTextColor(ContextCompat.getColor(getContext(), R.color.map_label_text));
                label.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.map_label_background));
                FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A marker at left margin 488 and width 24 gets its label at 512, level with the
                // marker's top.
                labelParams.leftMargin = markerParams.leftMargin + markerParams.width;
                labelParams.topMargin = markerParams.topMargin;
                markersLayout.addView(label, labelParams);
            }
        }
    }

    /**
     * Whether the intent names a company with a booth that belongs on this map: on the single map
     * any such company, among several maps the one the maps tab chose for it, and on a multi-day
     * fair only while one of its days is shown.
     */
    private boolean intentCompanyIsOnThisMap(Intent intent)
    {
        // All three extras must be present and neither coordinate may be the text "null".
        return intent.hasExtra("name") && intent.hasExtra("x1") && intent.hasExtra("y1")
                && !"null".equals(intent.getStringExtra("x1")) && !"null".equals(intent.getStringExtra("y1"))
                && (!mIsMultiMap || MapViewPager.getMapFromIntent() == mMapID)
                && isOnCurrentDay(intent.getStringExtra("day_attending"));
    }

    private boolean isOnCurrentDay(String dayAttending)
    {
        // With mIsMultiDay "true" and mDay "Day 2", day_attending "Day 1, Day 2" is on the current
        // day.
        return !"true".equals(mIsMultiDay) || (dayAttending != null && dayAttending.contains(mDay));
    }

    /** Adds a marker centred on the booth, or nothing when the coordinates are not numbers. */
    private ImageView addMarker(FrameLayout markersLayout, String x1, String y1, int drawableId, String name)
    {
        float x;
        float y;
        try
        {
            // A null coordinate throws NullPointerException and text that is not a number throws
            // NumberFormatException; both are caught below.
            x = Float.parseFloat(x1);
            y = Float.parseFloat(y1);
        }
        catch (NumberFormatException | NullPointerException e)
        {
            Log.w(TAG, "Booth of " + name + " has no position: " + x1 + ", " + y1);
            return null;
        }

        // The dimension is converted to whole pixels, matching the image's pixel coordinates.
        int size = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
        ImageView marker = new ImageView(getContext());
        marker.setImageResource(drawableId);
        marker.setContentDescription(name);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        // For x 500.4 and size 24: 500 - 12 = 488, so the marker's centre is at 500.
        params.leftMargin = Math.round(x) - size / 2;
        params.topMargin = Math.round(y) - size / 2;
        markersLayout.addView(marker, params);
        // Returned so the caller can place a label beside it.
        return marker;
    }

    private int getCurrentFairID()
    {
        // Returns 0 when no fair was chosen.
        return getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE)
                .getInt("selectedFairID", 0);
    }
}
