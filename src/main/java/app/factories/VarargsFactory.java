package app.factories;

import org.jetbrains.annotations.NotNull;

/**
 * Factory abstraction that takes varargs as arguments.
 */
public interface VarargsFactory<T> {
    /**
     * Arguments arrive as one Object array; count and types are not checked here.
     */
    T create(@NotNull Object... args);
}
