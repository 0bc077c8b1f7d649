/*
 * Generic keyed lookup whose result is marked nullable even though a default is supplied.
 */
package app.prefs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ObjectSource<T> {

    @Nullable
    T getObject(@NotNull String key, T defValue);
}
