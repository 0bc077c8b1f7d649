/*
 * Holds the expiration date of unlimited hearts, which Gson and Jackson read from the same JSON
 * key.
 */
package app.account

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.Date

data class UnlimitedHearts
/**
 * The date is nullable and defaults to null, so callers must check it before comparing.
 */
@com.fasterxml.jackson.annotation.JsonCreator
constructor(
    @SerializedName("expirationDate")
    @JsonProperty("expirationDate")
    val expirationDate: Date? = null
)
