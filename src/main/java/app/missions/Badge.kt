package app.missions

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

/**
 * One badge: what was counted toward it so far, with its label and icon.
 */
data class Badge @JsonCreator constructor(
    @JsonProperty("iconUrl") @SerializedName("iconUrl") var iconUrl: String? = null,
    @JsonProperty("title") @SerializedName("title") var title: String? = null,
    @JsonProperty("subtitle") @SerializedName("subtitle") var subtitle: String? = null,
    @JsonProperty("count") @SerializedName("count") var count: Long? = 0,
    @JsonProperty("label") @SerializedName("label") var label: String? = null
)
