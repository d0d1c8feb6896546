package com.draravan.cfpapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.activities.fairlist.FairListActivity;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ServerContentProvider;

/**
 * The launcher: requests the data not yet loaded, then opens the organization list when none is
 * chosen, the fair list when no fair is chosen, else the main screen, and finishes.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.SPLASH_SCREEN, true);

        ServerContentProvider.getData(true, null);

        SharedPreferences sp = getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        Class<?> next;
        if (!sp.getBoolean("appSelected", false)) {
            next = AppListActivity.class;
        } else if (!sp.contains("selectedFairID")) {
            next = FairListActivity.class;
        } else {
            next = MainNavigationActivity.class;
        }
        startActivity(new Intent(this, next));
        finish();
    }
}
