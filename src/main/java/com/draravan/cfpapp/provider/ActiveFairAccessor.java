package com.draravan.cfpapp.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.draravan.cfpapp.DraraVan;

/**
 * Reads the selected fair's fairs row: the one whose app_id is pref selectedFairID.
 */
public class ActiveFairAccessor {

    private static ActiveFairAccessor sInstance;

    public static synchronized ActiveFairAccessor getInstance() {
        if (sInstance == null) {
            sInstance = new ActiveFairAccessor();
        }
        return sInstance;
    }

    /** The column's value in the selected fair's row, or null when there is no such row. */
    private String getValue(String column) {
        return queryValue(Server.Fairs.CONTENT_URI, column, "app_id = ?", String.valueOf(getSelectedFairId()));
    }

    static int getSelectedFairId() {
        return DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE)
                .getInt("selectedFairID", 0);
    }

    /** The first matching row's value of the column, or null when no row matches. */
    static String queryValue(Uri uri, String column, String selection, String... selectionArgs) {
        Cursor cursor = DraraVan.getAppContext().getContentResolver().query(uri, new String[]{column},
                selection, selectionArgs, null);
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }

    private int getInt(String column) {
        try {
            return Integer.parseInt(getValue(column));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getAppId() {
        return getInt("app_id");
    }

    public int getMobileAppId() {
        return getInt("mobile_app_id");
    }

    public boolean showLogosInList() {
        return "true".equals(getValue("show_logos_in_list"));
    }

    public boolean showBannerAdsInList() {
        return "true".equals(getValue("show_banner_ads_in_list"));
    }

    public boolean getIsMultiDay() {
        return "true".equals(getValue("is_multi_day"));
    }
}
