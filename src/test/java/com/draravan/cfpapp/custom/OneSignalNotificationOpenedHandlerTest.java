/*
 * Checks what tapping a push notification starts. tap builds an open result by hand, passes it to
 * OneSignal.openNotification and returns the next activity started on the Robolectric application.
 * A launch URL opens as an ACTION_VIEW intent, and when launchURL is empty a targetUrl in the
 * additional data does. With neither URL and the app not in focus, the splash screen starts and a
 * sticky NavigateToAnnouncementsEvent is posted.
 */
package com.draravan.cfpapp.custom;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.draravan.cfpapp.activities.SplashScreenActivity;
import com.draravan.cfpapp.eventbusevents.NavigateToAnnouncementsEvent;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OneSignalNotificationOpenedHandlerTest {

    /** Taps a notification, as the push SDK delivers it, and returns the activity it starts. */
    public static Intent tap(String launchURL, JSONObject additionalData, boolean inFocus) {
        // Only the fields the handler reads are filled in: focus, launch URL and additional data.
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.isAppInFocus = inFocus;
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.launchURL = launchURL;
        result.notification.payload.additionalData = additionalData;
        OneSignal.openNotification(result);
        // Robolectric returns null here if no activity was started, so the tests' assertions on
        // the intent would then throw.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aUrlOpensTheBrowser() throws Exception {
        Intent intent = tap("https://fair.example/news", null, false);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://fair.example/news"), intent.getData());

        // Without launchURL, the payload's targetUrl is the one opened.
        intent = tap("", new JSONObject().put("targetUrl", "https://fair.example/map"), false);
        assertEquals(Uri.parse("https://fair.example/map"), intent.getData());
    }

    @Test
    public void withoutUrlAndWithoutTheAppRunningTheAppStartsForTheAnnouncements() {
        // Null URL, no additional data, app in the background.
        Intent intent = tap(null, null, false);
        assertEquals(SplashScreenActivity.class.getName(), intent.getComponent().getClassName());
        // The event is posted as sticky, so it stays on the default bus after the activity starts.
        assertNotNull(EventBus.getDefault().getStickyEvent(NavigateToAnnouncementsEvent.class));
    }
}
