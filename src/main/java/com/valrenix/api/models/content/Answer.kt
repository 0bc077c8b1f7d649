/*
 * Holds one answer option that Gson and Jackson both map to and from JSON under the same keys.
 * Each property is a nullable var defaulting to null, so any key absent from the input stays null.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class Answer @JsonCreator constructor (
    @SerializedName("answerId")
    @JsonProperty("answerId") var answerId: UUID? = null,

    @SerializedName("isAnsweredCorrectly")
    @JsonProperty("isAnsweredCorrectly") var isAnsweredCorrectly: Boolean? = null,

    @SerializedName("isLast")
    @JsonProperty("isLast") var isLast: Boolean? = null,

    @SerializedName("order")
    @JsonProperty("order") var order: Long? = null,

    @SerializedName("pairId")
    @JsonProperty("pairId") var pairId: UUID? = null,

    @SerializedName("value")
    @JsonProperty("value") var value: String? = null
)
