/*
 * Groups bucket data, quiz answers and quiz progress, with bucketData read and written under its
 * snake_case JSON name.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import app.quiz.model.QuizProgress
import app.quiz.QuestionAnswerDto
import java.util.concurrent.CopyOnWriteArrayList

data class LearnData @JsonCreator constructor(
    @JsonProperty("bucket_data")
    @SerializedName("bucket_data")
    var bucketData: BucketData? = null,

    @JsonProperty("quizAnswers")
    @SerializedName("quizAnswers")
    @Transient
    @JsonIgnore
    var quizAnswers: CopyOnWriteArrayList<QuestionAnswerDto>? = CopyOnWriteArrayList(),

    @JsonProperty("quizProgress")
    @SerializedName("quizProgress")
    var quizProgress: QuizProgress? = null,
)
