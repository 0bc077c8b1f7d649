/*
 * Returns a T computed from a P; same shape as Mapper.
 */
package app.async;

public interface ParamGetter<T, P> {

    T get(P ps);
}
