package app.models.handlers;

import org.jetbrains.annotations.NotNull;

import com.valrenix.api.models.content.QuizQuestionAnswer;

import kotlin.Pair;

/**
 * Receives a pair of quiz answers with one flag per element, left then right.
 */
public interface PairListener {

    /**
     * Notifies listener about a pair and two flags.
     *
     * @param pair  - the pair.
     * @param left  - flag for the left element.
     * @param right - flag for the right element.
     */
    void notifyChange(@NotNull Pair<QuizQuestionAnswer, QuizQuestionAnswer> pair, boolean left, boolean right);
}
