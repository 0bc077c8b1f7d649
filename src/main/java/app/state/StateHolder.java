package app.state;

import b7.NotNull;

/**
 * The returned holder is non-null; the value inside it carries no such annotation.
 */
public interface StateHolder<T> {

    @NotNull
    ValueHolder<T> getState();
}
