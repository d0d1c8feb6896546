package com.draravan.cfpapp;

import com.draravan.cfpapp.provider.Overrides;
import com.draravan.cfpapp.provider.ServerPathGen;
import com.facebook.soloader.SoLoader;

import org.greenrobot.eventbus.EventBus;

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
        // EventBus.getDefault() is static too: no subscriber or sticky event of an earlier test
        // (an activity a test left started) is kept.
        try {
            java.lang.reflect.Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
            defaultInstance.setAccessible(true);
            defaultInstance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
        // Syncs that a test starts without its own data server end at once on a closed loopback
        // port instead of reaching out to the real server.
        getSharedPreferences(getSP(), MODE_PRIVATE).edit().putString("serverBaseUrl", "http://127.0.0.1:9/").commit();
    }
}
