/*
 * Request body for one favourite category under the categoryId key; the UUID defaults to null, so
 * an empty instance can be built.
 */
package com.valrenix.api.services.onboarding

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class OnboardingSaveFavoriteCategoryRequest @JsonCreator constructor(

    @SerializedName("categoryId")
    @JsonProperty("categoryId")
    var categoryId: UUID? = null

)
