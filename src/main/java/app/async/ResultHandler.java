/*
 * Callback with one method for a result and one for a non-null error.
 */
package app.async;

import org.jetbrains.annotations.NotNull;

public interface ResultHandler<T> {

    void onSuccess(T result);

    void onError(@NotNull Throwable error);
}
