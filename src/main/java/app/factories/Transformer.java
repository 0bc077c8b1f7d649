/*
 * Converts one value of type R into a result of type T.
 */
package app.factories;

public interface Transformer<R, T> {
    T transform(R rootTransformable);
}
