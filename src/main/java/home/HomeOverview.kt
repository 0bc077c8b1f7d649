/*
 * Holds one home overview entry as a mutable data class that Jackson builds through its annotated
 * primary constructor and Gson maps by the same field names. The secondary constructor fills the
 * same fields from an already parsed Gson LinkedTreeMap: it reads every key into locals,
 * converting numbers and UUID strings, and assigns the properties only after all reads succeed.
 */
package home

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.dalrovia.commons.persistance.Persistence
import java.util.ArrayList
import java.util.UUID

data class HomeOverview @JsonCreator constructor(

    @SerializedName("id")
    @JsonProperty("id")
    var id: UUID? = null,

    @SerializedName("order")
    @JsonProperty("order")
    var order: Long? = 0,

    @SerializedName("image")
    @JsonProperty("image")
    var image: String? = "",

    @SerializedName("name")
    @JsonProperty("name")
    var name: String? = "",

    @SerializedName("numberOfQuestions")
    @JsonProperty("numberOfQuestions")
    var numberOfQuestions: Long? = 0,

    @SerializedName("numberOfStories")
    @JsonProperty("numberOfStories")
    var numberOfStories: Long? = 0,

    @SerializedName("questions")
    @JsonProperty("questions")
    var questions: List<UUID>? = listOf(),

    @SerializedName("stories")
    @JsonProperty("stories")
    var stories: List<UUID>? = listOf()

) {

    // Builds the model from a Gson tree map, where JSON numbers arrive as Double
    constructor(treeMap: LinkedTreeMap<String, Any>) : this() {

        // A missing key yields the text "null" here rather than an exception, because toString is
        // called on the nullable lookup.
        val name = treeMap["name"].toString()

        val image = treeMap["image"].toString()

        // A value such as 3.0 becomes 3L, a fractional 2.9 truncates to 2, and a missing key makes
        // the cast throw.
        val order = (treeMap["order"] as Double).toLong()

        val id = UUID.fromString(treeMap["id"].toString())

        // The cast does not check element types, so a non-string element fails only inside
        // Persistence.toUuidList.
        val stories = Persistence.toUuidList(
            treeMap["stories"] as ArrayList<String>
        )

        val questions = Persistence.toUuidList(
            treeMap["questions"] as ArrayList<String>
        )

        val numberOfStories = (treeMap["numberOfStories"] as Double).toLong()

        val numberOfQuestions = (treeMap["numberOfQuestions"] as Double).toLong()

        this.id = id
        this.order = order
        this.image = image
        this.name = name
        this.questions = questions
        this.stories = stories
        this.numberOfQuestions = numberOfQuestions
        this.numberOfStories = numberOfStories

    }

}
