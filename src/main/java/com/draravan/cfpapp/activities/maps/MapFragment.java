package com.draravan.cfpapp.activities.maps;

import android.support.v4.app.Fragment;

/**
 * One floor map with its booth markers. Written under the maps issue.
 */
public class MapFragment extends Fragment {

    public static MapFragment newInstance(int mapId, boolean isMultiMap, String day, String isMultiDay) {
        return new MapFragment();
    }

    public void changeDay(String day) {}

    public void toggleFavorites(boolean showFavorites) {}
}
