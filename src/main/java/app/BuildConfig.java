package app;

/**
 * The build's constants, with the values of a release build.
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final boolean LOGGING_ENABLED = false;

    public static final boolean TEST = false;

    private BuildConfig() {
    }
}
