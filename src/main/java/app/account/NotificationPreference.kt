/*
 * Holds the push and mail switches for one topic, where null means the switch was not given; topic
 * and topicTitle are non-null without defaults, so every construction must supply them.
 */
package app.account

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class NotificationPreference @JsonCreator constructor(

    @SerializedName("pushEnabled")
    @JsonProperty(value = "pushEnabled")
    var pushEnabled: Boolean? = null,

    @SerializedName("mailEnabled")
    @JsonProperty(value = "mailEnabled")
    var mailEnabled: Boolean? = null,

    @SerializedName("topic")
    @JsonProperty(value = "topic")
    val topic: String,

    @SerializedName("topicTitle")
    @JsonProperty(value = "topicTitle")
    val topicTitle: String
)
