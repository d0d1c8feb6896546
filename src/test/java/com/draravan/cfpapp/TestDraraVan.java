package com.draravan.cfpapp;

import com.draravan.cfpapp.provider.Overrides;
import com.draravan.cfpapp.provider.ServerPathGen;
import com.facebook.soloader.SoLoader;

/**
 * The application under Robolectric: Fresco's native loader can't run on the JVM, so it is put in
 * test mode before DraraVan sets Fresco up.
 */
public class TestDraraVan extends DraraVan {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        // Each test starts a new application; the app's static caches start afresh with it.
        ServerPathGen.setSchoolSubPath(null);
        Overrides.reload();
        super.onCreate();
    }
}
