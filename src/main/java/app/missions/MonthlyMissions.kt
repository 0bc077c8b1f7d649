package app.missions

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

/**
 * The mission of the current month: its goal, the progress toward it, and whether its status
 * has reached the required one.
 */
data class MonthlyMissions @JsonCreator constructor(
    @JsonProperty("missionId") @SerializedName("missionId") var missionId: String? = null,
    @JsonProperty("goal") @SerializedName("goal") var goal: Long? = 0,
    @JsonProperty("month") @SerializedName("month") var month: Int? = null,
    @JsonProperty("year") @SerializedName("year") var year: Int? = null,
    @JsonProperty("progress") @SerializedName("progress") var progress: Long? = 0,
    @JsonProperty("title") @SerializedName("title") var title: String? = null,
    @JsonProperty("subtitle") @SerializedName("subtitle") var subtitle: String? = null,
    @JsonProperty("imageUrl") @SerializedName("imageUrl") var imageUrl: String? = null,
    @JsonProperty("status") @SerializedName("status") var status: String? = null,
    @JsonProperty("requiredStatus") @SerializedName("requiredStatus") var requiredStatus: String? = null
)
