package app.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.google.gson.internal.LinkedTreeMap
import java.util.UUID

abstract class UuidEntity : Entity<UUID> {

    @JsonCreator
    constructor() : super()

    @Throws(ClassCastException::class)
    constructor(data: LinkedTreeMap<String, Any>) : super(data) {
        // Any value whose text is not in UUID form makes fromString throw
        // IllegalArgumentException.
        setId(UUID.fromString(data["id"].toString()))
    }

    override fun isSaved(): Boolean {
        // getId never returns null here, because an unset id is first filled with a random UUID.
        return getId() != null
    }

    override fun generateId(): UUID {
        return UUID.randomUUID()
    }
}
