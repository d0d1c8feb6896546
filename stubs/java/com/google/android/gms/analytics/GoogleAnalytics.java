package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics SDK (a cloud service that can't be had here): it hands out
 * trackers that write each hit to the log instead of sending it.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
