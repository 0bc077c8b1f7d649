/*
 * Contract for two separate registrations, one of QuizListener objects and one of
 * QuizResultCallback objects. Each kind has its own register, membership test and unregister
 * method, so a caller must use the method matching the kind it registered.
 */
package com.valrenix.api.managers.quizes;

import org.jetbrains.annotations.NotNull;

public interface QuizRegistry
{
    void registerQuizListener(@NotNull QuizListener listener);
    void registerQuizCallback(@NotNull QuizResultCallback callback);

    boolean hasQuizListener(@NotNull QuizListener listener);
    void unregisterQuizListener(@NotNull QuizListener listener);

    boolean hasQuizCallback(@NotNull QuizResultCallback callback);
    void unregisterQuizCallback(@NotNull QuizResultCallback callback);
}
