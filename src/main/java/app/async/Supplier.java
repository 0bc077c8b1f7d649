/*
 * Produces a T on demand with no arguments.
 */
package app.async;

public interface Supplier<T> {

    T supply();
}
