package app.callbacks2;

/**
 * Tests values; also a {@link Sink} and a {@link Receiver} of the same type.
 */
public interface Matcher<T> extends Sink<T>, Receiver<T> {

    /**
     * Tests the given value.
     *
     * @return - if the value matches.
     */
    boolean matches(T object);
}
