package com.sollemex.fieldwatch;

/**
 * Compile-time build metadata.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.sollemex.fieldwatch";
    public static final String VERSION_NAME = "1.0.0-rc4";
    public static final int VERSION_CODE = 14;
}
