package app.prefs;

import b7.l_2;

/**
 * Boolean read by key, where the caller supplies defValue as the fallback.
 */
public interface BooleanSource {

    boolean getBoolean(@l_2 String key, boolean defValue);
}
