/*
 * Body carrying the login token under the key token; @JsonCreator lets Jackson build it through
 * the constructor.
 */
package com.valrenix.api.services.access

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class MagicTokenRequest @JsonCreator constructor(

    @SerializedName("token")
    @JsonProperty("token")
    private val token: String? = null

) {

    val tokenValue get() = token
}
