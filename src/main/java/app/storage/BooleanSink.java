package app.storage;

import b7.l_2;

/**
 * Writes a boolean under key. What the returned boolean reports is up to the implementation.
 */
public interface BooleanSink {

    boolean putBoolean(@l_2 String key, boolean value);
}
