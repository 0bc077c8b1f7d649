/*
 * Wraps a quiz question type and its QuizPayload, bound by Jackson or built from a Gson tree whose
 * "payload" subtree fromTreeMap converts.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

data class QuizQuestions @JsonCreator constructor(
    @JsonProperty("type")
    @SerializedName("type")
    var type: String? = "",

    @JsonProperty("payload")
    @SerializedName("payload")
    var payload: QuizPayload? = null
) {
    /**
     * Builds the model from a Gson tree map.
     */
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any?>) : this(
        treeMap["type"].toString(),
        treeMap["payload"].let {
            // A missing or null payload fails this cast, so the tree form requires it, while a
            // missing type becomes the string "null" rather than the "" default.
            fromTreeMap(it as LinkedTreeMap<String, Any?>)
        }
    )

    override fun toString(): String {
        return "QuizQuestions(type=$type, payload=$payload)"
    }

    companion object {
        fun fromTreeMap(what: LinkedTreeMap<String, Any?>): QuizPayload = QuizPayload(what)
    }
}
