/*
 * Tests the events tab of the main screen against a local test server. setUp records an
 * organization and fair 3 as chosen and serves empty files for every table except events. Each
 * test serves its own events.json through putEvents, then syncs and opens the tab with openEvents,
 * and reads the list back through rows. The tests check which events are listed and in what order,
 * the details screen with back and up, the empty text and the one-time screen tip. tearDown closes
 * mController without a null check, so each test has to call openEvents.
 */
package com.draravan.cfpapp.activities.events;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.TestServer;
import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.localytics.android.Localytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Milliseconds in an hour; as a long it makes endHours * HOUR a long product, so large hour
     * counts don't wrap around as int.
     */
    private static final long HOUR = 3600000;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private TestServer mServer;
    private ActivityController<MainNavigationActivity> mController;

    @Before
    public void setUp() throws IOException {
        // Stores the organization choice before any activity exists; short name "smu" matches the
        // server subfolder used below, and selectedFairID 3 matches the fair_id that event()
        // callers pass for events meant to show.
        DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).edit()
                .putBoolean("appSelected", true).putString("selectedAppShortName", "smu")
                .putInt("selectedAppID", 7).putInt("selectedFairID", 3).commit();
        // Files are served from the temporary folder, which the rule removes after each test.
        mServer = TestServer.start(mFolder.getRoot());
        mServer.put("mobile_apps.json", "[{\"_id\":1,\"app_id\":7,\"short_name\":\"smu\"}]");
        // Every table but events gets an empty array, so only the events each test serves carry
        // data.
        for (String file : new String[]{"companies", "fields", "filters", "maps", "announcements", "overrides"}) {
            mServer.put("smu/" + file + ".json", "[]");
        }
        // The fair row ties app_id 3 to mobile app 7, the same ids stored in the preferences
        // above.
        mServer.put("smu/fairs.json", "[{\"_id\":1,\"app_id\":3,\"mobile_app_id\":7}]");
    }

    @After
    public void tearDown() {
        mController.close();
        mServer.stop();
    }

    /** An event of fair 3 ending endHours from now, active and shown to students unless told. */
    private static String event(int id, String name, int endHours, String active, String student, int fair) {
        // The end is relative to now and the start is one hour before it; e.g. endHours -2 gives
        // an event that started three hours ago and ended two hours ago.
        long end = System.currentTimeMillis() + endHours * HOUR;
        // Written with ' for ", which putEvents turns into JSON; is_active and student_visible are
        // sent as the strings "true" or "false".
        return "{'_id':" + id + ",'fair_id':" + fair + ",'name':'" + name + "','formatted_time':'" + name + " time'"
                + ",'start_date':" + (end - HOUR) + ",'end_date':" + end + ",'is_active':'" + active
                + "','employer_visible':'true','student_visible':'" + student + "','location':'Room " + id
                + "','description':'About " + name + "'}";
    }

    private void putEvents(String... events) throws IOException {
        // Every ' becomes ", so names and descriptions passed to event() must contain no
        // apostrophe; no arguments gives "[]".
        mServer.put("smu/events.json", ("[" + String.join(",", events) + "]").replace('\'', '"'));
    }

    /** Syncs, opens the main screen and taps the events tab; returns the events list. */
    private ListView openEvents() {
        // The served files are synced before the activity is built, so the list has rows to load.
        TestServer.sync(false);
        mController = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        TabLayout tabLayout = (TabLayout) mController.get().findViewById(R.id.mainTabLayout);
        ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(MainNavigationActivity.EVENTS_TAB).performClick();
        // Runs the fragment transaction the tab click queued, so the events fragment exists before
        // it is looked up.
        idleMainLooper();
        return (ListView) events().getView().findViewById(android.R.id.list);
    }

    private Fragment events() {
        // The events fragment is found by the tag equal to EventParentFragment's class name.
        return mController.get().getSupportFragmentManager().findFragmentByTag(EventParentFragment.class.getName());
    }

    /** The text each row shows: an event's name, or the header's title. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Each row is built through the adapter with no recycled view, so rows off screen are read
        // as well.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.eventName);
            // A header row has no eventName view, so its list_header_title text is used instead.
            rows.add((name != null ? name : (TextView) row.findViewById(R.id.list_header_title)).getText().toString());
        }
        return rows;
    }

    private static String shown(MainNavigationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(ListView list, int position) {
        // Passes a freshly built row view with the adapter's id, so the list's item click listener
        // runs as it would on a tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void currentThenPastEventsAndAnEventsDetailsWithBack() throws IOException {
        // Of the seven events, only 1 to 4 should show: 5 is inactive, 6 is not visible to
        // students and 7 belongs to fair 9. Upcoming events are ordered by nearest end first (Soon
        // +2h before Late +9h), then comes the "Past Events" header, then past events with the
        // most recent first (Recent -2h before Old -9h).
        putEvents(event(1, "Late", 9, "true", "true", 3), event(2, "Soon", 2, "true", "true", 3),
                event(3, "Old", -9, "true", "true", 3), event(4, "Recent", -2, "true", "true", 3),
                event(5, "Inactive", 3, "false", "true", 3), event(6, "Employers only", 3, "true", "false", 3),
                event(7, "Other fair", 3, "true", "true", 9));
        final ListView list = openEvents();
        // Polls until the adapter holds the four events plus the header.
        TestServer.waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals(Arrays.asList("Soon", "Late", "Past Events", "Recent", "Old"), rows(list));

        MainNavigationActivity activity = mController.get();
        // Position 1 is "Late".
        click(list, 1);
        TestServer.waitFor(() -> "Late".equals(shown(activity, R.id.eventDetailsName)));
        assertEquals("Late time", shown(activity, R.id.eventDetailsTime));
        assertEquals("Room 1", shown(activity, R.id.eventDetailsLocation));
        assertEquals("About Late", shown(activity, R.id.eventDetailsDescription));
        // The list is hidden while the details are on screen.
        assertFalse(list.isShown());
        boolean logged = false;
        // Passes if any analytics log line names both the event and the details screen.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Localytics.TAG)) {
            logged |= item.msg.contains("Event Name=Late") && item.msg.contains("Screen Name=Event Details");
        }
        assertTrue(logged);

        // Back removes the details view and shows the list again.
        activity.onBackPressed();
        assertTrue(list.isShown());
        assertNull(activity.findViewById(R.id.eventDetailsName));

        // The up button goes back to the list too.
        click(list, 3);
        TestServer.waitFor(() -> "Recent".equals(shown(activity, R.id.eventDetailsName)));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.eventDetailsToolbar);
        // The up button is the toolbar child that is an ImageButton.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(list.isShown());
        // Up only returns to the list; the activity stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noPastEventsHasNoHeaderAndNoEventsShowsTheEmptyText() throws IOException {
        // With no past event there is no header, so the single row is the event itself.
        putEvents(event(1, "Soon", 2, "true", "true", 3));
        final ListView list = openEvents();
        TestServer.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Soon"), rows(list));

        // The same event, now inactive, is synced into the same list, which then empties and shows
        // its empty view.
        putEvents(event(1, "Soon", 2, "false", "true", 3));
        TestServer.sync(false);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 0);
        TextView empty = (TextView) list.getEmptyView();
        assertTrue(empty.isShown());
        assertEquals("There are no events for this fair yet.", empty.getText().toString());
    }

    @Test
    public void firstTimeTipShowsOnceWithItsPlaceholdersReplaced() throws IOException {
        // No events at all; the call serves "[]".
        putEvents();
        // The override is served before openEvents syncs, so it is in place when the tip is built.
        mServer.put("smu/overrides.json", "[{\"_id\":1,\"name\":\"ScreenTipFloorPlanName\",\"value\":\"Floor Plans\"}]");
        openEvents();
        Fragment events = events();
        // The tip is a child dialog fragment of the events fragment, found by its tag.
        DialogFragment tip = (DialogFragment) events.getChildFragmentManager().findFragmentByTag("SCREEN_TIP_COMP_DETAILS");
        TextView message = (TextView) tip.getDialog().findViewById(android.R.id.message);
        assertEquals("See what is happening at the fair. Tap an event for details; employers booths are on the floor plans.",
                message.getText().toString());
        ((android.support.v7.app.AlertDialog) tip.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the dismissal from the positive button finish before the tab switch.
        idleMainLooper();

        // Leaving the tab and coming back shows no tip again.
        TabLayout tabLayout = (TabLayout) mController.get().findViewById(R.id.mainTabLayout);
        tabLayout.getTabAt(MainNavigationActivity.MORE_TAB).select();
        tabLayout.getTabAt(MainNavigationActivity.EVENTS_TAB).select();
        idleMainLooper();
        // Switching tabs does not add the tip fragment a second time.
        assertNull(events.getChildFragmentManager().findFragmentByTag("SCREEN_TIP_COMP_DETAILS"));
    }
}
