/*
 * Extends ClassProvider with positional access: a count, a parameter type and an argument value
 * for each position, a per-position match test, and open and closed flags.
 */
package app.reflect;

import app.provider.ClassProvider;

import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Type;

public interface ArgumentSource<T> extends ClassProvider<T> {

    int getCount();

    boolean isOpen();

    boolean isClosed();

    @Nullable
    Type getParameterType(int position);

    @Nullable
    Object getArgument(int position);

    boolean matchesArgument(
            int position,
            @Nullable Object argument
    );
}
