/*
 * Generic keyed write of a value of type T; only the key carries a not-null mark.
 */
package app.storage;

import org.jetbrains.annotations.NotNull;

public interface ValueSink<T> {

    boolean putObject(@NotNull String key, T value);
}
