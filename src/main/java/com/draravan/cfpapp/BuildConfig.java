package com.draravan.cfpapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.draravan.smu_tx";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "smu_tx";
    public static final int VERSION_CODE = 82;
    public static final String VERSION_NAME = "4.4";

    public static final String S3_BUCKET = "DraraVan";
    public static final String S3_API_VERSION = "json_api/v7";
    public static final Boolean USE_S3 = true;
    public static final String PROVIDER_AUTHORITY = "com.draravan.smu_tx.provider";

    public static final String WEB_APP_PATH = "http://webapp2.fairapp.example/";

    public static final Boolean EMPLOYER_APP = false;
}
