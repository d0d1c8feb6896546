package com.draravan.cfpapp.activities.maps;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * A MapFragment per map. Written under the maps issue.
 */
public class MapFragmentPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<MapInfo> mMapInfos;

    public MapFragmentPagerAdapter(FragmentManager fm, ArrayList<MapInfo> mapInfos, String day, String isMultiDay) {
        super(fm);
        mMapInfos = mapInfos;
    }

    @Override
    public Fragment getItem(int position) {
        return new MapFragment();
    }

    @Override
    public int getCount() {
        return mMapInfos.size();
    }

    public MapFragment getRegisteredFragment(int position) {
        return null;
    }
}
