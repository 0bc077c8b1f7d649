/*
 * Holds the playback state of one playlist: the current story, start, change and finish times, a
 * count of finished stories and per-story progress entries.
 */
package app.playlist

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.Date
import java.util.UUID

/**
 * Jackson and Gson both map each field to the same JSON key, and playlistId is the only field
 * without a default.
 */
data class PlaylistStatus @JsonCreator constructor(

    @SerializedName("playlistId")
    @JsonProperty("playlistId")
    var playlistId: UUID,

    @SerializedName("currentStoryId")
    @JsonProperty("currentStoryId")
    var currentStoryId: UUID? = null,

    @SerializedName("startedAt")
    @JsonProperty("startedAt")
    var startedAt: Date? = null,

    @SerializedName("modifiedAt")
    @JsonProperty("modifiedAt")
    var modifiedAt: Date? = null,

    @SerializedName("finishedAt")
    @JsonProperty("finishedAt")
    var finishedAt: Date? = null,

    @SerializedName("finishedStories")
    @JsonProperty("finishedStories")
    var finishedStories: Long? = null,

    @SerializedName("storiesInfo")
    @JsonProperty("storiesInfo")
    var storiesInfo: List<StoryInfo>? = arrayListOf()
)
