/*
 * Holds fixed build settings for this module: debugging off, a release build type, a package name
 * and a version string.
 */
package app.check;

/**
 * Provides some constants for build config.
 */
public final class InteropInfo {
    public final static boolean DEBUG = false;
    public final static String PACKAGE_NAME = "com.google.firebase.appcheck.interop";
    public final static String BUILD_TYPE = "release";
    public final static String VERSION = "17.0.0";
}
