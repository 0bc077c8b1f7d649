/*
 * Holds challenge details keyed by UUID, the challenges for today and tomorrow, and per-UUID quiz
 * answers and quiz progress, all in concurrent collections, with names mapped for both Gson and
 * Jackson.
 */
package com.valrenix.api.models.content

import app.challenge.Challenge
import app.challenge.ChallengeDetails
import app.quiz.QuestionAnswerDto
import app.quiz.model.QuizProgress
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonIgnore
import com.google.gson.annotations.SerializedName
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every property is nullable even though each defaults to an empty concurrent collection, so
 * readers must handle null. The details map uses different keys under Gson ("challengesDetails")
 * and Jackson ("challenges"). Quiz answers are skipped by Jackson through JsonIgnore and by Gson,
 * which excludes transient fields by default.
 */
data class ChallengesData @Suppress("NullAnnotation", "kotlin:S6291") @JsonCreator constructor(
    @SerializedName("challengesDetails")
    @JsonProperty("challenges")
    var challengeDetailsMap: ConcurrentHashMap<UUID, ChallengeDetails>? = ConcurrentHashMap(),

    @SerializedName("challengesToday")
    @JsonProperty("challengesToday")
    var todayChallenges: CopyOnWriteArrayList<Challenge>? = CopyOnWriteArrayList(),

    @SerializedName("challengesTomorrow")
    @JsonProperty("challengesTomorrow")
    var tomorrowChallenges: CopyOnWriteArrayList<Challenge>? = CopyOnWriteArrayList(),

    @SerializedName("quizAnswers")
    @JsonProperty("quizAnswers")
    @JsonIgnore
    @Transient
    var quizAnswersMap: ConcurrentHashMap<UUID, CopyOnWriteArrayList<QuestionAnswerDto>>? = ConcurrentHashMap(),


    @SerializedName("quizProgresses")
    @JsonProperty("quizProgresses")
    var quizProgressesMap: ConcurrentHashMap<UUID, QuizProgress>? = ConcurrentHashMap(),
)
