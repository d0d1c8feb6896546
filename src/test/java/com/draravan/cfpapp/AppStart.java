package com.draravan.cfpapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draravan.cfpapp.activities.SplashScreenActivity;
import com.draravan.stubserver.DataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host (not part of the test run): serves the sample data folder
 * stubs/data on loopback port 8765, points the serverBaseUrl setting at it, launches
 * SplashScreenActivity as the launcher would, opens the screen it routes to and prints what that
 * screen shows once the data has arrived. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        DataServer server = DataServer.start(new File("stubs/data"), 8765);
        try {
            DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).edit()
                    .putString("serverBaseUrl", server.getBaseUrl()).commit();

            Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            Intent next = shadowOf(splash).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screenClass =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();

            ListView list = screen.findViewById(android.R.id.list);
            TestServer.waitFor(() -> list == null || list.getCount() > 0);
            System.out.println("Started " + screenClass.getSimpleName() + " against " + server.getBaseUrl());
            print(screen.getWindow().getDecorView(), "");
        } finally {
            server.stop();
        }
    }

    /** Prints the visible texts of the screen, indented by depth. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
