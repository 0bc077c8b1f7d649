package billing

import com.google.gson.annotations.SerializedName

/**
 * A store subscription purchase sent to the backend for verification.
 */
data class Subscription(

    @SerializedName("packageName")
    val packageName: String,

    @SerializedName("sku")
    val sku: String,

    @SerializedName("purchaseToken")
    val token: String
)
