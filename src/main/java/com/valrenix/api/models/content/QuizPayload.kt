/*
 * Models one quiz question with its answers and maps it to and from JSON through both Gson and
 * Jackson annotations. A secondary constructor builds it from an untyped Gson `LinkedTreeMap`.
 * That constructor hands the raw "answers" list to `parseAnswers`, which wraps each entry in a
 * `QuizQuestionAnswer`. Every field is mutable and nullable, with empty or zero defaults except
 * `id`.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import java.util.UUID

/**
 * The JSON key for `showInPlaylistQuiz` differs between the libraries: Gson uses
 * "showInPlaylistQuiz" and Jackson uses "showInPlaylist".
 */
data class QuizPayload @JsonCreator constructor(
    @SerializedName("id")
    @JsonProperty("id")
    var id: UUID? = null,

    @SerializedName("audio")
    @JsonProperty("audio")
    var audio: String? = "",

    @SerializedName("explanation")
    @JsonProperty("explanation")
    var explanation: String? = "",

    @SerializedName("imageCopyright")
    @JsonProperty("imageCopyright")
    var imageCopyright: String? = "",

    @SerializedName("isBonus")
    @JsonProperty("isBonus")
    var isBonus: Boolean? = false,

    @SerializedName("order")
    @JsonProperty("order")
    var order: Long? = 0,

    @SerializedName("showInPlaylistQuiz")
    @JsonProperty("showInPlaylist")
    var showInPlaylistQuiz: Boolean? = false,

    @SerializedName("storyOrder")
    @JsonProperty("storyOrder")
    var storyOrder: Long? = 0,

    @SerializedName("text")
    @JsonProperty("text")
    var text: String? = "",

    @SerializedName("type")
    @JsonProperty("type")
    var type: String? = "",

    @SerializedName("image")
    @JsonProperty("image")
    var image: String? = "",

    @SerializedName("answers")
    @JsonProperty("answers")
    var answers: List<QuizQuestionAnswer>? = ArrayList()

) {
    companion object {
        /**
         * Converts each raw answer map into a `QuizQuestionAnswer`; an empty input list yields an
         * empty result.
         */
        fun parseAnswers (what: ArrayList<LinkedTreeMap<String, Any?>>): List<QuizQuestionAnswer> {
            val answers = arrayListOf<QuizQuestionAnswer>()

            // Answers keep their input order, so positions in the returned list match the source
            // array.
            for (i in what) {
                answers.add(QuizQuestionAnswer(i))
            }

            return answers
        }
    }

    // Builds a payload from a Gson-parsed map; audio keeps its default value.
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any?>): this(
        text = treeMap["text"].toString(),
        type = treeMap["type"].toString(),
        image = treeMap["image"].toString(),
        isBonus = treeMap["isBonus"] as Boolean,
        order = (treeMap["order"] as Double).toLong(),
        id = UUID.fromString(treeMap["id"].toString()),
        explanation = treeMap["explanation"].toString(),
        imageCopyright = treeMap["imageCopyright"].toString(),
        storyOrder = (treeMap["storyOrder"] as Double).toLong(),
        showInPlaylistQuiz = treeMap["showInPlaylistQuiz"] as Boolean,
        answers = QuizPayload.parseAnswers(treeMap["answers"] as ArrayList<LinkedTreeMap<String, Any?>>)
    )

    /**
     * Replaces the generated data-class `toString`, but labels its output "QuizQuestionsPayload",
     * so logs show that name rather than the class name.
     */
    override fun toString(): String {
        return "QuizQuestionsPayload(id=$id, audio=$audio, explanation=$explanation, imageCopyright=$imageCopyright, isBonus=$isBonus, order=$order, showInPlaylistQuiz=$showInPlaylistQuiz, storyOrder=$storyOrder, text=$text, type=$type, image=$image, answers=$answers)"
    }

}
