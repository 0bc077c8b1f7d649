/*
 * Specializes Entity for Long ids: an unset id is filled with 0L by getId, and isSaved counts 0L
 * as unsaved.
 */
package app.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.google.gson.internal.LinkedTreeMap

abstract class LongIdEntity : Entity<Long> {

    @JsonCreator
    constructor() : super()

    @Throws(ClassCastException::class)
    constructor(data: LinkedTreeMap<String, Any>) : super(data) {
        // The map value must be a Double, e.g. 42.0 becomes 42L.
        setId((data["id"] as Double).toLong())
    }

    override fun isSaved(): Boolean {
        return getId() != null && getId() != 0L
    }

    override fun generateId(): Long {
        return 0L
    }
}
