/*
 * Shows the fair list layout with a toolbar titled by the activity's label and no up button
 * (false). When the launching intent has "update" set to true, creation also calls
 * ServerContentProvider.getData(true, null). Each resume sends a screen view both to Localytics
 * and to Google Analytics.
 */
package com.draravan.cfpapp.activities.fairlist;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.custom.NavigationBarHelper;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ServerContentProvider;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Lists the chosen organization's fairs in a FairListFragment. Started with extra "update" true,
 * it requests the data not yet loaded.
 */
public class FairListActivity extends AppCompatActivity {

    private final String TAG = "FAIR_LIST_ACTIVITY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "OnCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fair_list);

        Toolbar toolBar = (Toolbar) findViewById(R.id.fairListToolBar);
        NavigationBarHelper.setupToolBar(this, toolBar, getTitle().toString(), false);

        // The extra defaults to false, so a plain launch only shows what is already stored.
        if (getIntent().getBooleanExtra("update", false)) {
            ServerContentProvider.getData(true, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.FAIR_LIST, true);

        // The cast needs the application class to be DraraVan; the screen name is set before each
        // send so the hit carries it.
        Tracker tracker = ((DraraVan) getApplication()).getDefaultTracker();
        tracker.setScreenName("Fair List");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
