/*
 * Carries one nullable QuizProgress to observers, serialized as "progress" for both Gson and
 * Jackson.
 */
package com.valrenix.api.managers.learn

import app.quiz.model.QuizProgress
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class LearnQuizProgressBundle @JsonCreator constructor(

    @SerializedName("progress")
    @JsonProperty("progress")
    val progress: QuizProgress?,

    )
