package com.draravan.cfpapp;

import com.facebook.soloader.SoLoader;

/**
 * The application under Robolectric: Fresco's native loader can't run on the JVM, so it is put in
 * test mode before DraraVan sets Fresco up.
 */
public class TestDraraVan extends DraraVan {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
