/*
 * Robolectric tests for the companies tab: list tabs, search, favorites and notes, the details
 * screen, filters, and the list's analytics screen views. setUp selects app 7 and fair 3 and
 * serves three active companies for fair 3. It also serves one inactive company and one from
 * another fair, field definitions with display names, sort orders and filterable flags, filter
 * values, and a real banner image copied into the served folder. Helpers reach CompanyDashFragment
 * through the parent and child fragment managers and read each list tab as "name|booth text" rows.
 * Because list contents update asynchronously, assertions poll with TestServer.waitFor.
 * mController holds only the current activity, so a test that relaunches closes the previous
 * controller itself.
 */
package com.draravan.cfpapp.activities.company;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.TestServer;
import com.draravan.cfpapp.Utils;
import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.custom.CompanyNotesField;
import com.draravan.cfpapp.provider.Server;
import com.google.android.gms.analytics.Tracker;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CompaniesTabTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private TestServer mServer;
    private ActivityController<MainNavigationActivity> mController;
    private MainNavigationActivity mActivity;
    /**
     * Built from the serverBaseUrl preference after the server starts; it points at the image
     * copied into the served folder at the end of setUp.
     */
    private String mBannerUrl;

    private static SharedPreferences prefs() {
        return DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
    }

    private static String json(String text) {
        return text.replace('\'', '"');
    }

    /**
     * booth is inserted raw, so "null" becomes a JSON null and "'A1'" a string; more is appended
     * as-is and must begin with a comma. For example, company(3, ...) yields a sponsor in booth
     * B2.
     */
    private static String company(int id, String name, String booth, String majors, String more) {
        return "{'_id':" + id + ",'fair_id':3,'is_active':'true','name':'" + name + "','booth_number':" + booth
                + ",'majors':'" + majors + "'" + more + "}";
    }

    /**
     * table names the key that holds value: "display_name" for fields.json rows, "value" for
     * filters.json rows.
     */
    private static String row(String table, int id, String name, String value, String more) {
        return "{'_id':" + id + ",'fair_id':3,'field_name':'" + name + "','" + table + "':'" + value + "','is_active':'true'" + more + "}";
    }

    @Before
    public void setUp() throws Exception {
        prefs().edit().putBoolean("appSelected", true).putString("selectedAppShortName", "smu").putInt("selectedAppID", 7)
                .putInt("selectedFairID", 3).putString("selectedFairIsMultiDay", "true").commit();
        mServer = TestServer.start(mFolder.getRoot());
        mBannerUrl = prefs().getString("serverBaseUrl", "") + "DraraVan/json_api/v7/smu/banner.png";
        mServer.put("mobile_apps.json", json("[{'_id':1,'app_id':7,'short_name':'smu'}]"));
        mServer.put("smu/fairs.json", json("[{'_id':1,'app_id':3,'mobile_app_id':7,'show_banner_ads_in_list':'true','show_logos_in_list':'true'}]"));
        // Acme has a booth, website, day, coordinates, and a served banner and logo. Bluebird has
        // a null booth, a website that is not a URL, and a banner URL with an extra "x" that is
        // not served. Cobalt is the sponsor. Ids 4 and 5 are inactive or from fair 9 and must not
        // be listed.
        mServer.put("smu/companies.json", json("["
                + company(1, "Acme Energy", "'A1'", "Business, Engineering", ",'website':'www.acme.example',"
                + "'day_attending':'Friday','industries':'Energy','field_1':' ','x1':'80','y1':'90','map_app_id':'201',"
                + "'show_banner_ad':'true','banner_ad_image_url':'" + mBannerUrl + "','logo_path':'" + mBannerUrl + "'") + ","
                + company(2, "Bluebird Bank", "null", "Biology", ",'website':'not a url','show_banner_ad':'true',"
                + "'banner_ad_image_url':'" + mBannerUrl + "x'") + ","
                + company(3, "Cobalt Works", "'B2'", "Computer Engineering", ",'is_sponsor':'true'") + ","
                + "{'_id':4,'fair_id':3,'is_active':'false','name':'Hidden Co'},{'_id':5,'fair_id':9,'is_active':'true','name':'Elsewhere'}]"));
        // Only Majors (sort 1) and Industries (sort 2) are filterable, which fixes the order of
        // the filter screen. Extra has sort 3, but its value in Acme is a single space.
        String field = ",'is_filterable':'false','sort_order':", filterable = ",'is_filterable':'true','sort_order':";
        mServer.put("smu/fields.json", json("[" + row("display_name", 1, "booth_number", "Booth", field + 0) + ","
                + row("display_name", 2, "day_attending", "Day", field + 0) + "," + row("display_name", 3, "website", "Website", field + 0) + ","
                + row("display_name", 4, "industries", "Industries", filterable + 2) + ","
                + row("display_name", 5, "majors", "Majors", filterable + 1) + "," + row("display_name", 6, "field_1", "Extra", field + 3) + "]"));
        // Art is inactive, and Friday belongs to day_attending, which is not a filterable field;
        // the filter screen should show neither.
        mServer.put("smu/filters.json", json("[" + row("value", 1, "majors", "Engineering", "") + ","
                + row("value", 2, "majors", "Biology", "") + "," + row("value", 3, "industries", "Energy", "") + ","
                + "{'_id':4,'fair_id':3,'field_name':'majors','value':'Art','is_active':'false'},"
                + row("value", 5, "day_attending", "Friday", "") + "]"));
        for (String file : new String[]{"events", "maps", "announcements", "overrides"}) {
            mServer.put("smu/" + file + ".json", "[]");
        }
        // Copies the stub image to the path that mBannerUrl resolves to, so Acme's banner and logo
        // can load.
        Files.copy(new File("stubs/data/DraraVan/json_api/v7/smu/banner_acme.png").toPath(),
                new File(mFolder.getRoot(), "DraraVan/json_api/v7/smu/banner.png").toPath());
    }

    @After
    public void tearDown() {
        mController.close();
        mServer.stop();
    }

    private void launch() {
        mController = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        mActivity = mController.get();
    }

    /**
     * The dash is the child of the fragment tagged CompanyParentFragment.BACKSTACK_NAME, looked up
     * by its class name.
     */
    private CompanyDashFragment dash() {
        return (CompanyDashFragment) mActivity.getSupportFragmentManager().findFragmentByTag(CompanyParentFragment.BACKSTACK_NAME)
                .getChildFragmentManager().findFragmentByTag(CompanyDashFragment.class.getName());
    }

    private ListView list(int tab) {
        // Each list tab is the CompanyListFragment held by the dash's pager adapter at that
        // position.
        return ((CompanyListFragment) dash().mCompanyListPagerAdapter.getFragment(tab)).getListView();
    }

    /**
     * A null booth reads "Booth not yet assigned", as in ALL[2].
     */
    private List<String> rows(int tab) {
        ListView list = list(tab);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.companyListName)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.companyListBooth)).getText());
        }
        return rows;
    }

    /** Waits until the tab lists these rows, each "name|booth text". */
    private void expectRows(int tab, String... rows) {
        TestServer.waitFor(() -> rows(tab).equals(Arrays.asList(rows)));
    }

    /**
     * Expected All order once the companies tab is selected: sponsor first, then alphabetical.
     */
    private static final String[] ALL = {"Cobalt Works|Booth B2", "Acme Energy|Booth A1", "Bluebird Bank|Booth not yet assigned"};

    /**
     * Clicks the tab view at position in the strip that is the TabLayout's first child.
     */
    private void tapTab(int tabLayoutId, int position) {
        ((ViewGroup) ((ViewGroup) mActivity.findViewById(tabLayoutId)).getChildAt(0)).getChildAt(position).performClick();
    }

    private void tapUp(int toolbarId) {
        Toolbar toolbar = (Toolbar) mActivity.findViewById(toolbarId);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return mActivity.findViewById(id).isShown();
    }

    /** The texts of the holder's children. */
    private List<String> texts(int holderId) {
        ViewGroup holder = (ViewGroup) mActivity.findViewById(holderId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < holder.getChildCount(); i++) {
            texts.add(((TextView) holder.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** Taps the company's row on the All tab and waits for its details. */
    private void openDetails(String name) {
        int position = 0;
        // Linear search over the All rows; a name that is not listed runs past the end and the
        // test fails with an index error.
        while (!rows(0).get(position).startsWith(name)) {
            position++;
        }
        // Clicks the row by position and item id with a null view, which is enough for the list's
        // item click listener.
        list(0).performItemClick(null, position, list(0).getAdapter().getItemId(position));
        // Waits for the details view to exist and show this company's name.
        TestServer.waitFor(() -> mActivity.findViewById(R.id.companyDetailsCompanyNameData) != null
                && name.equals(text(R.id.companyDetailsCompanyNameData)));
    }

    private EditText notes() {
        return ((CompanyNotesField) mActivity.findViewById(R.id.companyDetailsNotesData)).getEdit_text();
    }

    /** How many screen views of the list Localytics and the tracker were each given. */
    private static List<Integer> listScreenViews() {
        int tagged = 0, hits = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Localytics.TAG)) {
            tagged += item.msg.equals("tagScreen Company List") ? 1 : 0;
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Tracker.TAG)) {
            hits += item.msg.endsWith("screen=Company List hit={type=screenview}") ? 1 : 0;
        }
        return Arrays.asList(tagged, hits);
    }

    @Test
    public void listsTheFairsCompaniesSearchesAndHeadsAllWithTheSponsor() {
        launch();
        // The screen tip fragment is present right after the first launch.
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("SCREEN_TIP_COMP_LIST"));
        // The sync's rows reach the open list; the sponsor heads All once the tab is selected.
        TestServer.sync(false);
        // Before the tab is selected, the rows are plain alphabetical; once it is selected, the
        // sponsor moves to the top.
        expectRows(0, ALL[1], ALL[2], ALL[0]);
        tapTab(R.id.mainTabLayout, MainNavigationActivity.COMPANIES_TAB);
        expectRows(0, ALL);

        // Search narrows the visible tab, then the tab shown next.
        Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.companyListToolBar);
        ((SearchView) toolbar.getMenu().getItem(1).getActionView()).setQuery("E", false);
        expectRows(0, ALL[1], ALL[2]);
        ContentValues favorite = new ContentValues();
        favorite.put("is_favorite", "true");
        // A null selection marks every company as a favorite directly through the provider; the
        // search still limits Favorites to the two matches.
        mActivity.getContentResolver().update(Server.Companies.CONTENT_URI, favorite, null, null);
        tapTab(R.id.company_tabs, CompanyListFragment.FAVORITES);
        expectRows(CompanyListFragment.FAVORITES, ALL[1], ALL[2]);

        // The selected tab is kept for the next visit.
        mController.close();
        launch();
        assertEquals(CompanyListFragment.FAVORITES, dash().mViewPager.getCurrentItem());
    }

    @Test
    public void detailsShowTheCompanyAndSaveTheStarAndTheNote() {
        TestServer.sync(false);
        // Waits until the banner is in the Fresco cache before launching, so the details screen
        // can show it.
        TestServer.waitFor(() -> Utils.isUriInFrescoCache(Uri.parse(mBannerUrl)));
        launch();
        expectRows(0, ALL);
        openDetails("Bluebird Bank");
        assertEquals("Booth not yet assigned", text(R.id.companyDetailsBoothData));
        // Bluebird gets no website row (its website is not a URL), no banner (its URL is not
        // served) and no day row.
        assertFalse(shown(R.id.companyDetailsWebsiteLayout) || shown(R.id.companyBannerContainer) || shown(R.id.companyDetailsDayAttendingData));
        tapUp(R.id.companyDetailsToolbar);
        // Selecting the tab at the start and coming back from the details each send the list's screen view.
        assertEquals(Arrays.asList(2, 2), listScreenViews());
        // With no website and no logo stored, neither row shows.
        openDetails("Cobalt Works");
        assertFalse(shown(R.id.companyDetailsWebsiteLayout) || shown(R.id.companyDetailsCompanyLogo));
        tapUp(R.id.companyDetailsToolbar);

        openDetails("Acme Energy");
        // The dash is hidden while the details screen is shown.
        assertFalse(dash().isVisible());
        assertEquals("Day Friday", text(R.id.companyDetailsDayAttendingData));
        assertEquals("Booth A1", text(R.id.companyDetailsBoothData));
        assertTrue(shown(R.id.companyDetailsWebsiteLayout) && shown(R.id.companyBannerContainer) && shown(R.id.companyDetailsCompanyLogo));
        // Label and value pairs in sort_order; booth and day have their own rows, and Extra is
        // left out because its value is blank.
        assertEquals(Arrays.asList("Website", "www.acme.example", "Majors", "Business, Engineering", "Industries", "Energy"),
                texts(R.id.companyDetailsFieldsHolder));

        // Starred and noted, it is listed under Favorites and Notes; up returns to the list.
        mActivity.findViewById(R.id.companyDetailsFavoriteLayout).performClick();
        notes().setText("Great booth");
        tapUp(R.id.companyDetailsToolbar);
        assertTrue(dash().isVisible());
        // With no search query set in this test, only the starred Acme appears under Favorites and
        // under Notes.
        expectRows(CompanyListFragment.FAVORITES, ALL[1]);
        expectRows(CompanyListFragment.NOTES, ALL[1]);

        // Reopened, it shows the note; unstarred, it leaves Favorites.
        openDetails("Acme Energy");
        assertEquals("Great booth", notes().getText().toString());
        mActivity.findViewById(R.id.companyDetailsFavoriteLayout).performClick();
        assertEquals("Add to Favorites", text(R.id.companyDetailsFavoriteText));
        // No expected rows means the Favorites tab must become empty.
        expectRows(CompanyListFragment.FAVORITES);

        // The booth row switches to the maps tab with the company's booth.
        mActivity.findViewById(R.id.companyDetailsBoothLayout).performClick();
        assertEquals(MainNavigationActivity.MAPS_TAB, ((TabLayout) mActivity.findViewById(R.id.mainTabLayout)).getSelectedTabPosition());
        assertEquals("Acme Energy", mActivity.getIntent().getStringExtra("name"));
        assertEquals("80", mActivity.getIntent().getStringExtra("x1"));
    }

    @Test
    public void aCheckedFilterFillsTheFilteredTab() {
        TestServer.sync(false);
        launch();
        // The Filtered tab starts empty because no filter is checked.
        expectRows(CompanyListFragment.FILTERED);
        Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.companyListToolBar);
        // Menu item 0 opens the filter screen.
        toolbar.getMenu().getItem(0).getActionView().performClick();
        // The active filters of the filterable fields under their display names, in sort_order.
        assertEquals(Arrays.asList("Majors", "Biology", "Engineering", "Industries", "Energy"), texts(R.id.filtersHolder));
        ((ViewGroup) mActivity.findViewById(R.id.filtersHolder)).getChildAt(2).performClick();
        tapUp(R.id.filtersToolBar);
        assertTrue(dash().isVisible());
        // Engineering matches "Business, Engineering" and "Computer Engineering", giving Acme and
        // then Cobalt, with no sponsor placed first on this tab.
        expectRows(CompanyListFragment.FILTERED, ALL[1], ALL[0]);

        // Kept checked on the next visit; unchecked, the tab empties.
        toolbar.getMenu().getItem(0).getActionView().performClick();
        // The checked state is restored when the filter screen reopens, and clicking it again
        // clears the Filtered tab.
        CheckBox engineering = (CheckBox) ((ViewGroup) mActivity.findViewById(R.id.filtersHolder)).getChildAt(2);
        assertTrue(engineering.isChecked());
        engineering.performClick();
        expectRows(CompanyListFragment.FILTERED);
    }
}
