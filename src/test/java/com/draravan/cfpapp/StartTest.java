/*
 * Checks how SplashScreenActivity routes the app's start from the stored preferences appSelected
 * and selectedFairID. It also checks that analytics screen names are logged and that the
 * first-time tip dialog shows its texts and closes. Logging is checked through Robolectric's
 * captured Log entries.
 */
package com.draravan.cfpapp;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.draravan.cfpapp.activities.AppListActivity;
import com.draravan.cfpapp.activities.FirstTimeScreenTipDialogFragment;
import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.activities.SplashScreenActivity;
import com.draravan.cfpapp.activities.fairlist.FairListActivity;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * setup() runs the splash through create, start and resume. It must finish itself and return
     * the class name of the activity it started. Each call builds a new splash, which reads the
     * preferences as they are at that moment.
     */
    private String launch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * True when any message logged under the tag contains the text.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startRoutesByTheChosenOrganizationAndFair() {
        // With nothing stored, the start goes to the organization list.
        assertEquals(AppListActivity.class.getName(), launch());
        assertTrue(logged(Localytics.TAG, "tagScreen Splash Screen"));

        android.content.SharedPreferences sp = RuntimeEnvironment.getApplication()
                .getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        // Once an organization is chosen but no fair is, the start goes to the fair list.
        sp.edit().putBoolean("appSelected", true).commit();
        assertEquals(FairListActivity.class.getName(), launch());

        // With both an organization and a fair stored, the start goes straight to the main screen.
        sp.edit().putInt("selectedFairID", 3).commit();
        assertEquals(MainNavigationActivity.class.getName(), launch());
    }

    @Test
    public void organizationListSendsItsScreenViewToTheTracker() {
        // Building the activity through setup() is enough to send its screen view.
        Robolectric.buildActivity(AppListActivity.class).setup();
        assertTrue(logged(Tracker.TAG, "screen=App List Activity"));
    }

    @Test
    public void firstTimeTipShowsItsTextsAndClosesOnItsButton() {
        // A bare FragmentActivity hosts the tip. It gets the app's theme before the dialog is
        // built from it.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        FirstTimeScreenTipDialogFragment tip = new FirstTimeScreenTipDialogFragment();
        Bundle args = new Bundle();
        // The fragment reads its message and button texts from these argument keys.
        args.putString("messageText", "Tap a booth");
        args.putString("buttonText", "Got It");
        tip.setArguments(args);
        tip.show(activity.getSupportFragmentManager(), "TIP");
        // show() commits its transaction asynchronously. Idling runs it, so getDialog() returns
        // the shown dialog.
        idleMainLooper();

        AlertDialog dialog = (AlertDialog) tip.getDialog();
        assertEquals("Tap a booth", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Got It", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The dismissal the button triggers is posted, so the looper is idled again before
        // isShowing is checked.
        idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
