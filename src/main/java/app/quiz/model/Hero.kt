/*
 * Holds a hero's UUID and name under the JSON keys id and name for both Jackson and Gson, and can
 * also be built from an untyped Gson tree map.
 */
package app.quiz.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import java.util.UUID

data class Hero @JsonCreator constructor(
    @JsonProperty("id")
    @SerializedName("id")
    var heroId: UUID? = null,
    @JsonProperty("name")
    @SerializedName("name")
    var heroName: String? = null
) {

    constructor() : this(null, "")

    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : this() {

        // A missing id leaves heroId null, while a non-UUID string makes UUID.fromString throw
        // IllegalArgumentException.
        treeMap["id"]?.let { size ->

            heroId = UUID.fromString(size.toString())
        }

        heroName = treeMap["name"].toString()
    }

    override fun toString(): String {

        return "Hero(id=$heroId, name=$heroName)"
    }
}
