/*
 * Holds the saved app locale code, mapped to "locale" for both Gson and Jackson; null means none
 * chosen.
 */
package com.valrenix.api.managers.locale

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class LocaleSettings @JsonCreator constructor(

        @SerializedName("locale")
        @JsonProperty("locale")
        var locale: String? = null

)
