package app.state;

import b7.NotNull;

public interface StateObserver<T> {

    /**
     * The state argument must not be null, per its NotNull annotation.
     */
    void observe(@NotNull ValueHolder<T> state);
}
