/*
 * Single-method lookup of a long by string key, given a caller default.
 */
package app.prefs;

import org.jetbrains.annotations.NotNull;

public interface LongSource {

    long getLong(@NotNull String key, long defValue);
}
