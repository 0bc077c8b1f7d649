package app.callbacks2;

/**
 * Simple callback that accepts a value.
 */
public interface Sink<T> {
    /**
     * Called once per delivered value; this interface places no rule on null values.
     */
    void accept(T object);
}
