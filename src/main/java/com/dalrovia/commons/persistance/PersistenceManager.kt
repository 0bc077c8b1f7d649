package com.dalrovia.commons.persistance

import com.dalrovia.commons.logging.Console
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps objects as JSON in the PersistenceStore under a name, together with the name of their
 * class. An entry whose class differs from the one asked for, or that no longer parses, reads as
 * absent.
 */
object PersistenceManager {

    @JvmField
    val DEBUG = AtomicBoolean(false)

    private const val TYPE_SUFFIX = "#type"

    private val gson = Gson()

    fun save(name: String, data: Any): Boolean {

        val json = gson.toJson(data)

        val saved = PersistenceStore.put(name + TYPE_SUFFIX, data.javaClass.name) &&
                PersistenceStore.put(name, json)

        log("Save '$name' (${data.javaClass.simpleName}): $saved")

        return saved
    }

    fun <T> load(name: String, type: Class<T>): T? {

        val json = PersistenceStore.get(name) ?: return null

        if (PersistenceStore.get(name + TYPE_SUFFIX) != type.name) {

            log("Load '$name': stored type differs from ${type.name}")

            return null
        }

        return try {

            gson.fromJson(json, type).also { log("Load '$name': ${it != null}") }

        } catch (e: JsonParseException) {

            Console.error(e, "Persistence :: Load '$name' failed")

            null
        }
    }

    fun contains(name: String) = PersistenceStore.contains(name)

    fun delete(name: String): Boolean = PersistenceStore.remove(listOf(name, name + TYPE_SUFFIX))

    /**
     * Deletes every entry except those holding one of the kept classes.
     */
    fun deleteAll(keep: Collection<Class<*>>): Boolean {

        val kept = keep.map { it.name }.toSet()

        val names = PersistenceStore.keys().filter { it.endsWith(TYPE_SUFFIX) }
            .map { it.removeSuffix(TYPE_SUFFIX) }
            .filter { PersistenceStore.get(it + TYPE_SUFFIX) !in kept }

        log("Delete all but ${kept.size} classes: ${names.size} entries")

        return PersistenceStore.remove(names.flatMap { listOf(it, it + TYPE_SUFFIX) })
    }

    private fun log(message: String) {

        if (DEBUG.get()) {

            Console.debug("Persistence :: $message")
        }
    }
}
