/*
 * Tests the maps tab against a local test server. setUp serves an organization with empty event,
 * announcement, override, field and filter files and records the organization and fair 3 as
 * chosen. serve then writes the fair, its maps and its companies from compact strings and syncs,
 * and openMaps or tapBooth starts the main screen. shownMap, markers and day read back what the
 * user sees, whether a single map sits in a scroll view or several maps in a pager. serveDays must
 * run before serve, because serve does the sync.
 */
package com.draravan.cfpapp.activities.maps;

import android.content.Context;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.TestServer;
import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.provider.ServerPathGen;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private TestServer mServer;
    private ActivityController<MainNavigationActivity> mController;

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start(mFolder.getRoot());
        put("mobile_apps", "{'_id':1,'app_id':7,'short_name':'smu'}");
        // Fields and filters stay empty unless serveDays replaces them before serve syncs.
        for (String file : new String[]{"events", "announcements", "overrides", "fields", "filters"}) {
            // An empty rows string is served as "[]".
            put("smu/" + file, "");
        }
        DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).edit()
                .putBoolean("appSelected", true).putString("selectedAppShortName", "smu")
                .putInt("selectedAppID", 7).putInt("selectedFairID", 3).commit();
        // The school sub path is set directly as well as through the stored preferences.
        ServerPathGen.setSchoolSubPath("smu");
    }

    @After
    public void tearDown() {
        // mController is still null if a test failed before starting an activity.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        // EventBus.getDefault() is one static instance shared by all tests in the JVM, so sticky
        // events are cleared to keep one test's posts out of the next.
        EventBus.getDefault().removeAllStickyEvents();
        mServer.stop();
    }

    /** Serves the rows as a JSON array, written with ' for ". */
    private void put(String file, String rows) throws Exception {
        // Several rows are passed already joined by commas and end up inside one array.
        mServer.put(file + ".json", "[" + rows.replace('\'', '"') + "]");
    }

    /** Serves fair 3, its maps ("app_id:name,...") and companies ("name|map|x1|y1|days|F(avourite) X(inactive)"). */
    private void serve(boolean multiDay, String maps, String... companies) throws Exception {
        put("smu/fairs", "{'_id':1,'app_id':3,'mobile_app_id':7,'is_multi_day':'" + multiDay + "'}");
        // The map image URL is the stored server base URL plus map.png, so a test only needs to
        // copy map.png into the served folder; an unset base URL gives just "map.png".
        String url = DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE)
                .getString("serverBaseUrl", "") + "map.png";
        // Each "id:name" becomes one map row using the same number for _id and app_id; e.g.
        // "11:Hall A,12:Hall B" gives maps 11 and 12, and "" gives no rows.
        put("smu/maps", maps.replaceAll("(\\d+):([^,]+)",
                "{'_id':$1,'app_id':$1,'fair_id':3,'is_active':'true','name':'$2','image_url':'" + url + "'}"));
        List<String> rows = new ArrayList<>();
        for (String company : companies) {
            // Appending "||" and splitting with limit -1 keeps trailing empties, so c[4] and c[5]
            // always exist. For example, "Beta|11|200|80" splits into Beta, 11, 200, 80, "", "",
            // and "Acme|11|100|50||F" gives an empty c[4] and "F" as c[5].
            String[] c = (company + "||").split("\\|", -1);
            // Companies get _id 1, 2, … in argument order, which tapBooth relies on. is_active is
            // false only when the flags contain X, is_favorite is true only when they contain F,
            // and map_app_id links the company to a map's app_id.
            rows.add("{'_id':" + (rows.size() + 1) + ",'fair_id':3,'website':'','is_active':'" + !c[5].contains("X")
                    + "','is_favorite':'" + c[5].contains("F") + "','name':'" + c[0] + "','map_app_id':" + c[1]
                    + ",'x1':'" + c[2] + "','y1':'" + c[3] + "','day_attending':'" + c[4] + "'}");
        }
        put("smu/companies", String.join(",", rows));
        // Syncs only after every file is written, so one sync sees the whole setup.
        TestServer.sync(false);
    }

    /** day_attending: an active field "Attending", days 1 and 2 active, 3 not. */
    private void serveDays() throws Exception {
        put("smu/fields", "{'_id':1,'fair_id':3,'field_name':'day_attending','display_name':'Attending','is_active':'true'}");
        // "1|true" becomes filter 1 with value "Day 1", active; "Day 3" is served inactive, and
        // the day picker test expects two entries.
        put("smu/filters", "1|true,2|true,3|false".replaceAll("(\\d)\\|(\\w+)",
                "{'_id':$1,'fair_id':3,'field_name':'day_attending','value':'Day $1','is_active':'$2'}"));
    }

    /** Starts the main screen and taps its maps tab. */
    private MainNavigationActivity openMaps() {
        // setup() takes the activity through create, start and resume.
        mController = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        TabLayout tabs = (TabLayout) mController.get().findViewById(R.id.mainTabLayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(MainNavigationActivity.MAPS_TAB).performClick();
        idle();
        return mController.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map the user sees: the single map or the pager's current page. */
    private static View shownMap(MainNavigationActivity activity) {
        MapViewPager pager = (MapViewPager) activity.findViewById(R.id.mapViewPager);
        // A pager without an adapter means the single-map layout, shown in mapScrollView.
        if (pager.getAdapter() == null) {
            return activity.findViewById(R.id.mapScrollView);
        }
        // Reads the fragment the adapter registered for the current page.
        return ((MapFragmentPagerAdapter) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem()).getView();
    }

    /** The content descriptions of the shown map's markers ("label" for a name label). */
    private static List<String> markers(MainNavigationActivity activity) {
        ViewGroup markers = (ViewGroup) shownMap(activity).findViewById(R.id.mapMarkersLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < markers.getChildCount(); i++) {
            View marker = markers.getChildAt(i);
            // Company markers are ImageViews whose content description is the company name; any
            // other child counts as the name label.
            names.add(marker instanceof ImageView ? String.valueOf(marker.getContentDescription()) : "label");
        }
        return names;
    }

    private static CharSequence day(MainNavigationActivity activity) {
        // The selected entry's text joins the field's display name and the day, e.g. "Attending
        // Day 1".
        return ((TextView) ((Spinner) activity.findViewById(R.id.daySpinner)).getSelectedView()).getText();
    }

    private static void tapMapTab(MainNavigationActivity activity, int position) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.mapTabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        idle();
    }

    @Test
    public void fairWithoutMapsShowsTheDefaultImage() throws Exception {
        // No maps are served, so the default image shows and the map tabs are gone.
        serve(false, "");
        MainNavigationActivity activity = openMaps();
        assertTrue(activity.findViewById(R.id.fairPlanDefaultImageView).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.mapTabs).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void oneMapShowsItsImageAndAMarkerAtEachActiveBooth() throws Exception {
        // Fresco decodes on the JVM with buffer memory, not its native code.
        Fresco.shutDown();
        Fresco.initialize(DraraVan.getAppContext(), ImagePipelineConfig.newBuilder(DraraVan.getAppContext())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).experiment().setNativeCodeDisabled(true).build());
        // The default drawable is served as map.png, so the map image URL built in serve finds a
        // file.
        Files.copy(Paths.get("src/main/res/drawable/fair_plan_default.png"), mFolder.getRoot().toPath().resolve("map.png"));
        // Only Acme and Beta should get markers: NoBooth has null coordinates, Closed is inactive,
        // and Elsewhere points at map 12, which is not served. A single map means no pager.
        serve(false, "11:Hall A", "Acme|11|100|50||F", "Beta|11|200|80",
                "NoBooth|11|null|null", "Closed|11|10|10||X", "Elsewhere|12|10|10");
        MainNavigationActivity activity = openMaps();
        assertEquals(Arrays.asList("Acme", "Beta"), markers(activity));
        View image = shownMap(activity).findViewById(R.id.mapImageView);
        // Polls until the image has loaded and been laid out at 96 by 64.
        TestServer.waitFor(() -> image.getWidth() == 96 && image.getHeight() == 64);
        // Markers are centred on x1, y1 in pixels of the map image; favourites have their own colour.
        ViewGroup markers = (ViewGroup) shownMap(activity).findViewById(R.id.mapMarkersLayout);
        ImageView acme = (ImageView) markers.getChildAt(0);
        ImageView beta = (ImageView) markers.getChildAt(1);
        // Beta was served with x1 200 and y1 80, so its marker's centre must land exactly there.
        assertEquals(200, beta.getLeft() + beta.getWidth() / 2);
        assertEquals(80, beta.getTop() + beta.getHeight() / 2);
        // Acme carries the F flag and gets the favourite marker; Beta gets the plain booth marker.
        assertEquals(R.drawable.map_marker_favorite, shadowOf(acme.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.map_marker_booth, shadowOf(beta.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void threeMapsAndTwoDaysShowTabsAndDayPickerAndKeepMapAndDay() throws Exception {
        serveDays();
        // Three maps give three tabs, and the two active days give a two-entry picker.
        serve(true, "11:Hall A,12:Hall B,13:Hall C", "Acme|11|100|50|Day 1", "Beta|11|200|80|Day 2",
                "Both|11|30|30|Day 1,Day 2", "Gamma|12|40|40|Day 2", "Delta|12|60|60|Day 1");
        MainNavigationActivity activity = openMaps();
        TabLayout mapTabs = (TabLayout) activity.findViewById(R.id.mapTabs);
        assertEquals(3, mapTabs.getTabCount());
        assertEquals("Hall B", mapTabs.getTabAt(1).getText());
        Spinner days = (Spinner) activity.findViewById(R.id.daySpinner);
        assertTrue(days.isShown());
        assertEquals(2, days.getCount());
        assertEquals("Attending Day 1", day(activity));
        // Hall A on Day 1 shows Acme and Both; Beta attends only Day 2. After switching to Day 2
        // it shows Beta and Both, and Hall B on Day 2 shows Gamma only, since Delta attends Day 1.
        assertEquals(Arrays.asList("Acme", "Both"), markers(activity));
        days.setSelection(1);
        idle();
        assertEquals(Arrays.asList("Beta", "Both"), markers(activity));
        tapMapTab(activity, 1);
        assertEquals(Arrays.asList("Gamma"), markers(activity));

        // Another tab and back, then the app closed and opened again.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.mainTabLayout)).getChildAt(0);
        // Leaving for the events tab and coming back keeps the chosen map and day.
        tabs.getChildAt(MainNavigationActivity.EVENTS_TAB).performClick();
        tabs.getChildAt(MainNavigationActivity.MAPS_TAB).performClick();
        assertEquals(Arrays.asList("Gamma"), markers(activity));
        // The activity is destroyed and a new one built; it must come back on page 1 with Day 2
        // and the same markers.
        mController.pause().stop().destroy();
        activity = openMaps();
        assertEquals(1, ((MapViewPager) activity.findViewById(R.id.mapViewPager)).getCurrentItem());
        assertEquals("Attending Day 2", day(activity));
        assertEquals(Arrays.asList("Gamma"), markers(activity));
    }

    /** Starts the main screen, taps the company in the companies tab's list, then its booth. */
    private MainNavigationActivity tapBooth(long companyId) {
        mController = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        MainNavigationActivity activity = mController.get();
        // Looks up the first list in the activity as set up, with no tab tapped.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        TestServer.waitFor(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            // Item ids are company _ids, so the position whose id matches is clicked.
            if (list.getItemIdAtPosition(i) == companyId) {
                list.performItemClick(null, i, companyId);
            }
        }
        idle();
        TextView booth = (TextView) activity.findViewById(R.id.companyDetailsBoothData);
        // Polls until the details screen has filled in the booth text, then taps the booth.
        TestServer.waitFor(() -> booth.getText().length() > 0);
        activity.findViewById(R.id.companyDetailsBoothLayout).performClick();
        idle();
        return activity;
    }

    @Test
    public void boothTapShowsTheCompanyOnItsMapAndDay() throws Exception {
        serveDays();
        // Ids follow argument order: Acme 1, Beta 2, Gamma 3, Both 4. So tapBooth(2) picks Beta,
        // which is on Hall B (page 1) on Day 2.
        serve(true, "11:Hall A,12:Hall B", "Acme|11|100|50|Day 1", "Beta|12|200|80|Day 2", "Gamma|12|40|40|Day 2",
                "Both|11|10|10|Day 1,Day 2");
        MainNavigationActivity activity = tapBooth(2);

        assertTrue(activity.findViewById(R.id.mapViewPager).isShown());
        assertEquals(1, ((MapViewPager) activity.findViewById(R.id.mapViewPager)).getCurrentItem());
        assertEquals("Attending Day 2", day(activity));
        // Hall B on Day 2 shows Gamma and Beta, plus a name label for the tapped company.
        assertEquals(Arrays.asList("Gamma", "Beta", "label"), markers(activity));
        assertEquals("Beta", ((TextView) shownMap(activity).findViewById(R.id.mapCompanyLabel)).getText());

        // The app left and brought back shows the company again on its day, which the other map keeps.
        mController.pause().stop().restart().resume();
        idle();
        assertEquals("Day 2", MapViewPager.getCurrentDay());
        tapMapTab(activity, 0);
        // Hall A on Day 2 shows only Both, because Acme attends Day 1.
        assertEquals(Arrays.asList("Both"), markers(activity));
    }

    @Test
    public void boothWithoutLocationOrOfferedDayIsNotFound() throws Exception {
        serveDays();
        // NoBooth has no coordinates, and Later attends only Day 3, whose filter is inactive;
        // tapping either booth should give the not-found toast.
        serve(true, "11:Hall A", "NoBooth|11|null|null|Day 1", "Later|11|10|10|Day 3");
        for (long company = 1; company <= 2; company++) {
            if (mController != null) {
                // Each company gets its own activity, so the previous one is torn down first.
                mController.pause().stop().destroy();
            }
            // Clears earlier toasts, so the toast read below comes from this tap.
            ShadowToast.reset();
            MainNavigationActivity activity = tapBooth(company);
            assertEquals("Employers location not found.", ShadowToast.getTextOfLatestToast());
            assertEquals(null, shownMap(activity).findViewById(R.id.mapCompanyLabel));
        }
    }
}
