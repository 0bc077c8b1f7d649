package app.storage;

import b7.l_2;

/**
 * Writes a string under key. What the returned boolean reports is up to the implementation.
 */
public interface StringSink {

    boolean putString(@l_2 String key, @l_2 String value);
}
