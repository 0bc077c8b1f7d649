/*
 * Exposes a non-null ValueHolder through which the current state value is read.
 */
package app.state;

import org.jetbrains.annotations.NotNull;

public interface StateHolder<T> {

    @NotNull
    ValueHolder<T> getState();
}
