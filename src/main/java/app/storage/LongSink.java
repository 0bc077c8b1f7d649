package app.storage;

import b7.l_2;

/**
 * Writes a long under key. What the returned boolean reports is up to the implementation.
 */
public interface LongSink {

    boolean putLong(@l_2 String key, long value);
}
