package com.draravan.cfpapp.provider;

import android.content.Context;
import android.database.Cursor;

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
        Context context = DraraVan.getAppContext();
        int fairId = context.getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).getInt("selectedFairID", 0);
        Cursor cursor = context.getContentResolver().query(Server.Fairs.CONTENT_URI, new String[]{column},
                "app_id = ?", new String[]{String.valueOf(fairId)}, null);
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
