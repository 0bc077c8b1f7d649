/*
 * Answers completion, unlock, pending and availability questions about quizzes identified by UUID.
 * Most questions come in two forms: a boolean method that answers at once, and a check method that
 * passes a Boolean to a ResultHandler. List forms cover the all-of and any-of cases.
 */
package com.valrenix.api.managers.quizes;

import org.jetbrains.annotations.NotNull;

import app.async.ResultHandler;

import java.util.List;
import java.util.UUID;

public interface QuizRepository
{
    boolean areAllCompleted(@NotNull List<UUID> quizIds);
    boolean isCompleted(@NotNull UUID quizId);
    void checkCompleted(@NotNull UUID quizId, @NotNull ResultHandler<Boolean> handler);
    boolean containsAll(@NotNull List<UUID> left, @NotNull List<UUID> right);
    boolean isUnlocked(@NotNull UUID quizId);
    /**
     * Takes a second list of completed quiz ids alongside the ids to test, unlike the other check
     * methods.
     */
    void checkAllUnlocked(@NotNull List<UUID> quizIds, @NotNull List<UUID> completed, @NotNull ResultHandler<Boolean> handler);

    /**
     * Declares the checked InstantiationException, so every caller must catch or declare it.
     */
    boolean isQuizAvailable(@NotNull UUID quizId) throws InstantiationException;
    void checkAllCompleted(@NotNull List<UUID> quizIds, @NotNull ResultHandler<Boolean> handler);
    boolean isPending(@NotNull UUID quizId);
    void checkAnyCompleted(@NotNull List<UUID> quizIds, @NotNull ResultHandler<Boolean> handler);
    void checkUnlocked(@NotNull UUID quizId, @NotNull ResultHandler<Boolean> handler);
    void checkPending(@NotNull UUID quizId, @NotNull ResultHandler<Boolean> handler);

    boolean anyUnlocked(@NotNull List<UUID> quizzes);
}
