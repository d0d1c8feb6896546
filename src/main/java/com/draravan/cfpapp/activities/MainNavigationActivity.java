package com.draravan.cfpapp.activities;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.draravan.cfpapp.activities.company.CompanyDashFragment;
import com.draravan.cfpapp.activities.company.CompanyDetailsFragment;
import com.draravan.cfpapp.activities.more.MoreDashFragment;

/**
 * The main screen: four tabs. Written under the main-screen issue.
 */
public class MainNavigationActivity extends AppCompatActivity implements
        MoreDashFragment.OnMoreResourceSelectedListener,
        CompanyDashFragment.OnFiltersSelectedListener,
        CompanyDetailsFragment.OnMapBoothSelectedListener {

    @Override
    public void onMoreSubmenuResourceSelected(NavTabFragment fragment) {
    }

    @Override
    public void onFiltersSelected() {
    }

    @Override
    public void onMapBoothSelected(Intent intent) {
    }

    public void resumeLocalytics() {
    }
}
