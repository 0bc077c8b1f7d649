/*
 * Writes a boolean under a string key and returns a boolean result.
 */
package app.storage;

import org.jetbrains.annotations.NotNull;

public interface BooleanSink {

    boolean putBoolean(@NotNull String key, boolean value);
}
