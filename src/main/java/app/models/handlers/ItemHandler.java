package app.models.handlers;

import org.jetbrains.annotations.NotNull;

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
    void handle(@NotNull QuizQuestionAnswer item);
}
