/*
 * Holds one analytics event (type, value and a platform defaulting to "android") as the JSON body
 * that Gson or Jackson write under the same three keys; the raw getters expose the private fields.
 */
package com.valrenix.api.services.analytics

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class AnalyticsRequest(

    @SerializedName("type")
    @JsonProperty("type")
    private val type: String,

    @SerializedName("value")
    @JsonProperty("value")
    private val value: String,

    @SerializedName("platform")
    @JsonProperty("platform")
    private val platform: String = "android"
) {

    val rawPlatform get() = platform

    val rawType get() = type

    val rawValue get() = value
}
