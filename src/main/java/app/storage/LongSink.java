/*
 * Writes a long under a string key and returns a boolean result.
 */
package app.storage;

import org.jetbrains.annotations.NotNull;

public interface LongSink {

    boolean putLong(@NotNull String key, long value);
}
