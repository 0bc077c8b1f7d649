/*
 * Gson target for an error body's error flag and reason, exposed read-only as errorFlag and
 * reasonText.
 */
package com.valrenix.api.services.access

import com.google.gson.annotations.SerializedName

data class ApiError(

    @SerializedName("error")
    private val error: Boolean? = null,

    @SerializedName("reason")
    private val reason: String? = null

) {

    val errorFlag get() = error

    val reasonText get() = reason
}
