/*
 * Caches the overrides table as a name-to-value map. The map is loaded on the first get and
 * dropped by reload, so the next get reads the table again.
 */
package com.draravan.cfpapp.provider;

import android.database.Cursor;

import com.draravan.cfpapp.DraraVan;

import java.util.HashMap;
import java.util.Map;

/**
 * The overrides table by name, read once and again after each sync (reload).
 */
public class Overrides {

    private static Map<String, String> sValues;

    public static synchronized void reload() {
        sValues = null;
    }

    static synchronized String get(String name) {
        if (sValues == null) {
            // The map is assigned before the query, so a null cursor caches an empty map until the
            // next reload. With duplicate names, the later row wins.
            sValues = new HashMap<>();
            Cursor cursor = DraraVan.getAppContext().getContentResolver().query(Server.Overrides.CONTENT_URI,
                    new String[]{"name", "value"}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    sValues.put(cursor.getString(0), cursor.getString(1));
                }
                cursor.close();
            }
        }
        // Returns null for a name that has no row.
        return sValues.get(name);
    }
}
