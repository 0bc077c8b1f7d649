/*
 * Holds fixed build settings for this module: debugging off, a release build type, a package name
 * and a version string.
 */
package app.transport;

/**
 * Provides some constants for build config.
 */
public final class TransportConfig {
    public final static boolean DEBUG = false;
    public final static String PACKAGE_NAME = "com.google.android.datatransport.backend.cct";
    public final static String BUILD_TYPE = "release";
    public final static String VERSION = "3.3.0";
}
