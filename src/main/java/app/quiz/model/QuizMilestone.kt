package app.quiz.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.dalrovia.commons.extensions.q_2

data class QuizMilestone @JsonCreator constructor(
    @JsonProperty("milestone")
    @SerializedName("milestone")
    var milestone: Milestone? = null
) {

    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : this() {

        treeMap["milestone"]?.let {

            // A ClassCastException inside the nested milestone is passed to q_2.q0 and leaves
            // milestone null. Other exceptions, such as a bad UUID, still propagate.
            try {

                @Suppress("UNCHECKED_CAST")
                milestone = Milestone(it as LinkedTreeMap<String, Any>)
            } catch (e: ClassCastException) {

                q_2.q0(e)
            }
        }
    }

    override fun toString(): String {

        return "QuizMilestone(milestone=$milestone)"
    }
}
