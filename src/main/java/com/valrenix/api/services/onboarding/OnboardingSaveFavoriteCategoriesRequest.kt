/*
 * Request body carrying the category UUIDs to save as favourites, mapped to the categoryIds JSON
 * key for both Gson and Jackson.
 */
package com.valrenix.api.services.onboarding

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class OnboardingSaveFavoriteCategoriesRequest @JsonCreator constructor(

    @SerializedName("categoryIds")
    @JsonProperty("categoryIds")
    var categoryIds: Array<UUID>

) {

    // Arrays are compared by their content
    override fun equals(other: Any?): Boolean {

        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OnboardingSaveFavoriteCategoriesRequest

        return categoryIds.contentEquals(other.categoryIds)
    }

    /**
     * Hash uses the array content, matching equals, so equal requests hash alike.
     */
    override fun hashCode(): Int =

        categoryIds.contentHashCode()
}
