package com.draravan.cfpapp.activities.maps;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A MapFragment per map, titled with the map's name. Keeps the fragments the pager holds so the
 * maps tab can change their day and favourites.
 */
public class MapFragmentPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<MapInfo> mMapInfos;
    private final String mDay;
    private final String mIsMultiDay;
    private final SparseArray<MapFragment> mRegisteredFragments = new SparseArray<>();

    public MapFragmentPagerAdapter(FragmentManager fm, ArrayList<MapInfo> mapInfos, String day, String isMultiDay) {
        super(fm);
        mMapInfos = mapInfos;
        mDay = day;
        mIsMultiDay = isMultiDay;
    }

    @Override
    public Fragment getItem(int position) {
        return MapFragment.newInstance(mMapInfos.get(position).getmMapID(), true, mDay, mIsMultiDay);
    }

    @Override
    public int getCount() {
        return mMapInfos.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mMapInfos.get(position).getmMapName();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returns the fragment already in the fragment manager when there is one.
        MapFragment fragment = (MapFragment) super.instantiateItem(container, position);
        mRegisteredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mRegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /** The MapFragment the pager holds at the position, or null when it holds none there. */
    public MapFragment getRegisteredFragment(int position) {
        return mRegisteredFragments.get(position);
    }
}
