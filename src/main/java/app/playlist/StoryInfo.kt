/*
 * Holds one story's playback progress within a playlist status as a float, a free-text state and
 * the story's id, all nullable and keyed alike for Jackson and Gson.
 */
package app.playlist

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class StoryInfo @JsonCreator constructor(

    @SerializedName("progress")
    @JsonProperty("progress")
    var progress: Float? = 0.0f,

    @SerializedName("progressState")
    @JsonProperty("progressState")
    var progressState: String? = "",

    @SerializedName("storyId")
    @JsonProperty("storyId")
    var storyId: UUID? = null
)
