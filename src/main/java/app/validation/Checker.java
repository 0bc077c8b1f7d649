package app.validation;

/**
 * acceptsAt takes an extra time value; accepts takes the packet alone.
 */
public interface Checker<T> {

    /**
     * @return - if the argument accepts the checker.
     */
    boolean accepts(T packet);

    /**
     * Checks if the given arguments accepted by the checker.
     *
     * @param time - the time value.
     * @return - if the argument accepted by the checker.
     */
    boolean acceptsAt(T packet, long time);
}
