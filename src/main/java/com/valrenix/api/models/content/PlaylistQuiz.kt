/*
 * Holds a quiz's id and question count, filled by Jackson or Gson or built from a Gson tree map.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import java.util.UUID

data class PlaylistQuiz
@JsonCreator constructor( @JsonProperty("id") @SerializedName ("id") var id                  :    UUID? = null,
             @JsonProperty("numberOfQuestions") @SerializedName ("numberOfQuestions") var numberOfQuestions : Long? = 0){
        // Both keys are required here: a missing id becomes the string "null", which
        // UUID.fromString rejects, and a missing count fails the non-null Double cast.
        @Throws(ClassCastException::class)
        constructor(treeMap: LinkedTreeMap<String, Any>) : this(UUID.fromString(treeMap["id"].toString()),
                                                                (treeMap["numberOfQuestions"] as Double).toLong())
}
