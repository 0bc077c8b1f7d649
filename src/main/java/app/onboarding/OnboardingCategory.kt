/*
 * Holds one onboarding category as a mutable data record whose fields map to JSON keys of the same
 * names under both Gson and Jackson.
 */
package app.onboarding

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Jackson builds instances through this constructor, and none of its parameters has a default
 * value.
 */
data class OnboardingCategory @JsonCreator constructor(

    @SerializedName("title")
    @JsonProperty("title")
    var title: String,

    @SerializedName("chooserImage")
    @JsonProperty("chooserImage")
    var chooserImage: String,

    @SerializedName("coverImage")
    @JsonProperty("coverImage")
    var coverImage: String,
    
    @SerializedName("name")
    @JsonProperty("name")
    var name: String,

    @SerializedName("visibleInChooser")
    @JsonProperty("visibleInChooser")
    var visibleInChooser: Boolean,
    
    @SerializedName("id")
    @JsonProperty("id")
    var id: UUID
)
