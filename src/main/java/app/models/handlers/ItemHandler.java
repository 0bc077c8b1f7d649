package app.models.handlers;

import b7.l_2;

import com.valrenix.api.models.content.QuizQuestionAnswer;

/**
 * Single-method callback applied to one quiz answer item per call.
 */
public interface ItemHandler {

    /**
     * Performs some task on item.
     *
     * @param item - the item.
     */
    void handle(@l_2 QuizQuestionAnswer item);
}
