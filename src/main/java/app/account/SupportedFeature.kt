/*
 * Describes a supported feature by its name and info text, which Gson and Jackson read from the
 * same JSON keys.
 */
package app.account

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class SupportedFeature
/**
 * Both fields are nullable, so callers must handle null as well as the empty-string default.
 */
@com.fasterxml.jackson.annotation.JsonCreator
constructor(
    @SerializedName("supportedFeatureName")
    @JsonProperty("supportedFeatureName")
    val supportedFeatureName: String? = "",

    @SerializedName("info")
    @JsonProperty("info")
    val info: String? = ""
)
