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

    // The random UUID that getId filled in for an unset id; an entity that still holds it is unsaved.
    private var generatedId: UUID? = null

    override fun isSaved(): Boolean {
        return getId() != generatedId
    }

    override fun generateId(): UUID {
        return UUID.randomUUID().also { generatedId = it }
    }
}
