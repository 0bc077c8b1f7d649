/*
 * Generic state contract in which implementers apply data of type T and report whether they are
 * busy. Readiness defaults to true, and StateHelper derives idleness as the negation of isBusy.
 */
package com.valrenix.core.transmission;

import org.jetbrains.annotations.NotNull;

public interface TransmissionState<T>
{
    default boolean isReady() {

        return true;
    }

    boolean apply(T data);

    boolean isBusy();

    final class StateHelper
    {
        public static <T> boolean isIdle(@NotNull TransmissionState<T> state)
        {
            return !state.isBusy();
        }
    }
}
