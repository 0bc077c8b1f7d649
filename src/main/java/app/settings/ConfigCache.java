/*
 * Static facade that forwards each lookup and each write to the DataManager singleton; get and
 * getOrDefault take their result type from the call site.
 */
package app.settings;

import com.dalrovia.commons.management.DataManager;

public class ConfigCache {

    public static boolean containsKey(String key) {

        return DataManager.INSTANCE.contains(key);
    }

    public static boolean isSet(String key) {

        return DataManager.INSTANCE.isSet(key);
    }

    public static boolean isEnabled() {

        return DataManager.INSTANCE.isEnabled();
    }

    public static <T> T get(String key) {

        return DataManager.INSTANCE.get(key);
    }

    /**
     * A missing key and a key stored as null both yield defaultValue, since only null is checked.
     */
    public static <T> T getOrDefault(String key, T defaultValue) {

        T ret = DataManager.INSTANCE.get(key);

        if (ret == null) {

            return defaultValue;
        }

        return ret;
    }

    public static <T> boolean put(String key, T value) {

        return DataManager.INSTANCE.put(key, value);
    }
}
