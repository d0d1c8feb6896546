package com.onesignal;

/** Stand-in for the OneSignal push SDK: the tapped notification. */
public class OSNotificationOpenResult {
    public OSNotification notification;
}
