/*
 * Describes one mission task as an immutable JSON-mapped record whose keys match the property
 * names for both Jackson and Gson.
 */
package app.missions

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

/**
 * Every field is a non-null val with no default, so Kotlin callers must supply all five values;
 * both item counts are held as Long.
 */
data class Task @JsonCreator constructor(

        @JsonProperty(value = "completedItems")
        @SerializedName(value = "completedItems")
        val completedItems: Long,

        @JsonProperty(value = "requiredItems")
        @SerializedName(value = "requiredItems")
        val requiredItems: Long,

        @JsonProperty(value = "task")
        @SerializedName(value = "task")
        val task: String,

        @JsonProperty(value = "taskType")
        @SerializedName(value = "taskType")
        val taskType: String,

        @JsonProperty(value = "title")
        @SerializedName(value = "title")
        val title: String
)
