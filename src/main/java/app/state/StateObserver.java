/*
 * Declares a callback that receives a non-null ValueHolder to observe.
 */
package app.state;

import org.jetbrains.annotations.NotNull;

public interface StateObserver<T> {

    void observe(@NotNull ValueHolder<T> state);
}
