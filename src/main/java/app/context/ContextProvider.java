package app.context;

import android.content.Context;

import b7.l_2;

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
    @l_2
    T getContext();
}
