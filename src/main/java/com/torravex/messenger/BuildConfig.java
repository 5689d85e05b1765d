package com.torravex.messenger;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.torravex.messenger";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 21;
    public static final String VERSION_NAME = "1.2.1";
}
