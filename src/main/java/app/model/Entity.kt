package app.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

/**
 * The id stays null until setId runs or getId first fills it from generateId.
 */
abstract class Entity<I> @JsonCreator constructor() {

    @JsonProperty("id")
    @SerializedName("id")
    private var id: I? = null

    @Throws(ClassCastException::class)
    constructor(data: LinkedTreeMap<String, Any>) : this()

    /**
     * Gets the ID of this entity.
     * If no ID is set yet, a new one is generated and stored first.
     *
     * @return the entity's id.
     */
    open fun getId(): I? {
        if (id == null) {
            // The generated id is stored, so later calls return the same value instead of
            // generating again.
            setId(generateId())
        }
        return id
    }

    abstract fun isSaved(): Boolean

    abstract fun generateId(): I

    fun setId(id: I) {
        this.id = id
    }
}
