package app.prefs;

import b7.l_2;

/**
 * String read by key, where the caller supplies defValue as the fallback.
 */
public interface StringSource {

    @l_2
    String getString(@l_2 String key, @l_2 String defValue);
}
