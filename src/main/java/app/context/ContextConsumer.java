package app.context;

import android.content.Context;

import b7.l_2;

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
    void onContextReady(@l_2 T context);
}
