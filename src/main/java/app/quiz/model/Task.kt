/*
 * Describes a task as a required-item count plus three text fields, mapped under the same keys for
 * Gson and Jackson. The tree-map constructor turns the text fields into strings with toString, so
 * absent ones become "null". It then casts requiredItems from Double, so a missing or non-numeric
 * count throws.
 */
package app.quiz.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

data class Task @JsonCreator constructor(

    @SerializedName("requiredItems")
    @JsonProperty("requiredItems")
    var requiredItems: Long? = DEFAULT_LONG_VALUE,

    @SerializedName("type")
    @JsonProperty("type")
    var type: String? = "",

    @SerializedName("name")
    @JsonProperty("name")
    var name: String? = "",

    @SerializedName("title")
    @JsonProperty("title")
    var title: String? = ""

) {

    companion object {

        private const val DEFAULT_LONG_VALUE = 0L
    }

    constructor() : this(

        DEFAULT_LONG_VALUE,
        "",
        "",
        ""
    )

    // Builds from a Gson tree map, where numbers arrive as Double
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : this() {

        // Text fields are converted without a cast and cannot throw.
        name = treeMap["name"].toString()

        type = treeMap["type"].toString()

        title = treeMap["title"].toString()

        // Only this line can fail; a stored 2.7 is truncated to 2 required items.
        requiredItems = (treeMap["requiredItems"] as Double).toLong()
    }
}
