package com.onesignal;

import org.json.JSONObject;

/** Stand-in for the OneSignal push SDK: what a notification carries. */
public class OSNotificationPayload {
    public String launchURL;
    public JSONObject additionalData;
}
