/*
 * Holds a user's display name, image and public username from JSON; name defaults to null while
 * the other two default to an empty string, so missing differs per field.
 */
package app.account

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class Profile @JsonCreator constructor(

    @SerializedName("name")
    @JsonProperty(value = "name")
    var name: String? = null,

    @SerializedName("profileImage")
    @JsonProperty(value = "profileImage")
    var profileImage: String? = "",

    @SerializedName("publicUsername")
    @JsonProperty(value = "publicUsername")
    var publicUsername: String? = ""
)
