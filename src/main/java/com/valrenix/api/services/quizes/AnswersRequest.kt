/*
 * Carries submitted answers as a request body whose JSON key is answeredQuestions for both Jackson
 * and Gson; the list defaults to empty and may be null.
 */
package com.valrenix.api.services.quizes

import app.quiz.QuestionAnswerDto
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class AnswersRequest @JsonCreator constructor(

    @JsonProperty("answeredQuestions")
    @SerializedName("answeredQuestions")
    val answers: List<QuestionAnswerDto>? = listOf()
) {

    override fun toString(): String = "AnsweredQuestionsRequest(answeredQuestions=$answers)"
}
