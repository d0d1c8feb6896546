package com.draravan.cfpapp.provider;

import android.graphics.Color;

import com.draravan.cfpapp.DraraVan;

/**
 * Colour resources as the data server overrides them: an overrides row named like the
 * resource entry, with a "#RRGGBB" value, replaces its colour.
 */
public class ColorOverrides {

    private static ColorOverrides sInstance;

    public static synchronized ColorOverrides getInstance() {
        if (sInstance == null) {
            sInstance = new ColorOverrides();
        }
        return sInstance;
    }

    @SuppressWarnings("deprecation")
    public int getColor(int resId) {
        String override = Overrides.get(DraraVan.getAppContext().getResources().getResourceEntryName(resId));
        return override != null ? Color.parseColor(override) : DraraVan.getAppContext().getResources().getColor(resId);
    }
}
