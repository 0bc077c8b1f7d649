/*
 * Carries one quiz answer, mapped to the same JSON keys for both Jackson and Gson. It can also be
 * built from a Gson LinkedTreeMap.
 */
package app.quiz

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

/**
 * NON_NULL makes Jackson leave out null fields when it serializes.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class AnswerDto @JsonCreator constructor(
    @JsonProperty("pairId") @SerializedName("pairId")
    val pairId: String? = null,

    @JsonProperty("id") @SerializedName("id")
    val id: String? = null,

    @JsonProperty("order") @SerializedName("order")
    val order: Int? = null,

    @JsonProperty("value") @SerializedName("value")
    val value: String? = null
) {
    /**
     * A missing key turns a string field into the text "null", because toString on a null gives
     * that. Gson stores untyped numbers as Double, so order must be a Double or absent: 2.9
     * becomes 2, and any other type throws.
     */
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) :
            this(
                pairId = treeMap["pairId"].toString(),
                id = treeMap["id"].toString(),
                order = (treeMap["order"] as Double?)?.toInt(),
                value = treeMap["value"].toString()
            )

    override fun toString(): String {
        return "AnswerDTO(pairId=$pairId, id=$id, order=$order, value=$value)"
    }
}
