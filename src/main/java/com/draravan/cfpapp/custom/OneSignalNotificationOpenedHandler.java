/*
 * Receives OneSignal's callback when a push notification is opened and decides where the user
 * lands. It takes a target URL from the payload's launchURL, or else from a targetUrl entry in its
 * additional data. A URL is opened in a view activity. Without one, a foreground app only gets an
 * UpdateApplicationEvent; otherwise it starts the splash screen or the main navigation screen,
 * depending on a sticky AppIsInBackgroundEvent on EventBus, and leaves a sticky
 * NavigateToAnnouncementsEvent behind.
 */
package com.draravan.cfpapp.custom;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.activities.SplashScreenActivity;
import com.draravan.cfpapp.eventbusevents.AppIsInBackgroundEvent;
import com.draravan.cfpapp.eventbusevents.NavigateToAnnouncementsEvent;
import com.draravan.cfpapp.eventbusevents.UpdateApplicationEvent;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class OneSignalNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    public static final String TAG = "OneSignalHandler-";
    public static final String TARGET_URL = "targetUrl";

    public OneSignalNotificationOpenedHandler() {
        super();
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        OSNotification notification = result.notification;
        OSNotificationPayload payload = notification.payload;
        String targetURLStr = null;
        try {
            // A non-empty launchURL wins. The has and isNull checks make an absent key or a JSON
            // null leave the URL null.
            if (!TextUtils.isEmpty(payload.launchURL))
                targetURLStr = payload.launchURL;
            else if (payload.additionalData != null && payload.additionalData.has(TARGET_URL) && !payload.additionalData.isNull(TARGET_URL))
                targetURLStr = payload.additionalData.getString(TARGET_URL);
        } catch (JSONException ex) {
            // On a parse failure the URL stays null and the no-URL path below runs.
            Log.e(TAG, "Exception parsing incoming notification: " + ex.getMessage());
        }

        Intent pushNotificationIntent = null;

        // No URL: a focused app is only told to update and no activity is started.
        if (targetURLStr == null) {
            if (notification.isAppInFocus) {
                EventBus.getDefault().post(new UpdateApplicationEvent());
            } else {
                // With no sticky AppIsInBackgroundEvent the app starts at the splash screen. With
                // one, it opens MainNavigationActivity with update=true and removes that event
                // from the sticky store.
                if (EventBus.getDefault().getStickyEvent(AppIsInBackgroundEvent.class) == null) {
                    pushNotificationIntent = new Intent(DraraVan.getAppContext(), SplashScreenActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application
                    // context, which is not an Activity.
                    pushNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    pushNotificationIntent = new Intent(DraraVan.getAppContext(), MainNavigationActivity.class);
                    pushNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pushNotificationIntent.putExtra("update", true);
                    EventBus.getDefault().removeStickyEvent(AppIsInBackgroundEvent.class);
                }
                // Posted as sticky, so a subscriber that registers after the launch still receives
                // it.
                EventBus.getDefault().postSticky(new NavigateToAnnouncementsEvent());
            }
        } else {
            // With a URL, a focused app is also told to update, and the URL is opened in an
            // ACTION_VIEW activity in every case.
            if (notification.isAppInFocus)
                EventBus.getDefault().post(new UpdateApplicationEvent());
            pushNotificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURLStr));
            pushNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Null only in the focused, no-URL case.
        if (pushNotificationIntent != null)
            DraraVan.getAppContext().startActivity(pushNotificationIntent);
    }
}
