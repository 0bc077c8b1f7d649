package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import java.util.concurrent.CopyOnWriteArraySet

data class AnswersHistory (
    @SerializedName("answers")
    @JsonProperty("answers") var answers: CopyOnWriteArraySet<String>? = CopyOnWriteArraySet<String>()
) {
    // Builds the history from a map parsed by Gson; "answers" must be a list
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : this() {

        // A missing or null "answers" key keeps the default empty set.
        treeMap["answers"]?.let {
            val set = CopyOnWriteArraySet<String>()
            // Duplicate entries collapse; the cast checks only ArrayList, not that each element is
            // a String.
            set.addAll(it as ArrayList<String>)
            answers = set
        }
    }
}
