/*
 * Models a story as exchanged in JSON, with each property bound to the same key for both Gson and
 * Jackson. Besides normal deserialization, a story can be built from a Gson LinkedTreeMap, where
 * JSON numbers arrive as Double and are cut to Long, and its metadata list is converted entry by
 * entry through the companion's fromMaps. Equality and hashing are reduced to the id alone, so two
 * stories with the same id match in sets and maps whatever their other fields hold.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import java.util.UUID

/**
 * Every property is nullable and mutable with a default, so either library can fill any subset of
 * keys; the generated equals and hashCode are replaced below.
 */
data class Story @JsonCreator constructor(
    @SerializedName("id")
    @JsonProperty("id")
    var id: UUID? = null,
    @SerializedName("title")
    @JsonProperty("title")
    var title: String? = "",
    @SerializedName("order")
    @JsonProperty("order")
    var order: Long? = 0,
    @SerializedName("isTrailer")
    @JsonProperty("isTrailer")
    var isTrailer: Boolean? = false,
    @SerializedName("numberOfStoryQuizQuestions")
    @JsonProperty("numberOfStoryQuizQuestions")
    var numberOfStoryQuizQuestions: Long? = 0,
    @SerializedName("duration")
    @JsonProperty("duration")
    var duration: Long? = 0,
    @SerializedName("image")
    @JsonProperty("image")
    var image: String? = "",
    @SerializedName("imageCopyright")
    @JsonProperty("imageCopyright")
    var imageCopyright: String? = "",
    @SerializedName("imageIsRestricted")
    @JsonProperty("imageIsRestricted")
    var imageIsRestricted: Boolean? = false,
    @SerializedName("slogan")
    @JsonProperty("slogan")
    var slogan: String? = "",
    @SerializedName("audio")
    @JsonProperty("audio")
    var audio: String? = "",
    @SerializedName("language")
    @JsonProperty("language")
    var language: String? = "",
    @SerializedName("description")
    @JsonProperty("description")
    var description: String? = "",
    @SerializedName("galleryImage")
    @JsonProperty("galleryImage")
    var galleryImage: String? = "",
    @SerializedName("homepageImage")
    @JsonProperty("homepageImage")
    var homepageImage: String? = "",
    @SerializedName("metadata")
    @JsonProperty("metadata")
    var metadata: List<MetaData>? = emptyList()
) {
    // The name the home screens read the id under; not part of the JSON.
    @get:JsonIgnore val storyId: UUID? get() = id

    companion object {
        /*
         * Converts a list of Gson tree maps into metadata entries.
         */
        fun fromMaps(
            what: ArrayList<LinkedTreeMap<String, Any>>
        ): List<MetaData> {
            // Keeps input order; an empty list yields an empty list, and each element goes through
            // MetaData's map constructor.
            return what.map { MetaData(it) }
        }
    }

    // Every property other than order keeps its default, so id starts null and all stories built
    // this way compare equal to each other.
    constructor() : this(order = 0)

    /*
     * Builds a story from a Gson tree map.
     */
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : this(
        title = treeMap["title"].toString(),
        image = treeMap["image"].toString(),
        audio = treeMap["audio"].toString(),
        slogan = treeMap["slogan"].toString(),
        language = treeMap["language"].toString(),
        isTrailer = (treeMap["isTrailer"] as Boolean),
        order = (treeMap["order"] as Double).toLong(),
        id = UUID.fromString(treeMap["id"].toString()),
        description = treeMap["description"].toString(),
        galleryImage = treeMap["galleryImage"].toString(),
        homepageImage = treeMap["homepageImage"].toString(),
        duration = (treeMap["duration"] as Double).toLong(),
        imageCopyright = treeMap["imageCopyright"].toString(),
        imageIsRestricted = (treeMap["imageIsRestricted"] as Boolean),
        metadata = fromMaps(treeMap["metadata"] as ArrayList<LinkedTreeMap<String, Any>>),
        numberOfStoryQuizQuestions = (treeMap["numberOfStoryQuizQuestions"] as Double).toLong()
    )

    /*
     * Stories are equal when their ids are equal.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            // Another Story matches on id only, so two stories with null ids are equal; anything
            // else falls back to the identity comparison inherited from Any.
            other is Story -> id == other.id
            else -> super.equals(other)
        }
    }

    override fun hashCode(): Int {
        // Agrees with equals: a null id hashes to 0, otherwise the UUID's own hash is used.
        return id?.hashCode() ?: 0
    }
}
