/*
 * Carries the progress of one story, keyed by storyId, under the same Gson and Jackson keys, and
 * can also be built from a Gson tree map. The raw progressState text is turned into a
 * StoryProgressState on each read, and the done checks build on that.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import java.util.UUID

data class StoryStatus @JsonCreator constructor(
    @SerializedName("progress")
    @JsonProperty("progress")
    var progress: Float? = null,
    @SerializedName("progressState")
    @JsonProperty("progressState")
    var progressState: String? = null,
    @SerializedName("storyId")
    @JsonProperty("storyId")
    var storyId: UUID? = null
) {
    /** Constructors */
    constructor() : this(0F)

    /**
     * Builds a status from a Gson tree map.
     */
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : this(
        progress = (treeMap["progress"] as Double).toFloat(),
        progressState = treeMap["progressState"].toString(),
        storyId = UUID.fromString(treeMap["storyId"].toString())
    )

    /** Fields */
    val progressValue: Float
        get() = (this.progress ?: 0F)

    /**
     * A null state becomes the empty string, which matches no entry, so it reads as UNKNOWN;
     * "done" reads as DONE.
     */
    val progressStatus: StoryProgressState
        get() = StoryProgressState.fromState(this.progressState ?: "")

    /** Functions */
    val isDone: Boolean
        get() = (this.progressStatus == StoryProgressState.DONE)
    /**
     * True for every state except DONE, including UNKNOWN.
     */
    val isNotDone: Boolean
        get() = !isDone

}
