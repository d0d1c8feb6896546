package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Google Analytics tracker: send() logs the hit, with the current screen name,
 * under the tag "GA_TRACKER" instead of sending it to the analytics service.
 */
public class Tracker {

    public static final String TAG = "GA_TRACKER";

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, mTrackingId + " screen=" + mScreenName + " hit=" + new TreeMap<>(hit));
    }
}
