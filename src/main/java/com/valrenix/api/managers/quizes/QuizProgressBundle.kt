/*
 * Pairs a quiz's UUID with its possibly null QuizProgress, and Gson and Jackson annotations map
 * both fields to the same JSON keys.
 */
package com.valrenix.api.managers.quizes

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import app.quiz.model.QuizProgress
import java.util.UUID

data class QuizProgressBundle @JsonCreator constructor(

    @field:SerializedName("quizId")
    @JsonProperty("quizId")
    val quizId: UUID,

    @field:SerializedName("progress")
    @JsonProperty("progress")
    val progress: QuizProgress?
)
