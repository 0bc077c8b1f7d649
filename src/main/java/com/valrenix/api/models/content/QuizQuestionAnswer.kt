/*
 * Describes one quiz answer option, filled by Jackson through the annotated constructor or from a
 * Gson tree by the secondary constructor, and converted to an AnswerDto by toAnswerRequest.
 */
package com.valrenix.api.models.content

import app.quiz.AnswerDto
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import java.util.Locale
import java.util.UUID

/**
 * In the tree constructor, a missing text, longText, mediaUrl or mediaType key becomes the string
 * "null" through toString, a missing or non-Boolean isCorrect throws, and a missing id fails in
 * UUID.fromString.
 */
data class QuizQuestionAnswer @JsonCreator constructor(
    @JsonProperty("id")
    @SerializedName("id")
    var id: UUID? = null,

    @JsonProperty("isCorrect")
    @SerializedName("isCorrect")
    var isCorrect: Boolean? = null,

    @JsonProperty("longText")
    @SerializedName("longText")
    var longText: String? = null,

    @JsonProperty("mediaType")
    @SerializedName("mediaType")
    var mediaType: String? = null,

    @JsonProperty("mediaUrl")
    @SerializedName("mediaUrl")
    var mediaUrl: String? = null,

    @JsonProperty("text")
    @SerializedName("text")
    var text: String? = null,

    @JsonProperty("order")
    @SerializedName("order")
    var order: Long? = null
) {
    /**
     * Builds the model from a Gson tree map.
     */
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any?>) : this(
        text = treeMap["text"].toString(),
        longText = treeMap["longText"].toString(),
        mediaUrl = treeMap["mediaUrl"].toString(),
        mediaType = treeMap["mediaType"].toString(),
        isCorrect = treeMap["isCorrect"] as Boolean,
        id = UUID.fromString(treeMap["id"].toString()),
    ) {
        // Gson stores JSON numbers as Double, so order is cast and truncated, e.g. 3.0 gives 3 and
        // 2.7 gives 2; without the key, order stays null.
        treeMap["order"]?.let {
            this.order = (it as Double).toLong()
        }
    }

    /**
     * A null mediaType is passed on as an empty string.
     */
    fun getMediaTypeEnum(): MediaType? = MediaType.findByValue(mediaType ?: "")

    /**
     * The id is uppercased with Locale.ROOT so the text does not depend on the default locale; a
     * null id yields "NULL".
     */
    fun toAnswerRequest(answerOrder: Int? = null, pairId: String? = null, value: String? = null) =
        AnswerDto(pairId, id.toString().uppercase(Locale.ROOT), answerOrder, value)

    override fun toString(): String {
        return "QuizQuestionAnswer(id=$id, isCorrect=$isCorrect, longText=$longText, mediaType=$mediaType, mediaUrl=$mediaUrl, text=$text, questionOrder=$order)"
    }
}
