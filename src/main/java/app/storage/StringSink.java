/*
 * Writes a string under a string key; the key and the value are both marked not null.
 */
package app.storage;

import org.jetbrains.annotations.NotNull;

public interface StringSink {

    boolean putString(@NotNull String key, @NotNull String value);
}
