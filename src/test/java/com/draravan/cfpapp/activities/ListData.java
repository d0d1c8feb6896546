package com.draravan.cfpapp.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.TestServer;
import com.draravan.cfpapp.provider.ServerContentProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Organizations and fairs on the stub data server for the list screens' tests.
 */
public class ListData {

    private static String app(int id, String name, String shortName, String active, String fairs, String visible) {
        return "{'_id':" + id + ",'app_id':" + (id + 6) + ",'name':'" + name + "','short_name':'" + shortName
                + "','is_active':'" + active + "','has_active_fairs':'" + fairs + "','employer_visible':'" + visible
                + "','min_android_version':1}";
    }

    public static final String APPS = "[" + app(1, "Zeta University", "zeta", "true", "true", "true") + ","
            + app(2, "Alpha College", "alpha", "true", "true", "true") + ","
            + app(3, "Beta Hidden", "beta", "true", "true", "false") + ","
            + app(4, "Gamma Closed", "gamma", "true", "false", "true") + ","
            + app(5, "Omega Old", "omega", "false", "true", "true") + "]";

    private static String fair(int id, int appId, int orgId, String name, String date, String active, String multiDay) {
        return "{'_id':" + id + ",'app_id':" + appId + ",'mobile_app_id':" + orgId + ",'name':'" + name
                + "','formatted_date':'" + date + "','is_active':'" + active + "','is_multi_day':'" + multiDay + "'}";
    }

    /** Starts the server with the apps (Zeta = app 7, Alpha = app 8) and their fairs. */
    public static TestServer serve(File folder) throws IOException {
        TestServer server = TestServer.start(folder);
        server.put("mobile_apps.json", json(APPS));
        putOrganization(server, "zeta", fair(1, 31, 7, "Spring Fair", "March 3", "true", "true") + ","
                + fair(2, 32, 7, "Fall Fair", "October 1", "true", "false") + ","
                + fair(3, 33, 7, "Old Fair", "May 1", "false", "false"));
        putOrganization(server, "alpha", fair(4, 41, 8, "Alpha Fair", "June 9", "true", "false"));
        return server;
    }

    private static void putOrganization(TestServer server, String shortName, String fairs) throws IOException {
        String[] files = {"companies", "events", "fields", "filters", "maps", "announcements", "overrides"};
        for (String file : files) {
            server.put(shortName + "/" + file + ".json", "[]");
        }
        server.put(shortName + "/fairs.json", json("[" + fairs + "]"));
    }

    public static String json(String text) {
        return text.replace('\'', '"');
    }

    public static SharedPreferences prefs() {
        return DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
    }

    /** The text each row shows in the view textId. */
    public static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    public static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Waits until a sync the screens started has ended. */
    public static void drain() {
        final AtomicBoolean finished = new AtomicBoolean(false);
        TestServer.waitFor(() -> ServerContentProvider.getData(true, () -> finished.set(true)));
        TestServer.waitFor(finished::get);
    }
}
