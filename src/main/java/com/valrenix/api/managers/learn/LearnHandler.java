/*
 * Contract for holding LearnCallback objects, with add, membership test and remove operations that
 * each take a non-null callback.
 */
package com.valrenix.api.managers.learn;

import org.jetbrains.annotations.NotNull;

public interface LearnHandler
{
    void addLesson(@NotNull LearnCallback callback);
    boolean containsLesson(@NotNull LearnCallback callback);
    void removeLesson(@NotNull LearnCallback callback);
}
