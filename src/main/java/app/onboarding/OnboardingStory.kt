/*
 * Holds one onboarding story card as read from JSON by either Jackson or Gson, using the same key
 * for each field in both. It also derives display values from those fields: two tint color
 * integers, a wrapper around the untyped main title map, and an absolute image address.
 */
package app.onboarding

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.net.retrofit.RetrofitParams
import com.dalrovia.commons.extensions.LinkedTreeMapWrapper
import com.dalrovia.commons.extensions.parseTintColor
import com.dalrovia.commons.extensions.tintColorArgb

data class OnboardingStory(
    @JsonProperty(value = "image")
    @SerializedName("image")
    val image: String,
    @JsonProperty(value = "title")
    @SerializedName("title")
    val title: String,
    @JsonProperty(value = "mainTitle")
    @SerializedName("mainTitle")
    private val mainTitle: LinkedTreeMap<String, Any>?,
    @JsonProperty(value = "subtitle")
    @SerializedName("subtitle")
    val subtitle: String,
    @JsonProperty(value = "category")
    @SerializedName("category")
    val category: String,
    @JsonProperty(value = "tint")
    @SerializedName("tint")
    val tint: String,
) {
    /**
     * Both tint values are recomputed from the tint string on every access and are never cached.
     */
    val tintArgb: Int get() = tint.tintColorArgb()
    val parseTintColor: Int get() = tint.parseTintColor()

    /**
     * Returns null when the JSON had no mainTitle, and builds a new wrapper on each call.
     */
    fun getMainTitleWrapper(): LinkedTreeMapWrapper? {
        return mainTitle?.let { LinkedTreeMapWrapper(it) }
    }

    val imageUrl: String get() = backendImageUrl(image)
}

/**
 * The address of an image: a path on the backend ("/media/...") is resolved against the backend's
 * base address, a full address is kept.
 */
internal fun backendImageUrl(image: String): String =

    if (image.startsWith("/")) {

        // For "/media/a.png" the leading slash is dropped before appending, so the result has a
        // single slash between the parts only if the base address ends in one.
        RetrofitParams.resolveBaseUrl(BaseApplication.takeContext()) + image.removePrefix("/")

    } else {

        image
    }
