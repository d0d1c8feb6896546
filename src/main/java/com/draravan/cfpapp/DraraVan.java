package com.draravan.cfpapp;

import android.app.Application;
import android.content.Context;

import com.draravan.cfpapp.custom.OneSignalNotificationOpenedHandler;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;

/**
 * The application: sets up Fresco, the analytics tracker and the push-notification handler, and
 * gives the rest of the app its context and preferences file.
 */
public class DraraVan extends Application {

    private static final String SHARED_PREFERENCES_NAME = "DraraVanPrefs";

    private static DraraVan sInstance;

    /** Whether the app-update dialog has been shown in this run. */
    private static boolean sAppNeedsUpdateDisplayed = false;

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // Buffer memory chunks need no native code, so images are fetched on any host.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());

        getDefaultTracker();

        OneSignal.setNotificationOpenedHandler(new OneSignalNotificationOpenedHandler());
    }

    public static Context getAppContext() {
        return sInstance;
    }

    public static String getSP() {
        return SHARED_PREFERENCES_NAME;
    }

    public static boolean getAppNeedsUpdateDisplayed() {
        return sAppNeedsUpdateDisplayed;
    }

    public static void setAppNeedsUpdateDisplayed(boolean appNeedsUpdateDisplayed) {
        sAppNeedsUpdateDisplayed = appNeedsUpdateDisplayed;
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(BuildConfig.APPLICATION_ID);
        }
        return mTracker;
    }
}
