/*
 * JSON request body for story progress, mapped under the same field names by both Gson and
 * Jackson.
 */
package com.valrenix.api.services.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Every field is nullable. The defaults give no playlist, not finished and progress 0.
 */
data class StoryProgressRequest @JsonCreator constructor(

    @SerializedName("playlistId")
    @JsonProperty("playlistId")
    val playlistId: UUID? = null,

    @SerializedName("isFinished")
    @JsonProperty("isFinished")
    val isFinished: Boolean? = false,

    @SerializedName("progress")
    @JsonProperty("progress")
    val progress: Float? = 0.0f
)
