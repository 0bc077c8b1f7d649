/*
 * Holds one quiz's progress as nullable fields that Jackson or Gson can map from JSON, and Gson
 * also accepts "modfifiedAt" for modifiedAt. A second constructor builds the same object from a
 * Gson LinkedTreeMap, and isFinished derives completion from the stored counts and finish time.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import java.util.UUID

data class QuizStatus @JsonCreator constructor(

    @JsonProperty("progress")
    @SerializedName("progress")
    var progress: Float? = 0F,
    @JsonProperty("progressState")
    @SerializedName("progressState")
    var progressState: String? = null,
    @JsonProperty("quizId")
    @SerializedName("quizId")
    var quizId: UUID? = null,
    @JsonProperty("storyId")
    @SerializedName("storyId")
    var storyId: UUID? = null,
    @JsonProperty("isBonusQuestionsUnlocked")
    @SerializedName("isBonusQuestionsUnlocked")
    var bonusQuestionsUnlocked: Boolean? = null,
    @JsonProperty("modifiedAt")
    @SerializedName(value = "modifiedAt", alternate = ["modfifiedAt"])
    var modifiedAt: String? = null,
    @JsonProperty("finishedAt")
    @SerializedName("finishedAt")
    var finishedAt: String? = null,
    @JsonProperty("numberOfAnsweredQuestions")
    @SerializedName("numberOfAnsweredQuestions")
    var numberOfAnsweredQuestions: Int? = null,
    @JsonProperty("numberOfQuestions")
    @SerializedName("numberOfQuestions")
    var numberOfQuestions: Int? = null

) {
    /**
     * Gson reads untyped JSON numbers as Double, so the counts are cast to Double and truncated,
     * e.g. 4.0 becomes 4. A count that is missing or of another type throws. progress is not read
     * here and keeps its 0F default.
     */
    @Throws(ClassCastException::class)
    constructor(
        treeMap: LinkedTreeMap<String, Any>
    ) : this(
        progressState = treeMap["progressState"].toString(),
        quizId = UUID.fromString(treeMap["quizId"].toString()),
        modifiedAt = (treeMap["modifiedAt"] ?: treeMap["modfifiedAt"])?.toString(),
        numberOfAnsweredQuestions = (treeMap["numberOfAnsweredQuestions"] as Double).toInt(),
        numberOfQuestions = (treeMap["numberOfQuestions"] as Double).toInt()
    ) {
        // These keys are optional, so each field is set only when its key is present and otherwise
        // stays null.
        treeMap["isBonusQuestionsUnlocked"]?.let { this.bonusQuestionsUnlocked = it as Boolean }
        treeMap["storyId"]?.let { this.storyId = UUID.fromString(it.toString()) }
        treeMap["finishedAt"]?.let { this.finishedAt = it.toString() }
    }

    /**
     * Finished when the two counts are equal or finishedAt is set, e.g. 5 of 5 answered gives true
     * even when finishedAt is null.
     */
    fun isFinished(): Boolean {
        return (numberOfQuestions == numberOfAnsweredQuestions) || finishedAt != null
    }
}
