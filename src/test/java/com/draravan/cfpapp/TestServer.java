package com.draravan.cfpapp;

import android.content.Context;
import android.os.Looper;

import com.draravan.cfpapp.provider.ServerContentProvider;
import com.draravan.stubserver.DataServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stub data server for a test: serves a folder of JSON files made for the run, with the app's
 * serverBaseUrl setting pointed at it, and runs syncs to the end.
 */
public class TestServer {

    /** Where ServerPathGen's API root lies under the server root. */
    private static final String API_ROOT = BuildConfig.S3_BUCKET + "/" + BuildConfig.S3_API_VERSION + "/";

    private final File mFolder;
    private final DataServer mServer;

    private TestServer(File folder) throws IOException {
        mFolder = folder;
        mServer = DataServer.start(folder, 0);
        DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).edit()
                .putString("serverBaseUrl", mServer.getBaseUrl()).commit();
    }

    public static TestServer start(File folder) throws IOException {
        return new TestServer(folder);
    }

    /** Writes a file under the API root, such as "mobile_apps.json" or "smu/fairs.json". */
    public TestServer put(String apiPath, String content) throws IOException {
        File file = new File(mFolder, API_ROOT + apiPath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public void stop() {
        mServer.stop();
    }

    /** Runs getData to its end, idling the main thread until onFinished has run. */
    public static void sync(boolean partialUpdate) {
        final AtomicBoolean finished = new AtomicBoolean(false);
        assertTrue("a sync is already running", ServerContentProvider.getData(partialUpdate, () -> finished.set(true)));
        waitFor(finished::get);
    }

    /** Idles the main thread until the condition holds, as loaders deliver on real threads. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
