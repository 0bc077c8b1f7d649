/*
 * Wraps one value of type T and returns it through getState.
 */
package app.state;

public interface ValueHolder<T> {

    T getState();
}
