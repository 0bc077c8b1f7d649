/*
 * Creates one instance lazily through create(), caches it, and hands it out through supply() and
 * aliases that all route to supply(). reset() locks the old instance if it is Lockable and swaps
 * in a fresh create() result. getIdentifier() reads the cache without creating anything.
 */
package app.factories

import app.async.Supplier
import app.identity.Identified
import app.locking.Lockable
import app.reset.Resettable
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.dalrovia.commons.extensions.validate
import com.dalrovia.commons.logging.Console

@Suppress("unused")
abstract class ResettableInstance<T> : VarargsFactory<T>, Supplier<T>, Resettable, Identified {

    @JsonProperty("instance")
    @SerializedName("instance")
    @JsonIgnore
    @Transient
    private var held: T? = null

    @Throws(InstantiationException::class)
    override fun supply(): T {

        // A null create() result leaves the cache empty, so the next call tries create() again.
        if (held == null) {

            held = create()
        }

        if (held != null) {

            val result = held!!

            // A cached object that is not Loadable stays cached, so each later call throws again
            // without calling create().
            if (result is Loadable) {

                return result

            } else {

                throw InstantiationException(
                    "${result::class.simpleName} does not " +
                            "implement ${Loadable::class.simpleName} interface"
                )
            }

        } else {

            throw InstantiationException("Object is null")
        }
    }

    // The other names callers reach the instance by.
    fun obtain(): T = supply()

    fun get(): T = supply()

    fun getInstance(): T = supply()

    fun supplyInstance(): T = supply()

    open val FACTORY: ResettableInstance<T>
        get() = this

    val factory: ResettableInstance<T>
        get() = this

    /**
     * Renamed on the JVM because the default getter name would clash with getInstance().
     */
    @get:JvmName("instanceValue")
    val instance: T
        get() = supply()

    override fun reset(): Boolean {

        val initInstanceHashCode = held?.hashCode() ?: 0
        val identifier = (if (held != null) "${held!!::class.simpleName} :: $initInstanceHashCode :: " else "") + "Reset ::"

        Console.log("$identifier START")

        held?.let {

            Console.log("$identifier To lock")

            if (it is Lockable) {

                it.lock()

                Console.log("$identifier Locked")
            }
        }

        val instanceCreated = create()

        Console.log("$identifier New instance: ${instanceCreated?.hashCode() ?: 0}")

        // Compared with equals; if create() returns an equal object, or null while nothing was
        // held, the result is false and an error is logged.
        val changed = instanceCreated != held

        held = instanceCreated

        val createdInstanceHash = held?.hashCode() ?: 0

        Console.log("$identifier New instance confirmed: $createdInstanceHash")

        if (changed) {

            Console.log("$identifier END")

        } else {

            Console.error("$identifier END: Instance was not changed")
        }

        return changed
    }

    /**
     * Uses the held object's own identifier when validate() accepts it, then its class name, then
     * this factory's class name.
     */
    override fun getIdentifier(): String? {

        if (held is Identified) {

            val identified = held as Identified
            val identifier = identified.getIdentifier()

            if (identifier != null && validate(identifier)) {

                return identifier
            }
        }

        val current = held

        return if (current != null) {

            current::class.simpleName

        } else {

            javaClass.simpleName
        }
    }
}
