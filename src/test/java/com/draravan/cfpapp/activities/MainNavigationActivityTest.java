/*
 * Robolectric tests for MainNavigationActivity: its four tabs, the More menu's announcements and
 * fair list screens, a booth handed to the maps tab, and notification taps in the foreground and
 * background. setUp selects app 7 ("smu") and fair 3 in shared preferences and serves matching
 * JSON from a temporary folder, with empty arrays for every data file except fairs and
 * announcements. Each test starts activities through launch(), which records the controller so
 * tearDown can close all of them before stopping the server. Results that load asynchronously are
 * polled with TestServer.waitFor, and dialog transactions are flushed by idling the main looper.
 */
package com.draravan.cfpapp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.TestServer;
import com.draravan.cfpapp.activities.more.AnnouncementsFragment;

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
import java.util.ArrayList;

import static com.draravan.cfpapp.custom.OneSignalNotificationOpenedHandlerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainNavigationActivityTest {

    /**
     * Gives each test a fresh root for the TestServer, so files put by one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private TestServer mServer;
    /**
     * Holds every controller made by launch(), including the second activity in the notification
     * test, so tearDown closes each one.
     */
    private final ArrayList<ActivityController<MainNavigationActivity>> mControllers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // commit() writes synchronously, so the selection of app 7 and fair 3 is stored before any
        // activity reads it; the ids match the served JSON.
        DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).edit()
                .putBoolean("appSelected", true).putString("selectedAppShortName", "smu")
                .putInt("selectedAppID", 7).putInt("selectedFairID", 3).commit();
        mServer = TestServer.start(mFolder.getRoot());
        // JSON is written with single quotes and converted to double quotes; every apostrophe is
        // replaced, so values here cannot contain one.
        mServer.put("mobile_apps.json", "[{'_id':1,'app_id':7,'short_name':'smu'}]".replace('\'', '"'));
        for (String file : new String[]{"companies", "events", "fields", "filters", "maps", "overrides"}) {
            mServer.put("smu/" + file + ".json", "[]");
        }
        mServer.put("smu/fairs.json", "[{'_id':1,'app_id':3,'mobile_app_id':7}]".replace('\'', '"'));
        // Only ids 1 and 2 are active for fair 3; id 3 is inactive and id 4 belongs to fair 9, so
        // the list should show exactly two rows.
        mServer.put("smu/announcements.json", ("[{'_id':1,'fair_id':3,'title':'Hi','message':'At 9','formatted_date':'Sep 1','is_active':'true'},"
                + "{'_id':2,'fair_id':3,'title':'Lunch','message':'At 12','formatted_date':'Sep 2','is_active':'true'},"
                + "{'_id':3,'fair_id':3,'is_active':'false'},{'_id':4,'fair_id':9,'is_active':'true'}]").replace('\'', '"'));
    }

    @After
    public void tearDown() {
        for (ActivityController<MainNavigationActivity> controller : mControllers) {
            controller.close();
        }
        // Controllers are closed first so no activity is still running against the server when it
        // stops.
        mServer.stop();
    }

    private MainNavigationActivity launch(Intent intent) {
        ActivityController<MainNavigationActivity> controller = Robolectric.buildActivity(MainNavigationActivity.class, intent);
        mControllers.add(controller);
        // setup() takes the activity through create, start, resume and visible; a null intent
        // gives the default launch.
        return controller.setup().get();
    }

    /**
     * The TabLayout's first child is the strip with one view per tab, so clicking the view at a
     * position selects that tab the way a user tap does.
     */
    private static void tapTab(MainNavigationActivity activity, int position) {
        TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.mainTabLayout);
        ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(position).performClick();
    }

    /**
     * The toolbar draws its navigation (up) icon as an ImageButton child, so clicking ImageButton
     * children fires the up action.
     */
    private static void tapNavigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /**
     * Builds one string from every adapter row, e.g. "Lunch|At 12|Sep 2,"; getView with a null
     * convertView inflates a fresh row each time.
     */
    private static String rows(ListView listView) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            for (int id : new int[]{R.id.announcementTitle, R.id.announcementMessage, R.id.announcementDate}) {
                rows.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.announcementDate ? "," : "|");
            }
        }
        return rows.toString();
    }

    @Test
    public void fourTabsAndATapSwitchesTheContent() {
        MainNavigationActivity activity = launch(null);
        TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.mainTabLayout);
        String[] names = {"Employers", "MAPS", "EVENTS", "More"};
        assertEquals(names.length, tabLayout.getTabCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], tabLayout.getTabAt(i).getText());
            assertNotNull(tabLayout.getTabAt(i).getIcon());
        }
        int[] tabViews = {R.id.companyListToolBar, R.id.fairPlanFrameLayout, R.id.eventListToolBar, R.id.moreToolBar};
        // Starting from tab 0, the order 2, 1, 3, 0 makes every tap change the selection; for each
        // tap, only that tab's view may be shown, and a missing view counts as hidden.
        for (int shown : new int[]{2, 1, 3, 0}) {
            tapTab(activity, shown);
            for (int i = 0; i < tabViews.length; i++) {
                View view = activity.findViewById(tabViews[i]);
                assertEquals(i == shown, view != null && view.isShown());
            }
        }
    }

    @Test
    public void moreOpensAnnouncementsNewestFirstAndBackReturnsToMore() {
        // Syncs before launch so the announcements list can fill from the served JSON.
        TestServer.sync(false);
        MainNavigationActivity activity = launch(null);
        tapTab(activity, MainNavigationActivity.MORE_TAB);
        activity.findViewById(R.id.moreAnnouncementsButton).performClick();

        final ListView listView = (ListView) activity.findViewById(R.id.announcementsListView);
        // The adapter fills asynchronously, so this polls until a row appears.
        TestServer.waitFor(() -> listView.getAdapter().getCount() > 0);
        // Newest first: id 2 (Sep 2) comes before id 1, and the inactive and other-fair rows are
        // left out.
        assertEquals("Lunch|At 12|Sep 2,Hi|At 9|Sep 1,", rows(listView));
        assertFalse(activity.findViewById(R.id.moreToolBar).isShown());

        // The up button goes back to the More menu, and back there leaves the main screen.
        tapNavigationButton((Toolbar) activity.findViewById(R.id.announcementsToolBar));
        // After up, the announcements fragment is no longer in the fragment manager under its back
        // stack tag.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AnnouncementsFragment.BACKSTACK_NAME));
        assertTrue(activity.findViewById(R.id.moreToolBar).isShown());
        // Back on the More menu has nothing left to pop, so it finishes the activity; the views
        // still exist because finishing does not destroy them immediately.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.moreToolBar));
    }

    @Test
    public void moreFairsOpensTheFairListDialogAndCloseReturns() {
        MainNavigationActivity activity = launch(null);
        tapTab(activity, MainNavigationActivity.MORE_TAB);
        activity.findViewById(R.id.moreFairsButton).performClick();
        // DialogFragment.show commits its transaction later, so the looper is idled before looking
        // the dialog up.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FairListDialog");
        assertTrue(dialog.getDialog().isShowing());
        tapNavigationButton((Toolbar) dialog.getView().findViewById(R.id.fairListToolBar));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FairListDialog"));

        // Back closes it too.
        activity.findViewById(R.id.moreFairsButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FairListDialog")).getDialog().onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FairListDialog"));
        assertTrue(activity.findViewById(R.id.moreToolBar).isShown());
    }

    @Test
    public void aBoothReachesTheMapsTabAlreadyShownBefore() {
        MainNavigationActivity activity = launch(null);
        // Visiting the maps tab first makes sure its content has been created before the booth is
        // handed to it from another tab.
        tapTab(activity, MainNavigationActivity.MAPS_TAB);
        tapTab(activity, MainNavigationActivity.COMPANIES_TAB);

        // Coordinates given as the string "null" make the booth unknown, which leads to the
        // not-found toast.
        Intent booth = new Intent(activity, MainNavigationActivity.class)
                .putExtra("name", "Acme").putExtra("x1", "null").putExtra("y1", "null");
        activity.onMapBoothSelected(booth);
        assertEquals(MainNavigationActivity.MAPS_TAB, ((TabLayout) activity.findViewById(R.id.mainTabLayout)).getSelectedTabPosition());
        // The maps tab read the intent: the booth is unknown, so it says so and clears the intent.
        assertEquals("Employers location not found.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getIntent().hasExtra("name"));
    }

    @Test
    public void notificationInFocusUpdatesAndTheCompaniesToolbarShowsTheOverrides() throws IOException {
        // Overrides rename the companies toolbar and set its color; "#FF0000" becomes the opaque
        // color 0xFFFF0000.
        mServer.put("smu/overrides.json", "[{\"_id\":1,\"name\":\"company_list_activity_name\",\"value\":\"Booths\"},"
                + "{\"_id\":2,\"name\":\"actionbar_background_color\",\"value\":\"#FF0000\"}]");
        MainNavigationActivity activity = launch(null);
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.companyListToolBar);
        assertEquals("Employers", toolbar.getTitle());

        // tap comes from the notification handler test; here the last argument true is the
        // in-focus case this test is named for.
        tap(null, null, true);
        TestServer.waitFor(() -> "Booths".equals(toolbar.getTitle()));
        assertEquals(0xFFFF0000, ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    @Test
    public void notificationWhileStoppedReopensTheMainScreenWithAnnouncements() throws IOException {
        mServer.put("smu/overrides.json", "[{\"_id\":1,\"name\":\"announcement_list_activity_name\",\"value\":\"News\"}]");
        launch(null);
        // Pausing and stopping the first activity puts it in the background before the
        // notification is tapped.
        mControllers.get(0).pause().stop();

        // In this case tap returns the intent that would be started, addressed to
        // MainNavigationActivity with update=true.
        Intent intent = tap(null, null, false);
        assertEquals(MainNavigationActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("update", false));

        // Launching with that intent should open the More tab directly on the announcements
        // screen.
        MainNavigationActivity activity = launch(intent);
        assertEquals(MainNavigationActivity.MORE_TAB, ((TabLayout) activity.findViewById(R.id.mainTabLayout)).getSelectedTabPosition());
        final ListView listView = (ListView) activity.findViewById(R.id.announcementsListView);
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.announcementsToolBar);
        // The update brings the announcements, and the overrides when it ends.
        TestServer.waitFor(() -> listView.getAdapter().getCount() == 2 && "News".equals(toolbar.getTitle()));
    }
}
