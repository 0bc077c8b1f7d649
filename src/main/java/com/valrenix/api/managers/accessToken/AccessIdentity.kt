/*
 * Holds stored authentication state: optional credentials, a Google token id and an access token.
 * Every field is nullable with a default, and each carries matching Gson and Jackson names, so
 * both libraries map the same JSON keys.
 */
package com.valrenix.api.managers.accessToken

import app.auth.Credentials
import app.models.auth.AccessToken
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class AccessIdentity @JsonCreator constructor(

    @SerializedName("credentials")

    @JsonProperty("credentials")
    var credentials: Credentials? = null,

    @SerializedName("googleTokenId")

    @JsonProperty("googleTokenId")
    var googleTokenId: String? = null,

    @SerializedName("accessToken")

    @JsonProperty("accessToken")
    var accessToken: AccessToken? = null
)
