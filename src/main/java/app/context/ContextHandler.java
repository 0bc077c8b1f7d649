package app.context;

import android.content.Context;

/**
 * Context provider and consumer at the same.
 *
 * @param <T> context subtype
 * @see ContextConsumer
 * @see ContextProvider
 */
public interface ContextHandler<T extends Context> extends ContextProvider<T>, ContextConsumer<T> {

}
