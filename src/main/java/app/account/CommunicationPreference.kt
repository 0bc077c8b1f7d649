/*
 * Groups the notification preferences of one group; the JSON key "preferences" maps to the
 * property info, and group defaults to an empty string.
 */
package app.account

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class CommunicationPreference @JsonCreator constructor(

    @SerializedName("group")
    @JsonProperty(value = "group")
    val group: String? = "",

    @SerializedName("preferences")
    @JsonProperty(value = "preferences")
    val info: List<NotificationPreference>? = null
)
