/*
 * Carries one onboarding topic as parsed from JSON by Jackson or Gson, both keyed by the property
 * names, and resolves its image address.
 */
package app.onboarding

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

/**
 * percentage and learnersCount stay strings, and no numeric parsing happens here.
 */
data class OnboardingTopic(
    @JsonProperty(value = "question")
    @SerializedName("question")
    val question: String,
    @JsonProperty(value = "slug")
    @SerializedName("slug")
    val slug: String,
    @JsonProperty(value = "image")
    @SerializedName("image")
    val image: String,
    @JsonProperty(value = "title")
    @SerializedName("title")
    val title: String,
    @JsonProperty(value = "subtitle")
    @SerializedName("subtitle")
    val subtitle: String,
    @JsonProperty(value = "category")
    @SerializedName("category")
    val category: String,
    @JsonProperty(value = "percentage")
    @SerializedName("percentage")
    val percentage: String,
    @JsonProperty(value = "learnersCount")
    @SerializedName("learnersCount")
    val learnersCount: String,
) {

    /**
     * This is recomputed through backendImageUrl on each access: "/media/x" is resolved against
     * the backend base address, and a full address passes through unchanged.
     */
    val imageUrl: String get() = backendImageUrl(image)
}
