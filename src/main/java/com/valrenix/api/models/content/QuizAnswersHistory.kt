/*
 * Holds quiz answer histories keyed by UUID, bound through Jackson or Gson annotations or built by
 * hand from a Gson LinkedTreeMap tree. The secondary constructor passes the "history" subtree to
 * parseHistory, which wraps each entry through parseAnswer.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

data class QuizAnswersHistory(
    @JsonProperty("history")
    @SerializedName("history")
    var history: ConcurrentHashMap<UUID, AnswersHistory>? = ConcurrentHashMap(),
) {
    /**
     * Builds the model from a Gson tree map.
     */
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : this() {
        // When the key is absent, history keeps its empty default map rather than becoming null.
        treeMap["history"]?.let {
            this.history = parseHistory(it as LinkedTreeMap<String, Any>)
        }
    }

    override fun toString(): String {
        return "QuizAnswersHistory(history=$history)"
    }

    companion object {
        fun parseHistory(what: LinkedTreeMap<String, Any>): ConcurrentHashMap<UUID, AnswersHistory> {
            val history = ConcurrentHashMap<UUID, AnswersHistory>()

            // Each key must be a UUID string or UUID.fromString throws; a later key that parses to
            // an equal UUID replaces the earlier entry.
            what.forEach { child ->
                history[UUID.fromString(child.key)] = parseAnswer(child.value as LinkedTreeMap<String, Any>)
            }
            return history
        }

        fun parseAnswer(what: LinkedTreeMap<String, Any>): AnswersHistory {
            return AnswersHistory(
                what
            )
        }
    }
}
