package app.builders;

/**
 * Builder pattern abstraction that builds instances.
 *
 * @param <T> type of the built instance
 * @see Converter
 */
public interface Builder<T> {

    /**
     * Creates instance
     *
     * @return the built instance
     */
    T build();
}
