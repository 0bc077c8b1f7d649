/*
 * Pairs an optional playlist with an optional quiz, and can be built directly, empty, or from a
 * Gson LinkedTreeMap whose "playlist" and "quiz" entries are converted through the companion's
 * parse functions.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

data class CurrentPlaylist @Suppress("NullAnnotation", "kotlin:S6291") @JsonCreator constructor(
    @SerializedName("playlist")
    @JsonProperty("playlist")
    var playlist: Playlist? = null,
    @SerializedName("quiz")
    @JsonProperty("quiz")
    var quiz: Quiz? = null
) {
    constructor() : this(null)

    /**
     * An entry that is missing or is not a LinkedTreeMap fails the safe cast and leaves that field
     * null instead of throwing.
     */
    constructor(
        treeMap: LinkedTreeMap<String, Any>
    ) : this(
        quiz = (treeMap["quiz"] as? LinkedTreeMap<String, Any?>)?.let(::parseQuiz),
        playlist = (treeMap["playlist"] as? LinkedTreeMap<String, Any>)?.let(::parsePlaylist)
    )

    companion object {
        fun parsePlaylist(what: LinkedTreeMap<String, Any>): Playlist {
            return Playlist(what)
        }

        fun parseQuiz(what: LinkedTreeMap<String, Any?>): Quiz {
            return Quiz(what)
        }
    }
}
