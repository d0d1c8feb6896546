package com.draravan.cfpapp.activities;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.TestServer;
import com.draravan.cfpapp.activities.fairlist.FairListActivity;
import com.draravan.cfpapp.provider.ServerPathGen;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import static com.draravan.cfpapp.activities.ListData.prefs;
import static com.draravan.cfpapp.activities.ListData.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private TestServer mServer;

    @Before
    public void setUp() throws IOException {
        ServerPathGen.setSchoolSubPath(null);
        mServer = ListData.serve(mFolder.getRoot());
    }

    @After
    public void tearDown() {
        ListData.drain();
        mServer.stop();
    }

    @Test
    public void freshStartChoosesAnOrganizationThenAFair() {
        Intent next = shadowOf(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()).getNextStartedActivity();
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class, next).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        TestServer.waitFor(() -> list.getCount() == 2);
        assertEquals(Arrays.asList("Alpha College", "Zeta University"), rows(list, R.id.listText));

        MenuItem search = ((Toolbar) activity.findViewById(R.id.appListToolBar)).getMenu().getItem(0);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        assertEquals(activity.getString(R.string.search_organizations), searchView.getQueryHint());
        searchView.setQuery("zet", false);
        TestServer.waitFor(() -> list.getCount() == 1);
        assertEquals("Zeta University", rows(list, R.id.listText).get(0));
        searchView.setQuery("\"Alp\"ha", false);
        TestServer.waitFor(() -> rows(list, R.id.listText).equals(Arrays.asList("Alpha College")));
        search.collapseActionView();
        TestServer.waitFor(() -> list.getCount() == 2);

        ListData.click(list, 1);
        assertTrue(prefs().getBoolean("appSelected", false));
        assertEquals("zeta", prefs().getString("selectedAppShortName", null));
        assertEquals("Zeta University", prefs().getString("selectedAppFullName", null));
        assertEquals(7, prefs().getInt("selectedAppID", 0));
        Intent fairListIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FairListActivity.class.getName(), fairListIntent.getComponent().getClassName());

        // The sync started by the choice brings the organization's fairs.
        FairListActivity fairListActivity = Robolectric.buildActivity(FairListActivity.class, fairListIntent).setup().get();
        ListView fairs = fairListActivity.findViewById(android.R.id.list);
        TestServer.waitFor(() -> fairs.getCount() == 2);
        assertEquals(Arrays.asList("Fall Fair", "Spring Fair"), rows(fairs, R.id.fairNameTextView));
        assertEquals(Arrays.asList("October 1", "March 3"), rows(fairs, R.id.fairDateTextView));

        ListData.click(fairs, 1);
        assertEquals(31, prefs().getInt("selectedFairID", 0));
        assertEquals("true", prefs().getString("selectedFairIsMultiDay", null));
        assertEquals("zeta : 31", prefs().getString("localyticsCustomDimension", null));
        Intent main = shadowOf(fairListActivity).getNextStartedActivity();
        assertEquals(MainNavigationActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertTrue(fairListActivity.isFinishing());
    }

    @Test
    public void supportMailsTheVersionAndUpdatesArePartialOrFull() throws IOException {
        TestServer.sync(true);
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        TestServer.waitFor(() -> list.getCount() == 2);

        assertEquals(" (4.4)", ((TextView) activity.findViewById(R.id.mainVersionTextView)).getText().toString());
        activity.findViewById(R.id.appListButtonSupport).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App: Career Fairs (4.4)"));

        // A tap only loads what is missing; a long press loads the list again.
        mServer.put("mobile_apps.json", ListData.json(ListData.APPS.replace("Zeta University", "Zeta State")));
        View updates = activity.findViewById(R.id.appListButtonUpdates);
        updates.performClick();
        assertEquals(activity.getString(R.string.checking_for_updates), ShadowToast.getTextOfLatestToast());
        ListData.drain();
        assertEquals("Zeta University", rows(list, R.id.listText).get(1));
        updates.performLongClick();
        TestServer.waitFor(() -> rows(list, R.id.listText).get(1).equals("Zeta State"));
        ListData.drain();

        // A server that never answers keeps a sync running.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            prefs().edit().putString("serverBaseUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/").commit();
            updates.performLongClick();
            updates.performClick();
            assertEquals(activity.getString(R.string.updates_in_progress), ShadowToast.getTextOfLatestToast());
            updates.performLongClick();
            assertEquals(activity.getString(R.string.full_update_in_progress), ShadowToast.getTextOfLatestToast());
        }
    }
}
