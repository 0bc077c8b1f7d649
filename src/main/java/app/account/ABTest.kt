/*
 * Holds one A/B test assignment, its variant and test name, both nullable and read from the JSON
 * keys of the same names.
 */
package app.account

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class ABTest @JsonCreator constructor(

    @SerializedName("variant")
    @JsonProperty(value = "variant")
    var variant: String? = null,

    @SerializedName("name")
    @JsonProperty(value = "name")
    var name: String? = null,
)
