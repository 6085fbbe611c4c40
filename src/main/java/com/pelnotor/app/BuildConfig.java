package com.pelnotor.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.pelnotor.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final String VERSION_NAME = "1.0.7";
    public static final int VERSION_CODE = 8;

    /** Remote app configuration endpoint. */
    public static final String CONFIG_URL = "https://app.example/app-config.json";

    /** Default start URL. */
    public static final String DEFAULT_START_URL = "https://app.example/?source=app";
}
