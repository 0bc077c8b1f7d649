/*
 * Request body carrying one optional refresh token under the key refreshToken for Gson and
 * Jackson. It is readable through refreshTokenValue, with a hand-written toString.
 */
package com.valrenix.api.services.access

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class RefreshTokenRequest @JsonCreator constructor(

    @SerializedName("refreshToken")
    @JsonProperty("refreshToken")
    private val refreshToken: String? = null

) {
    val refreshTokenValue: String?
        get() {

            return refreshToken
        }

    /**
     * Replaces the data class default; with no token it yields
     * AccessTokenRefreshRequest(token=null).
     */
    override fun toString(): String {

        return "AccessTokenRefreshRequest(" +

                "token=$refreshToken" +

                ")"
    }
}
