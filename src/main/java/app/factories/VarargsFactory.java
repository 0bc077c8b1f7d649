package app.factories;

import b7.l_2;

/**
 * Factory abstraction that takes varargs as arguments.
 */
public interface VarargsFactory<T> {
    /**
     * Arguments arrive as one Object array; count and types are not checked here.
     */
    T create(@l_2 Object... args);
}
