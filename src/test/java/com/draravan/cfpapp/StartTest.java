package com.draravan.cfpapp;

import android.content.Context;
import android.content.Intent;

import com.draravan.cfpapp.activities.AppListActivity;
import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent launch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void noOrganizationOpensTheOrganizationList() {
        assertEquals(AppListActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void chosenFairOpensTheMainScreen() {
        RuntimeEnvironment.getApplication().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).edit()
                .putBoolean("appSelected", true).putInt("selectedFairID", 3).commit();
        assertEquals(MainNavigationActivity.class.getName(), launch().getComponent().getClassName());
    }
}
