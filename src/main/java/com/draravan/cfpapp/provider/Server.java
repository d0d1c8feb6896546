/*
 * Names the provider's tables and builds each table's content URI under the app's provider
 * authority. Each TABLE string is both the SQLite table name and the path segment the provider
 * matches.
 */
package com.draravan.cfpapp.provider;

import android.net.Uri;

import com.draravan.cfpapp.BuildConfig;

/**
 * The content URIs of ServerContentProvider's tables, one nested class per table.
 */
public final class Server {

    public static final Uri BASE_URI = Uri.parse("content://" + BuildConfig.PROVIDER_AUTHORITY);

    /**
     * The private constructor means only the nested constants are used and no instance is ever
     * created.
     */
    private Server() {}

    public static final class Mobile_Apps {
        /**
         * Must equal the first entry of this table's row in ServerContentProvider.TABLES, because
         * the URI matcher, the SQLite table and the sync's file name all use that string.
         */
        public static final String TABLE = "mobile_apps";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
    }

    public static final class Fairs {
        public static final String TABLE = "fairs";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
    }

    public static final class Companies {
        public static final String TABLE = "companies";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
    }

    public static final class Events {
        public static final String TABLE = "events";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
    }

    public static final class Fields {
        public static final String TABLE = "fields";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
    }

    public static final class Filters {
        public static final String TABLE = "filters";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
    }

    public static final class Maps {
        public static final String TABLE = "maps";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
    }

    public static final class Announcements {
        public static final String TABLE = "announcements";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
    }

    public static final class Overrides {
        /**
         * Code in this package reaches this class as Server.Overrides, which keeps it apart from
         * the Overrides cache class.
         */
        public static final String TABLE = "overrides";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);
    }
}
