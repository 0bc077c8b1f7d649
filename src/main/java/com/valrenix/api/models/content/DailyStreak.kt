/*
 * Holds one day's streak record, read and written by Jackson or Gson under the same field names,
 * or built from a Gson LinkedTreeMap holding an untyped payload.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

data class DailyStreak @JsonCreator constructor(
    @JsonProperty("date")
    @SerializedName("date")
    var date: String? = "",
    @JsonProperty("dayOfWeek")
    @SerializedName("dayOfWeek")
    var dayOfWeek: String? = "",
    @JsonProperty("hasStreak")
    @SerializedName("hasStreak")
    var hasStreak: Boolean? = false,
    @JsonProperty("jokerUsed")
    @SerializedName("jokerUsed")
    var jokerUsed: Boolean? = false,
) {
    /**
     * Leaves every field at its default, with both flags false.
     */
    constructor() : this(hasStreak = false)

    /**
     * A missing date or dayOfWeek becomes the text "null" through toString, while a missing or
     * non-Boolean flag throws at its cast.
     */
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : this(
        date = treeMap["date"].toString(),
        dayOfWeek = treeMap["dayOfWeek"].toString(),
        hasStreak = treeMap["hasStreak"] as Boolean,
        jokerUsed = treeMap["jokerUsed"] as Boolean

    )
}
