/*
 * Describes one subscription purchase read from JSON with snake_case keys. The raw expiry date and
 * payment platform string stay private. expirationDate exposes the date unchanged, and platform
 * turns the string into a PaymentPlatform, logging each read and yielding null for an unknown
 * name. isExpired compares the current clock with that same expiry date.
 */
package app.account

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.dalrovia.commons.logging.Console
import java.util.Date

data class Subscription @JsonCreator constructor(

    @SerializedName("original_transaction_id")
    @JsonProperty(value = "original_transaction_id")
    var transactionId: String? = "",

    @SerializedName("status")
    @JsonProperty(value = "status")
    var status: String? = "",

    @SerializedName("original_purchase_date")
    @JsonProperty(value = "original_purchase_date")
    var purchaseDate: Date? = null,

    @SerializedName("expires_date")
    @JsonProperty(value = "expires_date")
    private val expiresDate: Date? = null,

    @SerializedName("type")
    @JsonProperty(value = "type")
    var type: SubscriptionType? = null,

    @SerializedName("payment_platform")
    @JsonProperty(value = "payment_platform")
    private val paymentPlatform: String? = null
) {

    val expirationDate: Date?
        get() = expiresDate

    /**
     * Recomputed on every read, so the log line below runs and the string is parsed again each
     * time.
     */
    val platform: PaymentPlatform?
        get() {

            Console.log("Subscription :: getPaymentPlatform :: Payment platform = '$paymentPlatform'")

            return paymentPlatform?.let {

                try {

                    // valueOf matches constant names exactly, so the string is upper-cased first;
                    // an unmatched name throws IllegalArgumentException, caught below and turned
                    // into null.
                    PaymentPlatform.valueOf(it.uppercase())

                } catch (e: IllegalArgumentException) {

                    Console.error("Subscription :: getPaymentPlatform :: Invalid payment platform: $it", e)
                    null
                }
            }
        }

    // Without an expiry date the subscription counts as expired
    fun isExpired(): Boolean =

        System.currentTimeMillis() >= (expiresDate?.time ?: 0L)
}
