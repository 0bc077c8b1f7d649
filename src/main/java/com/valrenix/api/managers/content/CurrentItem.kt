/*
 * Holds a quiz and its story id, mapped to the same JSON keys for both Gson and Jackson.
 */
package com.valrenix.api.managers.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.valrenix.api.models.content.Quiz
import java.util.UUID

/**
 * Defaults of null let either property be absent from the JSON.
 */
data class CurrentItem @JsonCreator constructor(

    @SerializedName("playlistQuiz")
    @JsonProperty("playlistQuiz")
    var playlistQuiz: Quiz? = null,

    @SerializedName("storyId")
    @JsonProperty("storyId")
    var storyId: UUID? = null

) {

    override fun toString(): String {

        return "CurrentItem(playlistQuiz=$playlistQuiz, storyId=$storyId)"
    }
}
