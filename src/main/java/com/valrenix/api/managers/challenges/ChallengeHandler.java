/*
 * Contract for holding ChallengeCallback objects: add one, test whether one is held, and remove
 * one, each taking a non-null callback.
 */
package com.valrenix.api.managers.challenges;

import org.jetbrains.annotations.NotNull;

public interface ChallengeHandler
{
    void addChallenge(@NotNull ChallengeCallback callback);
    boolean containsChallenge(@NotNull ChallengeCallback callback);
    void removeChallenge(@NotNull ChallengeCallback callback);
}
