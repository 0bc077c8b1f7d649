/*
 * Wraps a list of Task entries under the single JSON key "tasks" for Jackson and Gson.
 */
package app.missions

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class Missions @JsonCreator constructor(

        @JsonProperty(value = "tasks")
        @SerializedName(value = "tasks")
        var tasks: MutableList<Task>? = mutableListOf()
)
