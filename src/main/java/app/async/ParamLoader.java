/*
 * Like Loader, but takes a parameter P before reporting.
 */
package app.async;

import org.jetbrains.annotations.NotNull;

public interface ParamLoader<T, P> {

    void load(P ps, @NotNull ResultHandler<T> handler);
}
