package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

/**
 * How many review questions are due now, how many fall in each spacing bucket, and the total.
 */
data class BucketData @JsonCreator constructor(

    @JsonProperty("due")
    @SerializedName("due")
    var due: Int = 0,

    @JsonProperty("days7")
    @SerializedName("days7")
    var days7: Int = 0,

    @JsonProperty("days14")
    @SerializedName("days14")
    var days14: Int = 0,

    @JsonProperty("days30")
    @SerializedName("days30")
    var days30: Int = 0,

    @JsonProperty("total")
    @SerializedName("total")
    var total: Int = 0
)
