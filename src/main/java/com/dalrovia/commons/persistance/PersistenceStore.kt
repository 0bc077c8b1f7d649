package com.dalrovia.commons.persistance

import android.content.Context
import android.content.SharedPreferences
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.logging.Console
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The key-value store under the persistence layer: one private SharedPreferences file, written
 * synchronously so a stored value is on disk when put returns.
 */
object PersistenceStore {

    @JvmField
    val DEBUG = AtomicBoolean(false)

    private const val FILE_NAME = "dalrovia_persistence"

    @Volatile
    private var preferences: SharedPreferences? = null

    @Synchronized
    fun initialize(context: Context) {

        preferences = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

        log("Opened")
    }

    fun isOpen() = preferences != null

    /**
     * Drops the open store; the next access opens it again. Returns false when it was not open.
     */
    @Synchronized
    fun close(): Boolean {

        val open = preferences != null

        preferences = null

        log("Closed: $open")

        return open
    }

    fun put(key: String, value: String): Boolean = store().edit().putString(key, value).commit()

    fun get(key: String): String? = store().getString(key, null)

    fun contains(key: String) = store().contains(key)

    fun remove(keys: Collection<String>): Boolean {

        val editor = store().edit()

        keys.forEach { editor.remove(it) }

        return editor.commit()
    }

    fun keys(): Set<String> = store().all.keys.toSet()

    @Synchronized
    private fun store(): SharedPreferences {

        preferences?.let { return it }

        initialize(BaseApplication.takeContext())

        return preferences!!
    }

    private fun log(message: String) {

        if (DEBUG.get()) {

            Console.debug("Persistence :: Store :: $message")
        }
    }
}
