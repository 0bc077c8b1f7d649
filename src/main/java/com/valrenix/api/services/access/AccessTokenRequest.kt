/*
 * Login request body with an optional email and password, both null by default. Gson and Jackson
 * map them under the keys email and password, and the properties below expose them read-only.
 */
package com.valrenix.api.services.access

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class AccessTokenRequest @JsonCreator constructor(

    @SerializedName("email")
    @JsonProperty("email")
    private val email: String? = null,

    @SerializedName("password")
    @JsonProperty("password")
    private val password: String? = null

) {

    val emailValue: String?
        get() {

            return email
        }

    val passwordValue: String?
        get() {

            return password
        }
}
