/*
 * Single-method lookup of a boolean by string key, given a caller default.
 */
package app.prefs;

import org.jetbrains.annotations.NotNull;

public interface BooleanSource {

    boolean getBoolean(@NotNull String key, boolean defValue);
}
