/*
 * Groups a user, their profile and reasons read from JSON; when no profile is given, one is built
 * from the user's name, with an empty name if user or name is null.
 */
package app.account

import app.reasons.Reasons
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class Account @JsonCreator constructor(

    @SerializedName("user")
    @JsonProperty(value = "user")
    var user: User? = null,

    @SerializedName("profile")
    @JsonProperty(value = "profile")
    var profile: Profile = Profile(user?.name.orEmpty()),

    @SerializedName("reasons")
    @JsonProperty(value = "reasons")
    var reasons: Reasons? = null
)
