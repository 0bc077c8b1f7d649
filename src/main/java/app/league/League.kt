/*
 * Wraps a single league name, which Gson and Jackson both map from the name key.
 */
package app.league

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class League
@JsonCreator constructor(
    @SerializedName("name")
    @JsonProperty("name") val name: String? = ""
)
