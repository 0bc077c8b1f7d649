/*
 * Carries a sort direction that defaults to ascending and can be set by Jackson or Gson through
 * the direction field or built from a Gson tree map.
 */
package sorting

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

open class SortingParameters constructor(

	@JsonProperty("direction")
    @field:SerializedName("direction")
	var direction: SortingDirection? = SortingDirection.ASCENDING

	) {

	@Throws(ClassCastException::class)
	constructor(tree: LinkedTreeMap<String, Any>) : this() {

		// A missing key yields the text "null", which matches no code, so like any unknown value
		// it falls back to ASCENDING.
		val direction = tree["direction"].toString()

		this.direction = SortingDirection.fromDirection(direction) ?: SortingDirection.ASCENDING
	}

    override fun toString(): String {
        return "SortingParameters(direction=$direction)"
    }
}
