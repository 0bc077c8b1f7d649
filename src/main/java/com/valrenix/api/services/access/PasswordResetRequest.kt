/*
 * Body carrying the e-mail address for a password reset, serialized under the key email.
 */
package com.valrenix.api.services.access

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class PasswordResetRequest(

    @SerializedName("email")
    @JsonProperty("email")
    private val email: String
) {
    val emailValue get() = email
}
