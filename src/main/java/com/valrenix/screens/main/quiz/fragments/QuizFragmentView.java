/*
 * View contract a quiz screen implements. It toggles a loading state, supplies the current
 * question (possibly null), reports whether another question follows, and receives each submitted
 * answer with its quiz type and correctness.
 */
package com.valrenix.screens.main.quiz.fragments;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.valrenix.api.models.content.QuizQuestions;

import app.quiz2.QuizType;
import app.quiz.QuestionAnswerDto;

public interface QuizFragmentView {
    void showLoading();
    void hideLoading();
    @Nullable
    QuizQuestions getCurrentQuestion();
    boolean hasNextQuestion();
    void onAnswerSubmitted(@NotNull QuizType type, boolean isCorrect, @NotNull QuestionAnswerDto answer);
}
