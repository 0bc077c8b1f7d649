/*
 * Describes one challenge as a JSON-mapped record that both Jackson and Gson can read and write,
 * with each key spelled exactly like its Kotlin property. Every field is a nullable var that
 * defaults to null, so a partial payload still yields an object and any value can be set later.
 */
package app.challenge

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Jackson builds instances through this annotated constructor. Because every parameter has a
 * default, Kotlin also emits a no-argument constructor that reflection-based mappers can use.
 */
data class Challenge @JsonCreator constructor(

        @JsonProperty(value = "id")
        @SerializedName(value = "id")
        var id: UUID? = null,

        @JsonProperty(value = "title")
        @SerializedName(value = "title")
        var title: String? = null,

        @JsonProperty(value = "image")
        @SerializedName(value = "image")
        var image: String? = null,

        @JsonProperty(value = "slogan")
        @SerializedName(value = "slogan")
        var slogan: String? = null,

        @JsonProperty(value = "finished")
        @SerializedName(value = "finished")
        var finished: Boolean? = null,

        @JsonProperty(value = "nextStreak")
        @SerializedName(value = "nextStreak")
        var nextStreak: Int? = null,

        @JsonProperty(value = "categoryId")
        @SerializedName(value = "categoryId")
        var categoryId: UUID? = null,

        @JsonProperty(value = "levelNumber")
        @SerializedName(value = "levelNumber")
        var levelNumber: Int? = null,

        @JsonProperty(value = "currentStreak")
        @SerializedName(value = "currentStreak")
        var currentStreak: Int? = null,

        @JsonProperty(value = "categoryName")
        @SerializedName(value = "categoryName")
        var categoryName: String? = null,

        @JsonProperty(value = "categoryTitle")
        @SerializedName(value = "categoryTitle")
        var categoryTitle: String? = null,

        @JsonProperty(value = "knowledgePoints")
        @SerializedName(value = "knowledgePoints")
        var knowledgePoints: Int? = null
)
