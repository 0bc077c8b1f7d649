package io.github.pritatia.kjwt;

/**
 * Marker interface.
 */
public interface s_2 {
}
