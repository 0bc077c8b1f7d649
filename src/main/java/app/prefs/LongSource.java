package app.prefs;

import b7.l_2;

/**
 * Long read by key, where the caller supplies defValue as the fallback.
 */
public interface LongSource {

    long getLong(@l_2 String key, long defValue);
}
