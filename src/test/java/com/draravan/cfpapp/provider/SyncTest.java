/*
 * Tests the sync that fills the content provider's tables from the server files, using a local
 * test server and the app's shared preferences. setUp serves the top-level mobile apps list and
 * one row for each file under "smu". chooseOrganization records that organization as picked, and
 * count and value read rows back through the ContentResolver. The tests cover full and partial
 * syncs, user-edited columns kept across syncs, getData refused while a sync runs, a failed sync
 * leaving data in place, title and colour overrides, and the upgrade flag.
 */
package com.draravan.cfpapp.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private TestServer mServer;
    private final ContentResolver mResolver = DraraVan.getAppContext().getContentResolver();
    private final SharedPreferences mSp = DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);

    /** JSON written with ' for ". */
    private static String json(String text) {
        return text.replace('\'', '"');
    }

    @Before
    public void setUp() throws IOException {
        mServer = TestServer.start(mFolder.getRoot());
        // is_active is sent as a JSON boolean; the test below reads it back as the string "true".
        mServer.put("mobile_apps.json", json("[{'_id':1,'app_id':7,'name':'Southern','short_name':'smu','is_active':true,'min_android_version':1}]"));
        // Shared fields for the tables that belong to fair 3.
        String fair = "'_id':1,'fair_id':3,'is_active':'true'";
        String[][] files = {{"fairs", "'app_id':3,'mobile_app_id':7,'name':'Fall Fair'"},
                {"companies", fair + ",'name':'Acme','is_favorite':'false'"}, {"events", fair + ",'start_date':1577836800000"},
                {"fields", fair + ",'field_name':'booth_number'"}, {"filters", fair + ",'value':'Energy'"},
                {"maps", fair + ",'name':'Hall'"}, {"announcements", fair + ",'title':'Welcome'"}, {"overrides", "'_id':1,'name':'x','value':'y'"}};
        for (String[] file : files) {
            // Each entry becomes a one-row array in its own file under smu/.
            mServer.put("smu/" + file[0] + ".json", json("[{'_id':1," + file[1] + "}]"));
        }
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void chooseOrganization() {
        mSp.edit().putBoolean("appSelected", true).putString("selectedAppShortName", "smu").putInt("selectedAppID", 7).commit();
        // Sets the server sub path directly as well as storing the choice.
        ServerPathGen.setSchoolSubPath("smu");
    }

    private int count(Uri uri) {
        Cursor cursor = mResolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private String value(Uri uri, String column) {
        Cursor cursor = mResolver.query(uri, new String[]{column}, null, null, null);
        // Reads only the first row; after the syncs in these tests each table read this way holds
        // one row.
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    @Test
    public void fullUpdateFillsEveryTableAndKeepsTheUsersValues() throws IOException {
        chooseOrganization();
        TestServer.sync(false);
        // Each TABLES entry's first element is the table's path under BASE_URI, and that name is
        // also the failure message, so a failing table is named.
        for (String[] table : ServerContentProvider.TABLES) {
            assertEquals(table[0], 1, count(Uri.withAppendedPath(Server.BASE_URI, table[0])));
        }
        assertEquals("true", value(Server.Mobile_Apps.CONTENT_URI, "is_active"));
        // The start date stored from the JSON number parses back to the same long.
        assertEquals(1577836800000L, Long.parseLong(value(Server.Events.CONTENT_URI, "start_date")));

        ContentValues mine = new ContentValues();
        mine.put("is_favorite", "true");
        mine.put("notes", "Ask about internships");
        // The user marks company 1 as a favourite and adds a note. The server then sends a new
        // name with is_favorite false and empty notes, and after the sync the name follows the
        // server while the favourite and the note keep the user's values.
        mResolver.update(Uri.withAppendedPath(Server.Companies.CONTENT_URI, "1"), mine, null, null);
        mServer.put("smu/companies.json", json("[{'_id':1,'fair_id':3,'name':'Acme Corp','is_favorite':'false','notes':''}]"));
        TestServer.sync(false);
        assertEquals("Acme Corp", value(Server.Companies.CONTENT_URI, "name"));
        assertEquals("true", value(Server.Companies.CONTENT_URI, "is_favorite"));
        assertEquals("Ask about internships", value(Server.Companies.CONTENT_URI, "notes"));
    }

    @Test
    public void partialUpdateLoadsOnlyWhatIsMissing() throws IOException {
        // With no organization chosen, a partial sync loads only the mobile apps list.
        TestServer.sync(true);
        assertEquals(1, count(Server.Mobile_Apps.CONTENT_URI));
        assertEquals(0, count(Server.Fairs.CONTENT_URI));

        chooseOrganization();
        // Once an organization is chosen, the next partial sync loads its fairs and companies.
        TestServer.sync(true);
        assertEquals(1, count(Server.Fairs.CONTENT_URI));
        assertEquals(1, count(Server.Companies.CONTENT_URI));

        // The organization has fairs now: a partial update leaves its files alone.
        mServer.put("smu/fairs.json", json("[{'_id':1,'app_id':3,'mobile_app_id':7},{'_id':2,'app_id':4,'mobile_app_id':7}]"));
        TestServer.sync(true);
        // The second fair is not loaded, because the organization already had fairs.
        assertEquals(1, count(Server.Fairs.CONTENT_URI));
    }

    @Test
    public void getDataDuringASyncReturnsFalse() {
        // A one-element array lets the lambda set the flag.
        final boolean[] finished = {false};
        // The first call starts a sync and returns true; a second call while it runs returns
        // false.
        assertTrue(ServerContentProvider.getData(false, () -> finished[0] = true));
        assertFalse(ServerContentProvider.getData(true, null));
        // The mobile apps count is checked only after the first sync's callback has run.
        TestServer.waitFor(() -> finished[0]);
        assertEquals(1, count(Server.Mobile_Apps.CONTENT_URI));
    }

    @Test
    public void failedSyncLeavesTheDataAndTheNextSyncStarts() throws IOException {
        chooseOrganization();
        TestServer.sync(false);
        mServer.put("smu/companies.json", json("[{'_id':1,'name':'Changed'},{'_id':2,'name':'New'}]"));
        // The truncated JSON makes this sync fail.
        mServer.put("smu/maps.json", "[{\"_id\":");
        TestServer.sync(false);
        // Although companies.json changed, the company table still holds the single earlier row.
        assertEquals("Acme", value(Server.Companies.CONTENT_URI, "name"));
        assertEquals(1, count(Server.Companies.CONTENT_URI));

        String serverBaseUrl = mSp.getString("serverBaseUrl", null);
        // Binding to port 0 gets a free port, and closing the socket leaves nothing listening
        // there, so pointing the base URL at it makes the next sync fail to connect.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        mSp.edit().putString("serverBaseUrl", "http://127.0.0.1:" + socket.getLocalPort() + "/").commit();
        mServer.put("smu/maps.json", "[]");
        TestServer.sync(false);
        assertEquals("Acme", value(Server.Companies.CONTENT_URI, "name"));

        // With the base URL restored, the sync succeeds and brings in both companies, so the
        // failed syncs did not block later ones.
        mSp.edit().putString("serverBaseUrl", serverBaseUrl).commit();
        TestServer.sync(false);
        assertEquals(2, count(Server.Companies.CONTENT_URI));
    }

    @Test
    public void overridesReplaceTitlesAndColours() throws IOException {
        chooseOrganization();
        TestServer.sync(false);
        // The served override named x matches no title or colour, so the defaults show.
        assertEquals("Employers", TitleOverrides.getInstance().getTitle(R.string.company_list_activity_name));
        assertEquals(Color.parseColor("#1565C0"), ColorOverrides.getInstance().getColor(R.color.actionbar_background_color));

        mServer.put("smu/overrides.json", json("[{'_id':1,'name':'company_list_activity_name','value':'Recruiters'},"
                + "{'_id':2,'name':'actionbar_background_color','value':'#AA0000'}]"));
        TestServer.sync(false);
        assertEquals("Recruiters", TitleOverrides.getInstance().getTitle(R.string.company_list_activity_name));
        assertEquals(Color.rgb(0xAA, 0, 0), ColorOverrides.getInstance().getColor(R.color.actionbar_background_color));
    }

    @Test
    public void minAndroidVersionAboveVersionCodeSetsAppNeedsUpgrade() throws IOException {
        chooseOrganization();
        TestServer.sync(false);
        assertFalse(mSp.getBoolean("appNeedsUpgrade", true));
        // The chosen app 7 now needs version 9999; the second organization's entry is not the
        // chosen one.
        mServer.put("mobile_apps.json", json("[{'_id':1,'app_id':7,'short_name':'smu','min_android_version':'9999'},"
                + "{'_id':2,'app_id':8,'short_name':'tcu','min_android_version':'1'}]"));
        TestServer.sync(false);
        assertTrue(mSp.getBoolean("appNeedsUpgrade", false));
    }
}
