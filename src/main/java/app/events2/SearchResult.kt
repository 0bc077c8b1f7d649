/*
 * Wraps a single result under the key "result" for both Gson and Jackson serialization.
 */
package app.events2

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class SearchResult<T> @JsonCreator constructor(
    @SerializedName("result") @JsonProperty("result") val result: T
)
