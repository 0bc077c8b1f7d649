/*
 * Holds per-UUID maps of quiz and story-quiz progress, plus answer maps that are JVM-transient and
 * JSON-ignored, so neither Gson nor Jackson writes them. Through ArgumentSource it exposes only
 * the two progress maps as positional arguments: position 0 is quizProgresses and position 1 is
 * storyQuizProgresses. getParameterType supplies their generic types, matchesArgument loads a
 * value into a fresh map, and getArgument reads it back.
 */
package com.valrenix.api.models.content

import app.quiz.QuestionAnswerDto
import app.quiz.model.QuizProgress
import app.reflect.ArgumentSource
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.dalrovia.commons.logging.Console
import java.lang.reflect.Type
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

data class QuizzesData @JsonCreator constructor(

    @Transient
    @JsonIgnore
    @SerializedName("storyQuizAnswers")
    @JsonProperty("storyQuizAnswers")
    var storyQuizAnswers: ConcurrentHashMap<UUID, CopyOnWriteArrayList<QuestionAnswerDto>>? =
        ConcurrentHashMap(),

    @Transient
    @JsonIgnore
    @SerializedName("quizAnswers")
    @JsonProperty("quizAnswers")
    var quizAnswers: ConcurrentHashMap<UUID, CopyOnWriteArrayList<QuestionAnswerDto>>? =
        ConcurrentHashMap(),

    @SerializedName("quizProgresses")
    @JsonProperty("quizProgresses")
    var quizProgresses: ConcurrentHashMap<UUID, QuizProgress>? = ConcurrentHashMap(),

    @SerializedName("storyQuizProgresses")
    @JsonProperty("storyQuizProgresses")
    var storyQuizProgresses: ConcurrentHashMap<UUID, QuizProgress>? = ConcurrentHashMap()

) : ArgumentSource<QuizzesData> {

    /**
     * A TypeToken subclass keeps the UUID and QuizProgress type arguments that a plain Class would
     * lose, and positions other than 0 and 1 return null.
     */
    override fun getParameterType(position: Int): Type? = when (position) {
        0 -> QuizProgressesType().type
        1 -> StoryQuizProgressesType().type
        else -> null
    }

    /**
     * Two positions, matching the 0 and 1 branches of the other positional methods.
     */
    override fun getCount(): Int = 2

    override fun getType(): Class<QuizzesData> = QuizzesData::class.java

    override fun isOpen(): Boolean = true

    override fun isClosed(): Boolean = true

    // Position 0 stores quiz progresses, position 1 story quiz progresses.
    // The target map is replaced before copying, so it stays empty if the copy fails.
    override fun matchesArgument(position: Int, argument: Any?): Boolean {

        // A null argument counts as a match and leaves the current map untouched.
        if (argument == null) return true

        return when (position) {
            0 -> {
                try {
                    // Generics are erased, so the cast fails only when the argument is not a
                    // ConcurrentHashMap; that failure is logged and false is returned.
                    ConcurrentHashMap<UUID, QuizProgress>().also { quizProgresses = it }
                        .putAll(argument as ConcurrentHashMap<UUID, QuizProgress>)
                    true
                } catch (e: Exception) {
                    Console.error(e)
                    false
                }
            }
            1 -> {
                try {
                    ConcurrentHashMap<UUID, QuizProgress>().also { storyQuizProgresses = it }
                        .putAll(argument as ConcurrentHashMap<UUID, QuizProgress>)
                    true
                } catch (e: Exception) {
                    Console.error(e)
                    false
                }
            }
            else -> false
        }
    }

    /**
     * Returns the field itself, so changes made through the result affect this object.
     */
    override fun getArgument(position: Int): Any? = when (position) {
        0 -> quizProgresses
        1 -> storyQuizProgresses
        else -> null
    }

    private class QuizProgressesType : TypeToken<ConcurrentHashMap<UUID, QuizProgress>>()

    private class StoryQuizProgressesType : TypeToken<ConcurrentHashMap<UUID, QuizProgress>>()
}
