/*
 * Loads a value and reports it through a ResultHandler.
 */
package app.async;

import org.jetbrains.annotations.NotNull;

public interface Loader<T> {

    void load(@NotNull ResultHandler<T> handler);
}
