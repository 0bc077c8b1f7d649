/*
 * Carries a challenge identifier with its optional quiz progress, annotated so Gson and Jackson
 * both map the same "challengeId" and "progress" JSON keys.
 */
package com.valrenix.api.managers.challenges

import app.quiz.model.QuizProgress
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class ChallengesQuizProgressBundle @JsonCreator constructor(
    @SerializedName("challengeId") @JsonProperty("challengeId") val challengeId: UUID,
    @SerializedName("progress") @JsonProperty("progress") val progress: QuizProgress?
)
