package app.models.handlers;

import b7.l_2;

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
    void notifyChange(@l_2 Pair<QuizQuestionAnswer, QuizQuestionAnswer> pair, boolean left, boolean right);
}
