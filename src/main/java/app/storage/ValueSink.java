package app.storage;

import b7.l_2;

/**
 * Writes a value under key. What the returned boolean reports is left to each implementation.
 */
public interface ValueSink<T> {

    boolean putObject(@l_2 String key, T value);
}
