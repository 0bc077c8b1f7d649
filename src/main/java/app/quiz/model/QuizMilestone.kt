package app.quiz.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.dalrovia.commons.extensions.recordException

data class QuizMilestone @JsonCreator constructor(
    @JsonProperty("milestone")
    @SerializedName("milestone")
    var milestone: Milestone? = null
) {

    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : this() {

        treeMap["milestone"]?.let {

            // A ClassCastException inside the nested milestone is passed to recordException and leaves
            // milestone null. Other exceptions, such as a bad UUID, still propagate.
            try {

                @Suppress("UNCHECKED_CAST")
                milestone = Milestone(it as LinkedTreeMap<String, Any>)
            } catch (e: ClassCastException) {

                recordException(e)
            }
        }
    }

    override fun toString(): String {

        return "QuizMilestone(milestone=$milestone)"
    }
}
