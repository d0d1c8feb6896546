package com.draravan.cfpapp.provider;

import android.content.Context;
import android.database.Cursor;

import com.draravan.cfpapp.DraraVan;

/**
 * Reads the selected fair's fields rows: whether a field is active and its display name.
 */
public class FieldsAccessor {

    private static FieldsAccessor sInstance;

    public static synchronized FieldsAccessor getInstance() {
        if (sInstance == null) {
            sInstance = new FieldsAccessor();
        }
        return sInstance;
    }

    /** The column's value in the selected fair's row for the field, or null when there is none. */
    private String getValue(String fieldName, String column) {
        Context context = DraraVan.getAppContext();
        int fairId = context.getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).getInt("selectedFairID", 0);
        Cursor cursor = context.getContentResolver().query(Server.Fields.CONTENT_URI, new String[]{column},
                "fair_id = ? AND field_name = ?", new String[]{String.valueOf(fairId), fieldName}, null);
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }

    public boolean fieldIsActive(String fieldName) {
        return "true".equals(getValue(fieldName, "is_active"));
    }

    /** The field's display name, or "" when the fair has no such field. */
    public String getFieldDisplayName(String fieldName) {
        String displayName = getValue(fieldName, "display_name");
        return displayName == null ? "" : displayName;
    }
}
