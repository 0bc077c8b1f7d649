/*
 * Holds a reward's four text fields under matching Gson and Jackson keys. An instance is built by
 * Jackson through the annotated constructor, with empty strings by the no-argument constructor, or
 * from a Gson LinkedTreeMap. The tree-map constructor overwrites all four fields with toString, so
 * values that are not strings are turned into text.
 */
package app.quiz.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

data class Reward @JsonCreator constructor(

    @SerializedName("action")
    @JsonProperty("action")
    var action: String? = "",

    @SerializedName("language")
    @JsonProperty("language")
    var language: String? = "",

    @SerializedName("name")
    @JsonProperty("name")
    var name: String? = "",

    @SerializedName("title")
    @JsonProperty("title")
    var title: String? = ""

) {

    constructor() : this(

        "",
        "",
        "",
        ""
    )

    // Builds from a Gson tree map; missing values become "null"
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : this() {

        // toString does not cast, so a numeric name parsed by Gson as 5.0 is stored as "5.0".
        name = treeMap["name"].toString()

        title = treeMap["title"].toString()

        action = treeMap["action"].toString()

        language = treeMap["language"].toString()
    }
}
