/*
 * Holds fixed build settings: application id, release build type, production flavour, version code
 * 496 with version name 3.2.3, and flags for debugging, production and log recording.
 */
package app.resources8;

/**
 * Provides some constants for build config.
 */
public final class BuildInfo {
    public final static Boolean FALSE_BOXED = false;
    public final static Boolean TRUE_BOXED = true;
    public final static Boolean DEFAULT_FALSE = FALSE_BOXED;
    /**
     * The boxed constants chain, so DEFAULT_BOXED resolves through DEFAULT_FALSE to FALSE_BOXED
     * and holds false.
     */
    public final static Boolean DEFAULT_BOXED = DEFAULT_FALSE;
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.example.app";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "production";
    public final static int VERSION_CODE = 496;
    public final static String VERSION_NAME = "3.2.3";
    public final static boolean IS_PRODUCTION = true;
    public final static boolean RECORD_LOGS = false;
}
