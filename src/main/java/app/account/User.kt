/*
 * Holds an account record whose fields map one-to-one to JSON keys for both Gson (@SerializedName)
 * and Jackson (@JsonProperty), and derives access checks from it. isPremium and hasActiveAccess
 * compare the unlimitedHearts and subscription expiration dates with the current clock.
 * hasActiveAccess first gives a trial subscription its own rule. isNewlyRegistered ignores the
 * record's own fields and asks the access token manager instead.
 */
package app.account

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.accessToken.AccessTokenManager
import java.util.Date

data class User @JsonCreator constructor(

    @SerializedName("id")
    @JsonProperty("id")
    var id: String? = null,

    @SerializedName("email")
    @JsonProperty("email")
    var email: String? = null,

    @SerializedName("name")
    @JsonProperty("name")
    var name: String? = null,

    @SerializedName("publicName")
    @JsonProperty("publicName")
    var publicName: String? = null,

    @SerializedName("subscription")
    @JsonProperty("subscription")
    var subscription: Subscription?,

    @SerializedName("settings")
    @JsonProperty("settings")
    var settings: UserSettings?,

    @SerializedName("profileImage")
    @JsonProperty("profileImage")
    var profileImage: String?,

    @SerializedName("isYunoUser")
    @JsonProperty("isYunoUser")
    var isYunoUser: Boolean?,

    @SerializedName("createdAt")
    @JsonProperty("createdAt")
    var createdAt: Date?,

    @SerializedName("registeredFrom")
    @JsonProperty("registeredFrom")
    var registeredFrom: String?,

    @SerializedName("isFreshlyRegistered")
    @JsonProperty("isFreshlyRegistered")
    var isFreshlyRegistered: Boolean? = false,

    @SerializedName("isFreeRefillUsed")
    @JsonProperty("isFreeRefillUsed")
    var isFreeRefillUsed: Boolean? = false,

    @SerializedName("dayOfWeekWhenRegistered")
    @JsonProperty("dayOfWeekWhenRegistered")
    var dayOfWeekWhenRegistered: Int? = 0,

    @SerializedName("abTests")
    @JsonProperty("abTests")
    var abTests: List<ABTest>?,

    @SerializedName("yunoFavoriteCategory")
    @JsonProperty("yunoFavoriteCategory")
    var yunoFavoriteCategory: String?,

    @SerializedName("appVersion")
    @JsonProperty("appVersion")
    var appVersion: String?,

    @SerializedName("referralCode")
    @JsonProperty("referralCode")
    var referralCode: String?,

    @SerializedName("unlockedFeatures")
    @JsonProperty("unlockedFeatures")
    var unlockedFeatures: List<UnlockedFeature>?,

    @SerializedName("supportedFeatures")
    @JsonProperty("supportedFeatures")
    var supportedFeatures: List<SupportedFeature>?,

    @SerializedName("communicationPreferences")
    @JsonProperty("communicationPreferences")
    var communicationPreferences: List<CommunicationPreference>?,

    @SerializedName("unlimitedHearts")
    @JsonProperty("unlimitedHearts")
    private var unlimitedHearts: UnlimitedHearts?,

    ) {

    // Returns null when there is no subscription. The whole subscription is logged on every call.
    fun getPaymentPlatform(): PaymentPlatform? {

        Console.log("User :: getPaymentPlatform :: Subscription = '$subscription'")

        return subscription?.platform

    }

    // Returns true if either expiration date is strictly later than now, and a null date is
    // skipped. For example, hearts that expired yesterday and a subscription that ends tomorrow
    // give true.
    fun isPremium(): Boolean {

        // unlimitedHearts is private, so this check and the one in hasActiveAccess are the only
        // reads of it shown here.
        unlimitedHearts?.expirationDate?.let { expirationDate ->

            if (expirationDate.time > System.currentTimeMillis()) {

                return true
            }
        }

        subscription?.expirationDate?.let { expiresDate ->

            if (expiresDate.time > System.currentTimeMillis()) {

                return true
            }
        }

        return false
    }

    // Follows isPremium except for trial subscriptions, which are settled by the first block
    // alone.
    fun hasActiveAccess(): Boolean {

        subscription?.let { sub ->

            if (sub.status == "trial") {

                val expiresDate = sub.expirationDate

                // A trial with no expiration date counts as active. An expiration equal to now
                // also passes because of >=, while the later checks use a strict >. This return
                // skips the unlimitedHearts check even when the trial has expired.
                return expiresDate == null || expiresDate.time >= System.currentTimeMillis()
            }
        }

        // This check and the next are reached only when the subscription is absent or its status
        // is not "trial".
        unlimitedHearts?.expirationDate?.let { expirationDate ->

            if (expirationDate.time > System.currentTimeMillis()) {

                return true
            }
        }

        subscription?.expirationDate?.let { expiresDate ->

            if (expiresDate.time > System.currentTimeMillis()) {

                return true
            }
        }

        return false
    }

    fun isNewlyRegistered(): Boolean {

        var result: Boolean

        try {

            // The == true comparison makes a null identity token count as false, not as an error.
            result = AccessTokenManager.supply().getIdentity().accessToken?.isRegistration() == true

        } catch (e: Exception) {

            // Any failure while reading the token is recorded, and the user is then treated as not
            // newly registered.
            AsyncExecutor.recordException(e)

            result = false
        }

        Console.log("User :: Is newly registered :: $result")

        return result
    }
}
