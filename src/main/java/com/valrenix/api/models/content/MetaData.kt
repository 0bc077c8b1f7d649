/*
 * Stores one key and value string pair, filled by Jackson or Gson, or copied from a Gson
 * LinkedTreeMap.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

data class MetaData @JsonCreator constructor(
    @JsonProperty("key")
    @SerializedName("key")
    var key: String? = "",

    @JsonProperty("value")
    @SerializedName("value")
    var value: String? = "",
) {
    constructor() : this("", "")

    /**
     * No cast happens here: toString turns a missing entry into the text "null" and any other
     * value into its string form, such as 5.0 for a number Gson parsed as a Double.
     */
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : this(
        key = treeMap["key"].toString(),
        value = treeMap["value"].toString()
    )
}
