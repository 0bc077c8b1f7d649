package app.context;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

/**
 * Consumes some generic context.
 *
 * @param <T> context subtype
 * @see ContextHandler
 * @see ContextProvider
 */
public interface ContextConsumer<T extends Context> {

    /**
     * Receives a context.
     *
     * @param context - your context.
     */
    void onContextReady(@NotNull T context);
}
