package com.draravan.cfpapp.provider;

import android.content.Context;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;

/**
 * Builds the data server's file URLs: the root (setting serverBaseUrl, default
 * BuildConfig.WEB_APP_PATH), the S3 bucket when used, the API version, then the chosen
 * organization's short name for every file but mobile_apps.json.
 */
public class ServerPathGen {

    private static String sShortName;

    public static void setSchoolSubPath(String shortName) {
        sShortName = shortName;
    }

    /** The chosen organization's short name, restored from pref selectedAppShortName when unset. */
    public static String getShortName() {
        if (sShortName == null) {
            sShortName = DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE)
                    .getString("selectedAppShortName", null);
        }
        return sShortName;
    }

    public static String getApiRoot() {
        String root = DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE)
                .getString("serverBaseUrl", BuildConfig.WEB_APP_PATH);
        if (!root.endsWith("/")) {
            root += "/";
        }
        return root + (BuildConfig.USE_S3 ? BuildConfig.S3_BUCKET + "/" : "") + BuildConfig.S3_API_VERSION + "/";
    }

    public static String getMobileAppsUrl() {
        return getApiRoot() + "mobile_apps.json";
    }

    /** The URL of one of the chosen organization's files, such as "fairs.json". */
    public static String getSchoolFileUrl(String fileName) {
        return getApiRoot() + getShortName() + "/" + fileName;
    }
}
