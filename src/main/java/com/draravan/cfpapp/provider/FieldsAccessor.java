package com.draravan.cfpapp.provider;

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
        return ActiveFairAccessor.queryValue(Server.Fields.CONTENT_URI, column, "fair_id = ? AND field_name = ?",
                String.valueOf(ActiveFairAccessor.getSelectedFairId()), fieldName);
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
