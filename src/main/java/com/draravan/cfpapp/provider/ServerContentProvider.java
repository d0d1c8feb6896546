/*
 * Stores the data server's JSON tables in one SQLite database and serves them through the
 * ContentResolver. Each table gets two URI codes derived from its index in TABLES. query, insert,
 * update and delete map a URI to a table and, for the item form, to a single _id. getData runs a
 * sync on a background thread: it downloads the needed files, upserts them in one transaction that
 * keeps the user's own columns, then notifies the table URIs so loaders reload. Overrides is reset
 * afterwards.
 */
package com.draravan.cfpapp.provider;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the data server's tables in SQLite: one table per JSON file, rows keyed by _id.
 * <table> addresses the whole table and <table>/# one row; every change notifies its URI.
 */
public class ServerContentProvider extends ContentProvider {

    private static final String TAG = "SERVER_CONTENT_PROVIDER";

    private static final String DATABASE_NAME = "server.db";
    private static final int DATABASE_VERSION = 1;

    /** Each table's columns besides _id; start_date, end_date and sort_order are numbers. */
    static final String[][] TABLES = {
            {Server.Mobile_Apps.TABLE, "app_id", "name", "short_name", "is_active", "has_active_fairs",
                    "employer_visible", "fair_list_screen_title", "min_android_version"},
            {Server.Fairs.TABLE, "app_id", "mobile_app_id", "name", "formatted_date", "is_active",
                    "is_multi_day", "show_logos_in_list", "show_banner_ads_in_list"},
            {Server.Companies.TABLE, "fair_id", "is_active", "name", "description", "booth_number",
                    "website", "industries", "majors", "jobs", "is_favorite", "is_visited", "logo_path",
                    "x1", "y1", "degree_levels", "work_authorizations", "position_types", "day_attending",
                    "map_app_id", "notes", "field_1", "field_2", "field_3", "field_4", "field_5",
                    "banner_ad_background_color", "banner_ad_image_url", "show_banner_ad", "is_sponsor"},
            {Server.Events.TABLE, "fair_id", "name", "formatted_time", "start_date", "end_date",
                    "is_active", "employer_visible", "student_visible", "location", "description"},
            {Server.Fields.TABLE, "fair_id", "field_name", "display_name", "is_active", "is_filterable",
                    "sort_order"},
            {Server.Filters.TABLE, "fair_id", "field_name", "value", "is_active", "is_selected"},
            {Server.Maps.TABLE, "fair_id", "app_id", "name", "is_active", "image_url"},
            {Server.Announcements.TABLE, "fair_id", "title", "message", "formatted_date", "is_active"},
            {Server.Overrides.TABLE, "name", "value"}
    };

    /** The columns that hold the user's own values: a sync never overwrites them in an existing row. */
    private static final String[] USER_COLUMNS = {"is_favorite", "is_visited", "notes", "is_selected"};

    /** Whether a sync is running; getData starts no other until it ends. */
    private static final AtomicBoolean sSyncRunning = new AtomicBoolean(false);

    /**
     * Matches only this app's authority, and its codes come from the static block below.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Table i gets code 2i for the whole table and 2i+1 for one row. For example, companies at
        // index 2 gives code 4 for companies and code 5 for companies/7, so code / 2 is the table
        // index and code % 2 tells the form.
        for (int i = 0; i < TABLES.length; i++) {
            sUriMatcher.addURI(BuildConfig.PROVIDER_AUTHORITY, TABLES[i][0], 2 * i);
            sUriMatcher.addURI(BuildConfig.PROVIDER_AUTHORITY, TABLES[i][0] + "/#", 2 * i + 1);
        }
    }

    /**
     * Created in onCreate. The static sync reaches it through the provider instance that the
     * resolver returns.
     */
    private DatabaseHelper mDatabaseHelper;

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String[] table : TABLES) {
                // For the maps row this builds CREATE TABLE maps (_id INTEGER PRIMARY KEY, fair_id
                // TEXT, app_id TEXT, name TEXT, is_active TEXT, image_url TEXT). Ids and flags are
                // therefore text, and selections compare them with string arguments such as "3" or
                // "true".
                StringBuilder sql = new StringBuilder("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY");
                for (int c = 1; c < table.length; c++) {
                    // Only these three columns get INTEGER affinity, so numeric text written to
                    // them is stored as a number and sorts numerically.
                    boolean number = table[c].equals("start_date") || table[c].equals("end_date")
                            || table[c].equals("sort_order");
                    sql.append(", ").append(table[c]).append(number ? " INTEGER" : " TEXT");
                }
                db.execSQL(sql.append(")").toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (String[] table : TABLES) {
                // Drops every table, including user columns such as notes, and rebuilds them
                // empty. The next sync refills the server's data.
                db.execSQL("DROP TABLE IF EXISTS " + table[0]);
            }
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** The table that the URI names; throws for a URI this provider does not serve. */
    private static String getTable(Uri uri) {
        int match = sUriMatcher.match(uri);
        // NO_MATCH is -1, so any URI outside the registered paths ends up here.
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // For example, code 5 gives TABLES[2][0], which is companies.
        return TABLES[match / 2][0];
    }

    /** The selection, narrowed to the row when the URI names one. */
    private static String getSelection(Uri uri, String selection) {
        // Even codes are whole-table URIs. Every caller evaluates getTable first, so an unknown
        // URI, whose code -1 is odd, throws there before parseId runs.
        if (sUriMatcher.match(uri) % 2 == 0) {
            return selection;
        }
        String idSelection = "_id = " + ContentUris.parseId(uri);
        // For example, companies/7 with the selection fair_id = ? gives _id = 7 AND (fair_id = ?).
        // The parentheses keep an OR in the caller's selection inside the row restriction.
        return TextUtils.isEmpty(selection) ? idSelection : idSelection + " AND (" + selection + ")";
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(getTable(uri));
        Cursor cursor = builder.query(mDatabaseHelper.getWritableDatabase(), projection, getSelection(uri, selection),
                selectionArgs, null, null, sortOrder);
        // Registers the cursor for this URI, so a notifyChange on it, from this provider or from a
        // sync, lets a CursorLoader reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // For example, fairs gives vnd.android.cursor.dir/vnd.<authority>.fairs, and fairs/3 gives
        // the item type.
        String kind = sUriMatcher.match(uri) % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/";
        return kind + "vnd." + BuildConfig.PROVIDER_AUTHORITY + "." + getTable(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow raises SQLException on a failure, such as a duplicate _id, instead of
        // returning -1.
        long id = mDatabaseHelper.getWritableDatabase().insertOrThrow(getTable(uri), null, values);
        notifyChange(uri);
        // Always returns the item form built on the table path, even when an item URI was passed
        // in.
        return ContentUris.withAppendedId(Uri.withAppendedPath(Server.BASE_URI, getTable(uri)), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDatabaseHelper.getWritableDatabase().update(getTable(uri), values, getSelection(uri, selection),
                selectionArgs);
        // Notifies even when no row changed.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDatabaseHelper.getWritableDatabase().delete(getTable(uri), getSelection(uri, selection),
                selectionArgs);
        notifyChange(uri);
        return count;
    }

    /**
     * Starts a data sync from the data server on a background thread and returns true, or returns
     * false and starts nothing while a sync runs. onFinished (may be null) runs on the main thread
     * when the sync ends, whether or not it succeeded.
     */
    public static boolean getData(final boolean partialUpdate, final Runnable onFinished) {
        // compareAndSet claims the flag atomically, so when two callers race, only one of them
        // starts a thread.
        if (!sSyncRunning.compareAndSet(false, true)) {
            Log.d(TAG, "getData: a sync is already running");
            return false;
        }
        // The network and database work runs on a thread named DataSync, off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sync(partialUpdate);
                } catch (IOException | JSONException | RuntimeException e) {
                    // The tables are written only after every download, so they stay as they were.
                    Log.e(TAG, "Data sync failed", e);
                } finally {
                    // Runs whether the sync succeeded or failed. The cached overrides are dropped
                    // so the next lookup reads the table again. The flag is cleared before
                    // onFinished is posted, so onFinished may itself start another sync.
                    Overrides.reload();
                    sSyncRunning.set(false);
                    if (onFinished != null) {
                        // Posted to the main looper so the callback can touch views.
                        new Handler(Looper.getMainLooper()).post(onFinished);
                    }
                }
            }
        }, "DataSync").start();
        return true;
    }

    /** Runs the sync on the provider's own database, the one its queries read. */
    private static void sync(boolean partialUpdate) throws IOException, JSONException {
        Context context = DraraVan.getAppContext();
        // Looks up this same provider through the resolver, because the static method has no
        // instance of its own.
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(Server.BASE_URI);
        try {
            // getLocalContentProvider returns the provider object only when the provider runs in
            // this process.
            ServerContentProvider provider = (ServerContentProvider) client.getLocalContentProvider();
            sync(context, provider.mDatabaseHelper.getWritableDatabase(), partialUpdate);
        } finally {
            client.release();
        }
    }

    /**
     * Downloads the files the sync needs, then upserts their rows in one transaction, sets the
     * appNeedsUpgrade pref, notifies the changed tables and prefetches the banner images.
     */
    private static void sync(Context context, SQLiteDatabase db, boolean partialUpdate)
            throws IOException, JSONException {
        SharedPreferences sp = context.getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        // When the short name is null, the school files are skipped and only mobile_apps can be
        // downloaded.
        String shortName = ServerPathGen.getShortName();
        String appId = String.valueOf(sp.getInt("selectedAppID", 0));

        // LinkedHashMap keeps insertion order, so mobile_apps is written first. The keys are the
        // TABLES rows themselves, matched by reference, which is why downloads.get(TABLES[2])
        // finds the companies array.
        Map<String[], JSONArray> downloads = new LinkedHashMap<>();
        // A full update always downloads mobile_apps, and a partial update downloads it only when
        // the table is empty.
        if (!partialUpdate || DatabaseUtils.queryNumEntries(db, Server.Mobile_Apps.TABLE) == 0) {
            downloads.put(TABLES[0], download(ServerPathGen.getMobileAppsUrl()));
        }
        // On a partial update with selectedAppID 3, if fairs already has rows with mobile_app_id
        // 3, every school file is skipped. If it has none, all eight files are fetched, from
        // fairs.json through overrides.json.
        if (shortName != null && (!partialUpdate || DatabaseUtils.queryNumEntries(db, Server.Fairs.TABLE,
                "mobile_app_id = ?", new String[]{appId}) == 0)) {
            for (int i = 1; i < TABLES.length; i++) {
                downloads.put(TABLES[i], download(ServerPathGen.getSchoolFileUrl(TABLES[i][0] + ".json")));
            }
        }

        // One transaction, so either every downloaded table is written or none is.
        db.beginTransaction();
        try {
            for (Map.Entry<String[], JSONArray> download : downloads.entrySet()) {
                upsert(db, download.getKey(), download.getValue());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Reports 0 tables on a partial update that needed nothing. The upgrade check below still
        // runs in that case.
        Log.d(TAG, "Data sync wrote " + downloads.size() + " tables");

        boolean appNeedsUpgrade = false;
        if (shortName != null) {
            // The first row that matches either the selected app_id or the short name decides the
            // result.
            Cursor cursor = db.query(Server.Mobile_Apps.TABLE, new String[]{"min_android_version"},
                    "app_id = ? OR short_name = ?", new String[]{appId, shortName}, null, null, null);
            if (cursor.moveToFirst()) {
                try {
                    // For example, min_android_version 42 with VERSION_CODE 40 gives true. A null
                    // or non-numeric value throws NumberFormatException and counts as false.
                    appNeedsUpgrade = Integer.parseInt(cursor.getString(0)) > BuildConfig.VERSION_CODE;
                } catch (NumberFormatException e) {
                    appNeedsUpgrade = false;
                }
            }
            cursor.close();
        }
        // Written on every sync, so the pref falls back to false when no row matches. commit is
        // synchronous, and this runs off the main thread.
        sp.edit().putBoolean("appNeedsUpgrade", appNeedsUpgrade).commit();

        // Notifies only after the transaction has ended, so loaders read the new rows. Tables that
        // were not downloaded are not notified.
        for (String[] table : downloads.keySet()) {
            context.getContentResolver().notifyChange(Uri.withAppendedPath(Server.BASE_URI, table[0]), null);
        }

        // Null when companies was not downloaded, in which case the loop condition ends the loop
        // at once.
        JSONArray companies = downloads.get(TABLES[2]);
        for (int i = 0; companies != null && i < companies.length(); i++) {
            JSONObject company = companies.getJSONObject(i);
            // Both the "null" default and the text "null" that getString yields for a JSON null
            // are treated as no banner.
            String bannerUrl = company.optString("banner_ad_image_url", "null");
            if ("true".equals(company.optString("show_banner_ad")) && !TextUtils.isEmpty(bannerUrl)
                    && !bannerUrl.equals("null")) {
                // Fetches into Fresco's disk cache only, so banner views later find the image
                // without waiting on the network. The returned data source is not kept.
                Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(Uri.parse(bannerUrl)), null);
            }
        }
    }

    /** The JSON array that the URL serves; throws when the download or the JSON fails. */
    private static JSONArray download(String url) throws IOException, JSONException {
        Log.d(TAG, "Downloading " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are 15 seconds. A stalled server raises SocketTimeoutException, an
        // IOException, which fails the whole sync.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // An HTTP error status makes getInputStream throw an IOException.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The whole body is held in memory and must be a JSON array, or a JSONException is
            // thrown.
            return new JSONArray(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Inserts each row, or updates the row with its _id, leaving the user's columns of an existing
     * row alone. Keys that are not columns of the table are skipped.
     */
    private static void upsert(SQLiteDatabase db, String[] table, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            // Every row must have an _id, or getString throws a JSONException and the sync fails.
            values.put("_id", row.getString("_id"));
            for (int c = 1; c < table.length; c++) {
                if (row.has(table[c])) {
                    // Values are stored as text: the number 3 becomes "3", true becomes "true" and
                    // null becomes "null".
                    values.put(table[c], row.getString(table[c]));
                }
            }
            // With CONFLICT_IGNORE, the insert returns -1 and leaves the row untouched when the
            // _id already exists. Only then is the row updated.
            if (db.insertWithOnConflict(table[0], null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                for (String column : USER_COLUMNS) {
                    // For example, a company the user marked is_favorite "true" keeps that value
                    // even if the server sends "false". A new row takes whatever the server sends.
                    values.remove(column);
                }
                // Columns the downloaded row omits keep their old values, and rows absent from the
                // download are left as they are.
                db.update(table[0], values, "_id = ?", new String[]{row.getString("_id")});
            }
        }
    }
}
