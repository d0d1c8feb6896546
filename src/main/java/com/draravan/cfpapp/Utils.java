package com.draravan.cfpapp;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;

/**
 * Small helpers shared by the screens.
 */
public class Utils {

    /** Adds "http://" to a non-empty URL that has no scheme, such as "www.example.com". */
    public static String fixWWWUrlString(String url) {
        if (!TextUtils.isEmpty(url) && !url.contains("://")) {
            return "http://" + url;
        }
        return url;
    }

    /** Whether Fresco holds the image, decoded in memory or on its disk cache. */
    public static boolean isUriInFrescoCache(Uri uri) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        return imagePipeline.isInBitmapMemoryCache(uri) || imagePipeline.isInDiskCacheSync(uri);
    }

    /** Drops the company extras that the maps tab reads, so the company is not shown again. */
    public static void clearIntent(Intent intent) {
        intent.removeExtra("name");
        intent.removeExtra("x1");
        intent.removeExtra("y1");
        intent.removeExtra("map_app_id");
        intent.removeExtra("day_attending");
    }
}
