/*
 * Drives the choice of an organization and a fair through the app's screens and dialogs. Each test
 * serves a temporary folder through TestServer, filled in setUp with five organizations, each
 * organization's files and the fair lists of two of them. Screens start their own syncs and
 * loaders on real threads. The tests therefore wait on list contents with TestServer.waitFor, and
 * tearDown drains any sync still running before the server stops. Results are read back from the
 * shared preferences the screens write and from the intents they start.
 */
package com.draravan.cfpapp.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.TestServer;
import com.draravan.cfpapp.activities.fairlist.FairListActivity;
import com.draravan.cfpapp.activities.fairlist.FairListParentDialog;
import com.draravan.cfpapp.provider.ServerContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Choosing an organization and a fair, against the stub data server. */
@RunWith(RobolectricTestRunner.class)
public class AppAndFairListTest {

    /**
     * A new folder for each test, deleted afterwards, so files written by one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private TestServer mServer;
    /**
     * Set only by openFairs(null); recreatedDialogsKeepOneListEach needs it to recreate the main
     * screen.
     */
    private ActivityController<MainNavigationActivity> mController;
    /**
     * The same preferences file the app reads, so stored choices and the values the screens write
     * are seen directly.
     */
    private final SharedPreferences mSp = DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);

    /**
     * Builds one organization as single-quoted JSON. Its app_id is id + 6, so _id 1 gives 7 and
     * _id 2 gives 8. short_name is the first word of the name in lower case, e.g. "Zeta
     * University" gives "zeta". The three flag characters become is_active, has_active_fairs and
     * employer_visible.
     */
    private static String app(int id, String name, String flags) {
        return "{'_id':" + id + ",'app_id':" + (id + 6) + ",'name':'" + name + "','short_name':'" + name.split(" ")[0].toLowerCase()
                + "','is_active':'" + flags.charAt(0) + "','has_active_fairs':'" + flags.charAt(1) + "','employer_visible':'" + flags.charAt(2) + "'}";
    }

    /**
     * Zeta and Alpha are the only ones with all three flags "t", and the lists expect exactly
     * those two. Each of the other three has a different flag set to "f".
     */
    private static final String APPS = "[" + app(1, "Zeta University", "ttt") + "," + app(2, "Alpha College", "ttt") + ","
            + app(3, "Beta Hidden", "ttf") + "," + app(4, "Gamma Closed", "tft") + "," + app(5, "Omega Old", "ftt") + "]";

    /**
     * Builds one fair. Its app_id is id + 30, so fair 1 gives 31 and fair 11 gives 41.
     * mobile_app_id links it to an organization's app_id (7 for Zeta, 8 for Alpha). The two flag
     * characters become is_active and is_multi_day.
     */
    private static String fair(int id, int org, String name, String date, String flags) {
        return "{'_id':" + id + ",'app_id':" + (id + 30) + ",'mobile_app_id':" + org + ",'name':'" + name
                + "','formatted_date':'" + date + "','is_active':'" + flags.charAt(0) + "','is_multi_day':'" + flags.charAt(1) + "'}";
    }

    /**
     * First turns single quotes into double quotes. Then it expands the quoted one-letter values
     * "t" and "f" to "true" and "false", leaving other strings alone.
     */
    private void put(String path, String json) throws IOException {
        mServer.put(path, json.replace("'", "\"").replace("\"t\"", "\"true\"").replace("\"f\"", "\"false\""));
    }

    @Before
    public void setUp() throws IOException {
        // Starting the server also points serverBaseUrl at it.
        mServer = TestServer.start(mFolder.getRoot());
        put("mobile_apps.json", APPS);
        for (String org : new String[]{"zeta", "alpha"}) {
            // Empty arrays give each file a sync asks for an answer.
            for (String file : new String[]{"companies", "events", "fields", "filters", "maps", "announcements"}) {
                put(org + "/" + file + ".json", "[]");
            }
            // The red action-bar text color is what searchThenBack later expects on the search
            // hint.
            put(org + "/overrides.json", "[{'_id':1,'name':'actionbar_text_color','value':'#FF0000'}]");
        }
        // Spring is active and multi-day, Fall is active and single-day, and Old is inactive. Only
        // two rows are expected.
        put("zeta/fairs.json", "[" + fair(1, 7, "Spring Fair", "March 3", "tt") + ","
                + fair(2, 7, "Fall Fair", "October 1", "tf") + "," + fair(3, 7, "Old Fair", "May 1", "ff") + "]");
        put("alpha/fairs.json", "[" + fair(11, 8, "Alpha Fair", "June 9", "tf") + "]");
    }

    @After
    public void tearDown() {
        // Drains before stopping, so no sync still running hits a closed server.
        drain();
        mServer.stop();
    }

    /** Waits until a sync the screens started has ended. */
    private static void drain() {
        // A sync's getData returns false while another one runs. waitFor keeps calling it until it
        // starts this partial sync, which means any sync the screens started has ended. The flag
        // then waits for this sync's own end.
        AtomicBoolean finished = new AtomicBoolean(false);
        TestServer.waitFor(() -> ServerContentProvider.getData(true, () -> finished.set(true)));
        TestServer.waitFor(finished::get);
    }

    /**
     * Builds each row's view from the adapter and joins the texts of textId with "|" in list
     * order, e.g. "Alpha College|Zeta University".
     */
    private static String rows(ListView list, int textId) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            rows.append(i > 0 ? "|" : "").append(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText());
        }
        return rows.toString();
    }

    /**
     * Clicks with a view freshly built by the adapter. The looper is then idled so the work the
     * click posts runs before any assertion.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idleMainLooper();
    }

    /**
     * Compares the flags exactly, so the main screen must start with both flags and no others.
     */
    private static void assertStartsMain(Intent main) {
        assertEquals(MainNavigationActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }

    @Test
    public void freshStartChoosesAnOrganizationThenAFair() {
        // With empty preferences, the splash routes to the organization list. Its intent is reused
        // to start that screen.
        Intent next = shadowOf(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()).getNextStartedActivity();
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class, next).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The list's loader delivers on another thread, so the test waits for the two visible
        // organizations.
        TestServer.waitFor(() -> list.getCount() == 2);
        // Alpha comes before Zeta even though Zeta's _id is lower.
        assertEquals("Alpha College|Zeta University", rows(list, R.id.listText));

        Menu menu = ((Toolbar) activity.findViewById(R.id.appListToolBar)).getMenu();
        MenuItem search = menu.getItem(0);
        // An extra item shows that expanding the search hides the toolbar's other items and
        // collapsing it shows them again.
        MenuItem other = menu.add("Other");
        search.expandActionView();
        assertFalse(other.isVisible());
        SearchView searchView = (SearchView) search.getActionView();
        assertEquals(activity.getString(R.string.search_organizations), searchView.getQueryHint());
        searchView.setQuery("zet", false);
        TestServer.waitFor(() -> rows(list, R.id.listText).equals("Zeta University"));
        // The query holds double quotes and must still find Alpha College.
        searchView.setQuery("\"Alp\"ha", false);
        TestServer.waitFor(() -> rows(list, R.id.listText).equals("Alpha College"));
        search.collapseActionView();
        assertTrue(other.isVisible());
        TestServer.waitFor(() -> list.getCount() == 2);

        // Row 1 is Zeta University, whose app_id is 1 + 6 = 7.
        click(list, 1);
        assertTrue(mSp.getBoolean("appSelected", false) && mSp.getInt("selectedAppID", 0) == 7);
        assertEquals("zeta", mSp.getString("selectedAppShortName", null));
        // The sync the choice started brings the organization's fairs.
        FairListActivity fairListActivity = Robolectric.buildActivity(FairListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView fairs = fairListActivity.findViewById(android.R.id.list);
        // Only Zeta's two active fairs are listed; Old Fair is inactive.
        TestServer.waitFor(() -> fairs.getCount() == 2);
        assertEquals("Fall Fair|Spring Fair", rows(fairs, R.id.fairNameTextView));
        assertEquals("October 1|March 3", rows(fairs, R.id.fairDateTextView));

        // Row 1 is Spring Fair: _id 1 gives app_id 31, and it is multi-day. The custom dimension
        // joins the short name and the fair id as "zeta : 31".
        click(fairs, 1);
        assertEquals(31, mSp.getInt("selectedFairID", 0));
        assertEquals("true", mSp.getString("selectedFairIsMultiDay", null));
        assertEquals("zeta : 31", mSp.getString("localyticsCustomDimension", null));
        assertStartsMain(shadowOf(fairListActivity).getNextStartedActivity());
        assertTrue(fairListActivity.isFinishing());
    }

    @Test
    public void supportMailsTheVersionAndUpdatesArePartialOrFull() throws IOException {
        // A partial sync first, so the organization list has rows to show.
        TestServer.sync(true);
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        TestServer.waitFor(() -> list.getCount() == 2);

        activity.findViewById(R.id.appListButtonSupport).performClick();
        // The support button starts a chooser; the mail intent itself is the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App: Career Fairs (4.4)"));

        // A tap loads only what is missing; a long press loads the list again.
        put("mobile_apps.json", APPS.replace("Zeta University", "Zeta State"));
        // The server's list now renames Zeta, so the rows show which kind of update ran.
        View updates = activity.findViewById(R.id.appListButtonUpdates);
        updates.performClick();
        // After the partial sync ends, the list is unchanged, so mobile_apps.json was not fetched
        // again.
        drain();
        assertEquals("Alpha College|Zeta University", rows(list, R.id.listText));
        updates.performLongClick();
        TestServer.waitFor(() -> rows(list, R.id.listText).equals("Alpha College|Zeta State"));
        drain();

        // A server that never answers keeps a sync running.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket accepts connections but never replies, so the sync the long press starts
            // stays open. Taps made while it runs only show a toast.
            mSp.edit().putString("serverBaseUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/").commit();
            updates.performLongClick();
            updates.performClick();
            assertEquals(activity.getString(R.string.updates_in_progress), ShadowToast.getTextOfLatestToast());
            updates.performLongClick();
            assertEquals(activity.getString(R.string.full_update_in_progress), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Opens the fair-list dialog from the main screen's More tab. */
    private MainNavigationActivity openFairs(MainNavigationActivity activity) {
        // With no activity given, stores Zeta (app 7) and its Fall Fair (_id 2 + 30 = 32), syncs,
        // builds the main screen and taps the fourth tab. With an activity given, it only opens
        // the dialog again.
        if (activity == null) {
            mSp.edit().putBoolean("appSelected", true).putString("selectedAppShortName", "zeta")
                    .putInt("selectedAppID", 7).putInt("selectedFairID", 32).commit();
            TestServer.sync(true);
            mController = Robolectric.buildActivity(MainNavigationActivity.class).setup();
            activity = mController.get();
            TabLayout tabs = activity.findViewById(R.id.mainTabLayout);
            ((ViewGroup) tabs.getChildAt(0)).getChildAt(3).performClick();
        }
        activity.findViewById(R.id.moreFairsButton).performClick();
        // Idling commits the dialog fragment's transaction.
        idleMainLooper();
        return activity;
    }

    /** The dialog's search item: expanded, then back collapses it and keeps the dialog. */
    private static void searchThenBack(DialogFragment dialog, int toolbarId) {
        // The search item has menu id 0. Its text field is found through the framework id name.
        MenuItem search = ((Toolbar) dialog.getView().findViewById(toolbarId)).getMenu().findItem(0);
        search.expandActionView();
        TextView field = search.getActionView().findViewById(dialog.getResources().getIdentifier("android:id/search_src_text", null, null));
        assertEquals(Color.RED, field.getCurrentHintTextColor());
        // Back with the search expanded only collapses the search; the dialog stays.
        dialog.getDialog().onBackPressed();
        assertFalse(search.isActionViewExpanded());
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void neededUpgradeShowsTheUpdateDialogOncePerRun() throws IOException {
        // Only Zeta's entry gains a minimum version far above the app's own, so choosing Zeta
        // calls for an upgrade.
        put("mobile_apps.json", APPS.replace("'name':'Zeta", "'min_android_version':999,'name':'Zeta"));
        MainNavigationActivity activity = openFairs(null);
        FragmentManager fragments = activity.getSupportFragmentManager();
        AlertDialog update = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag("APPUPDATE_FAIRLIST")).getDialog();
        assertEquals(activity.getString(R.string.app_update_message), ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        update.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        // The positive button opens the store page of the given package.
        assertEquals("market://details?id=com.draravan.smu_tx", shadowOf(activity).getNextStartedActivity().getDataString());

        ((DialogFragment) fragments.findFragmentByTag("FairListDialog")).getDialog().onBackPressed();
        // Idling finishes the dismissal before the dialog opens again.
        idleMainLooper();
        openFairs(activity);
        // The update dialog is not shown a second time in the same run.
        assertNull(fragments.findFragmentByTag("APPUPDATE_FAIRLIST"));
    }

    @Test
    public void dialogsChangeTheOrganizationAndChooseAFair() {
        MainNavigationActivity activity = openFairs(null);
        FragmentManager fragments = activity.getSupportFragmentManager();
        FairListParentDialog fairDialog = (FairListParentDialog) fragments.findFragmentByTag("FairListDialog");
        ListView fairs = fairDialog.getView().findViewById(android.R.id.list);
        // Zeta's two active fairs load before the search is tried.
        TestServer.waitFor(() -> fairs.getCount() == 2);
        searchThenBack(fairDialog, R.id.fairListToolBar);

        // Shown as the fair list's change-organization button (employer builds) shows it.
        AppListParentDialog appDialog = new AppListParentDialog();
        // The full-screen style that dialog is shown with.
        appDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        appDialog.show(fragments, "AppListDialog");
        idleMainLooper();
        ListView apps = appDialog.getView().findViewById(android.R.id.list);
        TestServer.waitFor(() -> apps.getCount() == 2);
        assertEquals("Alpha College|Zeta University", rows(apps, R.id.listText));
        searchThenBack(appDialog, R.id.appListToolBar);

        // Row 0 is Alpha College, app_id 8. The dialog removes itself on the choice.
        click(apps, 0);
        assertNull(fragments.findFragmentByTag("AppListDialog"));
        assertEquals(8, mSp.getInt("selectedAppID", 0));
        // Its UpdateFairListEvent reloads the fair list, and the sync brings Alpha's fairs.
        TestServer.waitFor(() -> rows(fairs, R.id.fairNameTextView).equals("Alpha Fair"));

        // Alpha Fair: _id 11 gives app_id 41, and it is single-day, so "false" is stored.
        click(fairs, 0);
        assertEquals(41, mSp.getInt("selectedFairID", 0));
        assertEquals("false", mSp.getString("selectedFairIsMultiDay", null));
        assertStartsMain(shadowOf(activity).getNextStartedActivity());
        // Choosing a fair closes the fair dialog while the main screen starts again.
        assertNull(fragments.findFragmentByTag("FairListDialog"));
    }

    @Test
    public void recreatedDialogsKeepOneListEach() {
        // The organization dialog opens on top of the fair dialog opened from the More tab.
        new AppListParentDialog().show(openFairs(null).getSupportFragmentManager(), "AppListDialog");
        idleMainLooper();
        // Recreation destroys the activity and restores both dialog fragments.
        mController.recreate();
        FragmentManager fragments = mController.get().getSupportFragmentManager();
        for (String tag : new String[]{"FairListDialog", "AppListDialog"}) {
            // Each restored dialog holds exactly one child fragment, its list.
            assertEquals(1, fragments.findFragmentByTag(tag).getChildFragmentManager().getFragments().size());
        }
    }
}
