/*
 * Holds an auth token response: status, access and refresh token strings and an expiration date,
 * mapped to the same JSON names for Jackson and Gson. Expiry checks are delegated to one swappable
 * ExpirationChecker in the companion object. decodeJwt parses the access token on demand.
 * refreshedAt is ignored by Jackson and marked transient for Gson, so it stays 0 after
 * deserialization, yet it still counts in equals, hashCode and toString.
 */
package app.models.auth

import arrow.core.Either

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonIgnore
import com.google.gson.annotations.SerializedName

import com.valrenix.api.models.expiration.ExpirationChecker
import com.valrenix.api.models.expiration.TokenExpirationChecker

import io.github.nefilim.kjwt.DecodedJWT
import io.github.nefilim.kjwt.JWT

import java.util.Date
import java.util.Locale

data class AccessToken @JsonCreator constructor(

    @JsonProperty("status")
    @SerializedName("status")
    var status: String? = null,

    @JsonProperty("accessToken")
    @SerializedName("accessToken")
    var accessToken: String? = null,

    @JsonProperty("refreshToken")
    @SerializedName("refreshToken")
    var refreshToken: String? = null,

    @JsonProperty("expirationDate")
    @SerializedName("expirationDate")
    var expirationDate: Date? = null,

    @JsonIgnore
    @Transient
    @JsonProperty("refreshedAt")
    @SerializedName("refreshedAt")
    var refreshedAt: Long = 0L
) {

    companion object {

        /**
         * This is shared by all instances, so replacing it changes the expiry rules for every
         * token at once.
         */
        var expirationStrategy: ExpirationChecker = TokenExpirationChecker()
    }

    /**
     * A null access token is decoded as an empty string, and any decode failure (Left) yields null
     * instead of throwing.
     */
    fun decodeJwt(): DecodedJWT<*>? {

        return when (val result = JWT.decode(accessToken ?: "")) {
            is Either.Left -> null
            is Either.Right -> result.value
        }
    }

    /**
     * This calls the checker's isStale. needsRefresh below is the one that calls the checker's
     * isExpired.
     */
    fun isExpired() = expirationStrategy.isStale(this)

    fun isNotExpired() = !isExpired()

    /**
     * The lowercasing uses Locale.ROOT, so "REGISTER" matches. A null status gives false.
     */
    fun isRegistration() = status?.lowercase(Locale.ROOT) == "register"

    fun needsRefresh() = expirationStrategy.isExpired(this)

    fun doesNotNeedRefresh() = !needsRefresh()

    /**
     * All five fields are compared, including refreshedAt, so tokens with identical strings but
     * different refresh times are unequal.
     */
    override fun equals(other: Any?): Boolean {

        if (this === other) {

            return true
        }

        if (other !is AccessToken) {

            return false
        }

        if (status != other.status) {

            return false
        }

        if (accessToken != other.accessToken) {

            return false
        }

        if (refreshToken != other.refreshToken) {

            return false
        }

        return if (expirationDate != other.expirationDate) {

            false

        } else {

            refreshedAt == other.refreshedAt
        }
    }

    /**
     * This folds the same five fields as equals with a 31 multiplier, and a null field counts as
     * 0.
     */
    override fun hashCode(): Int {

        var result = status?.hashCode() ?: 0
        result = 31 * result + (accessToken?.hashCode() ?: 0)
        result = 31 * result + (refreshToken?.hashCode() ?: 0)
        result = 31 * result + (expirationDate?.hashCode() ?: 0)
        result = 31 * result + refreshedAt.hashCode()

        return result
    }

    /**
     * The accessToken field is printed under the label token.
     */
    override fun toString(): String {

        return "AccessToken(" +
                "status=$status, " +
                "token=$accessToken, " +
                "refreshToken=$refreshToken, " +
                "expirationDate=$expirationDate, " +
                "refreshedAt=$refreshedAt)"
    }
}
