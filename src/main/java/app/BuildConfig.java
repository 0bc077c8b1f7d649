package app;

/**
 * The build's constants, with the values of a release build.
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "production";

    public static final boolean LOGGING_ENABLED = false;

    public static final boolean TEST = false;

    private BuildConfig() {
    }
}
