package com.draravan.cfpapp.provider;

import com.draravan.cfpapp.DraraVan;

/**
 * String resources as the data server overrides them: an overrides row named like the
 * resource entry replaces its text.
 */
public class TitleOverrides {

    private static TitleOverrides sInstance;

    public static synchronized TitleOverrides getInstance() {
        if (sInstance == null) {
            sInstance = new TitleOverrides();
        }
        return sInstance;
    }

    public String getTitle(int resId) {
        String override = Overrides.get(DraraVan.getAppContext().getResources().getResourceEntryName(resId));
        return override != null ? override : DraraVan.getAppContext().getString(resId);
    }
}
