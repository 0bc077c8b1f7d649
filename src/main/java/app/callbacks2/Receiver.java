package app.callbacks2;

/**
 * Callback that receives a value.
 *
 * @see Matcher
 */
public interface Receiver<T> {

    /**
     * Receives the given value.
     */
    void receive(T object);
}
