package com.onesignal;

import android.util.Log;

/**
 * Stand-in for the OneSignal push SDK (a push service that can't be had here). It logs the tags the
 * app sends and keeps the handler the app registers; openNotification() delivers a tapped
 * notification to that handler, as the push SDK would.
 */
public class OneSignal {

    public static final String TAG = "ONESIGNAL";

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static NotificationOpenedHandler sOpenedHandler;

    public static void setNotificationOpenedHandler(NotificationOpenedHandler handler) {
        sOpenedHandler = handler;
    }

    public static void sendTag(String key, String value) {
        Log.i(TAG, "sendTag " + key + " = " + value);
    }

    /** A notification was tapped: the registered handler gets it. */
    public static void openNotification(OSNotificationOpenResult result) {
        if (sOpenedHandler != null) {
            sOpenedHandler.notificationOpened(result);
        }
    }
}
