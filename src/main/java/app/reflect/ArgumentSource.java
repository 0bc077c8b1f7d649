package app.reflect;

import app.provider.ClassProvider;

import b7.m_2;

import java.lang.reflect.Type;

/**
 * Positional access to arguments and their parameter types, sized by getCount(), plus class access
 * inherited from ClassProvider.
 */
public interface ArgumentSource<T> extends ClassProvider<T> {

    int getCount();

    boolean isOpen();

    boolean isClosed();

    @m_2
    Type getParameterType(int position);

    @m_2
    Object getArgument(int position);

    boolean matchesArgument(
            int position,
            @m_2 Object argument
    );
}
