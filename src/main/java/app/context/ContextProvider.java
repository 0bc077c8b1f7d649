package app.context;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

/**
 * Provides some generic context.
 *
 * @param <T> context subtype
 * @see ContextHandler
 * @see ContextConsumer
 */
public interface ContextProvider<T extends Context> {

    /**
     * @return - your context.
     */
    @NotNull
    T getContext();
}
