package app.receipt

import com.google.gson.annotations.SerializedName

/**
 * A store purchase sent to the backend for verification.
 */
data class Receipt(

    @SerializedName("productId")
    val productId: String,

    @SerializedName("purchaseToken")
    val purchaseToken: String
)
