package com.localytics.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Localytics SDK (a cloud analytics service that can't be had here): each call
 * writes what it is given to the log under the tag "LOCALYTICS".
 */
public class Localytics {

    public static final String TAG = "LOCALYTICS";

    public static void setCustomDimension(int dimension, String value) {
        Log.i(TAG, "setCustomDimension " + dimension + " = " + value);
    }

    public static void tagScreen(String screen) {
        Log.i(TAG, "tagScreen " + screen);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        Log.i(TAG, "tagEvent " + event + " " + new TreeMap<>(attributes));
    }
}
