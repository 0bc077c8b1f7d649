/*
 * Describes a question with its linked ids, its type and its list of Answer objects, which Gson
 * and Jackson both read and write under matching keys. Only id is non-null and has no default;
 * every other field is nullable, and answers starts as an empty list.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * id has no default, so Jackson needs a non-null "id" in the input to build the object through
 * this constructor.
 */
data class Question @JsonCreator constructor (
    @SerializedName("id")
    @JsonProperty("id") var id: UUID,

    // Gson and Jackson both read "isBonusQuestion"
    @SerializedName("isBonusQuestion")
    @JsonProperty("isBonusQuestion") var isBonusQuestion: Boolean? = null,

    @SerializedName("questionId")
    @JsonProperty("questionId") var questionId: UUID? = null,

    @SerializedName("challengeId")
    @JsonProperty("challengeId") var challengeId: UUID? = null,

    @SerializedName("questionType")
    @JsonProperty("questionType") var questionType: String? = null,

    @SerializedName("quizId")
    @JsonProperty("quizId") var quizId: UUID? = null,

    @SerializedName("userId")
    @JsonProperty("userId") var userId: UUID? = null,

    @SerializedName("storyId")
    @JsonProperty("storyId") var storyId: UUID? = null,

    @SerializedName("answers")
    @JsonProperty("answers") var answers: List<Answer>? = ArrayList<Answer>()
) {

    /**
     * Replaces the generated toString and lists every property in declaration order; answers
     * prints through each Answer's own data-class toString.
     */
    override fun toString(): String =
        "Answers(id=$id, isBonusQuestion=$isBonusQuestion, questionId=$questionId, challengeId=$challengeId, " +
            "questionType=$questionType, quizId=$quizId, userId=$userId, storyId=$storyId, answers=$answers)"
}
