// Stand-in for the Singular SDK (not served): only the members the app calls; events go to the device log, nothing is sent.
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

public class Singular {

    private static final String TAG = "Singular";

    private static SingularConfig config;
    private static String customUserId;

    private Singular() {
    }

    public static boolean init(Context context, SingularConfig singularConfig) {
        if (context == null || singularConfig == null) {
            return false;
        }
        config = singularConfig;
        return true;
    }

    public static boolean event(String name) {
        return log(name, null);
    }

    /** The extra is a JSON string, as in the SDK. */
    public static boolean event(String name, String extra) {
        return log(name, extra);
    }

    /** Arguments are key/value pairs. */
    public static boolean event(String name, Object... args) {
        if (args.length % 2 != 0) {
            Log.e(TAG, "Extra arguments must be in even numbers.");
            return false;
        }
        StringBuilder extra = new StringBuilder();
        for (int i = 0; i < args.length; i += 2) {
            extra.append(extra.length() == 0 ? "" : ", ").append(args[i]).append('=').append(args[i + 1]);
        }
        return log(name, extra.toString());
    }

    public static void setCustomUserId(String id) {
        if (config != null) {
            customUserId = id;
        }
    }

    public static void unsetCustomUserId() {
        if (config != null) {
            customUserId = null;
        }
    }

    private static boolean log(String name, String extra) {
        if (config == null) {
            Log.e(TAG, "Singular not initialized. You must call Singular.init()");
            return false;
        }
        if (name == null || name.isEmpty()) {
            Log.e(TAG, "Event name can not be null or empty");
            return false;
        }
        Log.d(TAG, "event '" + name + "'" + (extra == null ? "" : " {" + extra + "}") + (customUserId == null ? "" : " user=" + customUserId));
        return true;
    }
}
