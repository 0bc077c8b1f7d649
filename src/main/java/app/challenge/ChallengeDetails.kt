package app.challenge

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.valrenix.api.models.content.QuizQuestions

/**
 * One daily challenge with its questions, as /api/v5/challenges/{id} gives it.
 */
data class ChallengeDetails @JsonCreator constructor(
    @JsonProperty("title") @SerializedName("title") var title: String? = "",
    @JsonProperty("slogan") @SerializedName("slogan") var slogan: String? = "",
    @JsonProperty("subtitle") @SerializedName("subtitle") var subtitle: String? = "",
    @JsonProperty("image") @SerializedName("image") var image: String? = "",
    @JsonProperty("storyImage") @SerializedName("storyImage") var storyImage: String? = "",
    @JsonProperty("totalCount") @SerializedName("totalCount") var totalCount: Long? = 0,
    @JsonProperty("questions") @SerializedName("questions") var questions: List<QuizQuestions>? = ArrayList(),
    @JsonProperty("bonusQuestions") @SerializedName("bonusQuestions") var bonusQuestions: List<QuizQuestions>? = ArrayList()
)
