/*
 * Holds a playlist's detail record: its id, language, order, title, description and image, plus
 * the titles of its category and course and its stories. Jackson builds it through the annotated
 * constructor, and Gson reads it by field name. Those six core fields are non-null and have no
 * defaults, so every constructor call must pass them. The two parent titles default to empty and
 * stories to an empty list.
 */
package com.valrenix.api.models.content

import app.cache.model.CacheableResult
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class PlaylistDetails
@JsonCreator constructor(@JsonProperty("categoryTitle") @SerializedName ("categoryTitle") var categoryTitle : String? = "",
       @JsonProperty("courseTitle") @SerializedName ("courseTitle")      var courseTitle : String? = "",
       @JsonProperty("id") @SerializedName ("id")               var id          : UUID          ,
       @JsonProperty("language") @SerializedName ("language")         var language    : String        ,
       @JsonProperty("order") @SerializedName ("order")            var order       : Long          ,
       @JsonProperty("title") @SerializedName ("title")            var title       : String        ,
       @JsonProperty("description") @SerializedName ("description") var description: String,
       @JsonProperty("image") @SerializedName ("image") var image: String,
       @JsonProperty("stories") @SerializedName ("stories")          var stories     : List<Story>? = listOf()
) : CacheableResult()
