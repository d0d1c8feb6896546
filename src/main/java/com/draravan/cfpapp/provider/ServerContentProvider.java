package com.draravan.cfpapp.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.draravan.cfpapp.BuildConfig;

/**
 * Holds the data server's tables in SQLite: one table per JSON file, rows keyed by _id.
 * <table> addresses the whole table and <table>/# one row; every change notifies its URI.
 */
public class ServerContentProvider extends ContentProvider {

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

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            sUriMatcher.addURI(BuildConfig.PROVIDER_AUTHORITY, TABLES[i][0], 2 * i);
            sUriMatcher.addURI(BuildConfig.PROVIDER_AUTHORITY, TABLES[i][0] + "/#", 2 * i + 1);
        }
    }

    private static DatabaseHelper sDatabaseHelper;

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String[] table : TABLES) {
                StringBuilder sql = new StringBuilder("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY");
                for (int c = 1; c < table.length; c++) {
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
                db.execSQL("DROP TABLE IF EXISTS " + table[0]);
            }
            onCreate(db);
        }
    }

    static synchronized SQLiteDatabase getDatabase(Context context) {
        if (sDatabaseHelper == null) {
            sDatabaseHelper = new DatabaseHelper(context.getApplicationContext());
        }
        return sDatabaseHelper.getWritableDatabase();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The table that the URI names; throws for a URI this provider does not serve. */
    private static String getTable(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match / 2][0];
    }

    /** The selection, narrowed to the row when the URI names one. */
    private static String getSelection(Uri uri, String selection) {
        if (sUriMatcher.match(uri) % 2 == 0) {
            return selection;
        }
        String idSelection = "_id = " + ContentUris.parseId(uri);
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
        Cursor cursor = builder.query(getDatabase(getContext()), projection, getSelection(uri, selection),
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String kind = sUriMatcher.match(uri) % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/";
        return kind + "vnd." + BuildConfig.PROVIDER_AUTHORITY + "." + getTable(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = getDatabase(getContext()).insertOrThrow(getTable(uri), null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(Uri.withAppendedPath(Server.BASE_URI, getTable(uri)), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = getDatabase(getContext()).update(getTable(uri), values, getSelection(uri, selection),
                selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = getDatabase(getContext()).delete(getTable(uri), getSelection(uri, selection),
                selectionArgs);
        notifyChange(uri);
        return count;
    }

    /**
     * Starts a data sync from the data server on a background thread and returns true, or returns
     * false and starts nothing while a sync runs. onFinished (may be null) runs on the main thread
     * when the sync ends.
     */
    public static boolean getData(boolean partialUpdate, Runnable onFinished) {
        // Written under the data issue.
        return false;
    }
}
