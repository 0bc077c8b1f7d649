package app.di;

/**
 * Provides instances of a type.
 */
public interface Provider<T> {
    /**
     * Returns an instance of the given type.
     * @return - te instance of the type.
     */
    T get();
}
