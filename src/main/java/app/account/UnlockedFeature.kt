/*
 * Names one unlocked feature, which Gson and Jackson read from the same JSON key.
 */
package app.account

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class UnlockedFeature
/**
 * The name is nullable with an empty-string default, so check for both.
 */
@com.fasterxml.jackson.annotation.JsonCreator
constructor(
    @SerializedName("unlockedFeatureName")
    @JsonProperty("unlockedFeatureName")
    val unlockedFeatureName: String? = ""
)
