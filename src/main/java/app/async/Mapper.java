/*
 * Converts one input of type P into a T.
 */
package app.async;

public interface Mapper<T, P> {

    T map(P ps);
}
