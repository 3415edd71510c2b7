package com.ixrovia.app;

public final class BuildConfig {
    public static final boolean DEBUG = false; public static final String BUILD_TYPE = "release"; public static final String APPLICATION_ID = "com.ixrovia.app";
    public static final String VERSION_NAME = "2.4.0";
    public static final int VERSION_CODE = 8;
    public static final String ADMOB_BANNER_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final String ADMOB_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/1111111111";
    public static final boolean ADMOB_CONFIGURED = true;
}
