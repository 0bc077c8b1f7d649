/*
 * Each public method turns the caller's tag into a prefixed tag of at most 23 characters through
 * prefixTag and buildTag, then checks Log.isLoggable at its level. The format variants run
 * String.format with their arguments only when that check passes. The class keeps no state and
 * cannot be instantiated.
 */
package app.log;

import android.util.Log;

/**
 * Logging helpers for TRuntime tags. Messages are only formatted when the
 * corresponding log level is loggable for the tag.
 */
public final class TraceLog {

    private static final String TAG_PREFIX = "TRuntime.";
    /**
     * Android's Log.isLoggable throws IllegalArgumentException for tags longer than 23 characters
     * on older releases, so tags are cut to this length.
     */
    private static final int MAX_TAG_LENGTH = 23;

    private TraceLog() {
    }

    /**
     * With the 9-character prefix, at most 14 characters of the caller's tag survive. Example:
     * "TRuntime." + "NetworkScheduler" is 25 characters and becomes "TRuntime.NetworkSchedul". A
     * null tag is concatenated as "null".
     */
    private static String buildTag(String currentTag, String nextTag) {
        String buildTag = currentTag + nextTag;
        if (buildTag.length() > MAX_TAG_LENGTH) {
            buildTag = buildTag.substring(0, MAX_TAG_LENGTH);
        }
        return buildTag;
    }

    public static void debug(String tag, String message) {
        String buildTag = prefixTag(tag);
        if (Log.isLoggable(buildTag, Log.DEBUG)) {

        }
    }

    public static void debugFormat(String tag, String message, Object object) {
        String buildTag = prefixTag(tag);
        if (Log.isLoggable(buildTag, Log.DEBUG)) {
            // A format string that does not match its arguments throws here, but only when the
            // level is loggable.
            String.format(message, object);
        }
    }

    public static void debugFormatPair(String tag, String message, Object object, Object object2) {
        String buildTag = prefixTag(tag);
        if (Log.isLoggable(buildTag, Log.DEBUG)) {
            String.format(message, object, object2);
        }
    }

    public static void debugFormatVarargs(String tag, String message, Object... objects) {
        String buildTag = prefixTag(tag);
        if (Log.isLoggable(buildTag, Log.DEBUG)) {
            String.format(message, objects);
        }
    }

    public static void error(String tag, String message, Throwable e) {
        String builtTag = prefixTag(tag);
        if (Log.isLoggable(builtTag, Log.ERROR)) {

        }
    }

    /**
     * This truncates through buildTag, so the prefixed tag is never over 23 characters.
     */
    private static String prefixTag(String tag) {
        String prefixTag = buildTag(TAG_PREFIX, tag);
        return prefixTag;
    }

    public static void infoFormat(String tag, String message, Object object) {
        String buildTag = prefixTag(tag);
        if (Log.isLoggable(buildTag, Log.INFO)) {
            String.format(message, object);
        }
    }

    public static void warnFormat(String tag, String message, Object object) {
        String buildTag = prefixTag(tag);
        if (Log.isLoggable(buildTag, Log.WARN)) {
            String.format(message, object);
        }
    }
}
