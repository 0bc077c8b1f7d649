/*
 * Keeps a typed key-value store for boolean, string and long values inside the Settings object
 * held by ApplicationHolder, and registers two player controllers with PlayerManager when
 * initialised. Each put reads current(), writes into the map for its type, commits the whole
 * Settings and returns true. It returns false when current() is null or throws
 * IllegalStateException. Each get returns the stored value, or the caller's default when the
 * settings, map or key are missing. markUserObtained sets hasUser and falls back to fresh defaults
 * when the stored data cannot be read as Settings.
 */
package com.valrenix.core.settings

import android.annotation.SuppressLint
import app.async.Supplier
import app.context.ApplicationHolder
import app.factories.Loadable
import app.factories.ResettableInstance
import app.loading.Lifecycle
import app.player.PlayerController
import app.player.PlayerManager
import app.player.PlayerSettings
import app.prefs.BooleanSource
import app.prefs.LongSource
import app.prefs.StringSource
import app.resources3.MediaSource
import app.storage.BooleanSink
import app.storage.LongSink
import app.storage.StringSink
import com.dalrovia.commons.extensions.reportError
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.media.player.base.PlayerBase
import com.valrenix.core.playing.DefaultPlayerSettingsManager
import java.util.UUID

@SuppressLint("StaticFieldLeak")
class SettingsManager private constructor() : ApplicationHolder<Settings>(), LongSource, LongSink,
    Lifecycle, StringSource, StringSink, BooleanSource, BooleanSink, Loadable {

    /**
     * The constructor is private, so instances come only from this companion; create ignores its
     * params.
     */
    companion object : ResettableInstance<SettingsManager>() {

        override fun create(vararg params: Any?): SettingsManager = SettingsManager()
    }

    /**
     * Handed to DefaultPlayerSettingsManager so that controller can reach this manager instance.
     */
    private val listener = object : Supplier<SettingsManager> {

        override fun supply(): SettingsManager = this@SettingsManager
    }

    private val playerSettingsProvider = PlayerSettingsProvider()

    private val playingController = DefaultPlayerSettingsManager(listener)

    private val preferencesName = "yuno_settings"

    override fun isActiveState() = true

    override fun logTag() = "SettingsManager :: ${this.hashCode()} :: ${prefName()} ::"

    override fun prefName() = preferencesName

    fun playerSupported() = PlayerManager.isSupported()

    /**
     * The DefaultPlayerSettingsManager is registered with 0 and the provider with 1, in that
     * order.
     */
    override fun onInit() {

        val manager = PlayerManager

        manager.register(playingController, 0)
        manager.register(playerSettingsProvider, 1)
    }

    override fun isSavedState() = true

    /**
     * Dispatches on the runtime type of value: putValue("k", 5L) goes to putLong, while
     * putValue("k", 5) is an Int, stores nothing and returns false.
     */
    fun <T> putValue(key: String, value: T): Boolean {

        return when (value) {

            is Boolean -> putBoolean(key, value)

            is String -> putString(key, value)

            is Long -> putLong(key, value)

            else -> false
        }
    }

    /**
     * The branch is picked from the type of default, so the unchecked cast back to T matches it.
     * getValue("k", 3) is an Int and returns 3 without any lookup.
     */
    fun <T> getValue(key: String, default: T): T {

        return when (default) {

            is Boolean -> getBoolean(key, default) as T

            is String -> {

                val result = getString(key, default)

                (result ?: default) as T
            }

            is Long -> getLong(key, default) as T

            else -> default
        }
    }

    /**
     * If userFlags is null, the put is skipped but commit still runs and true is returned.
     */
    override fun putBoolean(key: String, value: Boolean): Boolean {

        try {

            current()?.apply {

                userFlags?.put(key, value)

                // The whole Settings object is committed after every single change.
                commit(this)

                return true
            }

        } catch (e: IllegalStateException) {

            Console.error(e)
        }

        return false
    }

    /**
     * A stored value leaves the method early from inside the nested blocks. A null Settings, null
     * map, missing key or IllegalStateException all fall through to default.
     */
    override fun getBoolean(key: String, default: Boolean): Boolean {

        try {

            current()?.apply {

                userFlags?.apply {

                    this[key]?.let {

                        return it
                    }
                }
            }

        } catch (e: IllegalStateException) {

            Console.error(e)
        }

        return default
    }

    override fun putLong(key: String, value: Long): Boolean {

        try {

            current()?.apply {

                userLongValues?.put(key, value)

                commit(this)

                return true
            }

        } catch (e: IllegalStateException) {

            Console.error(e)
        }

        return false
    }

    override fun getLong(key: String, default: Long): Long {

        try {

            current()?.apply {

                userLongValues?.apply {

                    this[key]?.let { return it }
                }
            }

        } catch (e: IllegalStateException) {

            Console.error(e)
        }

        return default
    }

    override fun putString(key: String, value: String): Boolean {

        try {

            Console.log("SettingsManager.putString: key=$key, value=$value")

            current()?.apply {

                userValues?.put(key, value)

                commit(this)

                return true
            }

        } catch (e: IllegalStateException) {

            Console.error(e)
        }

        return false
    }

    override fun getString(key: String, defaultValue: String): String {

        try {

            current()?.apply {

                userValues?.apply {

                    this[key]?.let { return it }
                }
            }

        } catch (e: IllegalStateException) {

            Console.error(e)
        }

        return defaultValue
    }

    override fun createSettings() = Settings()

    /**
     * Any failure, including a missing Settings, ends as a new RuntimeException thrown after
     * reportError, without the original exception attached as its cause.
     */
    @Throws(RuntimeException::class)
    fun markUserObtained() {

        try {

            var settings: Settings?

            try {

                settings = current()

            } catch (e: ClassCastException) {

                e.reportError()

                // Stored data has an incompatible type, so fresh defaults replace it
                val correctSettings = Settings()

                // If storing the defaults fails, the error is only reported, and the fresh
                // Settings is still marked and committed below.
                try {

                    store(correctSettings)

                } catch (e: Exception) {

                    e.reportError()
                }

                settings = correctSettings
            }

            settings?.apply {

                hasUser = true

                commit(this)
            }

            // A null result throws IllegalArgumentException, which the outer catch reports and
            // converts into RuntimeException.
            if (settings != null) {

                return
            }

            throw IllegalArgumentException("No settings found")

        } catch (e: Exception) {

            e.reportError()

            throw RuntimeException("Failed to mark user obtained")
        }
    }

    /**
     * Controller that serves player state from the stored Settings. It has no general levels, and
     * its volume is fixed at 0f.
     */
    private class PlayerSettingsProvider : PlayerController() {

        override fun getLevels(): Pair<MediaSource, Float>? {

            Console.warning("Getting playable not supported")

            return null
        }

        /**
         * A player whose source is set yields that source paired with 0f; a player without one
         * yields null.
         */
        override fun getLevelsFor(player: PlayerBase): Pair<MediaSource, Float>? {

            val src = player.source

            return if (src != null) {

                src to 0f

            } else {

                null
            }
        }

        override fun getVolume(id: UUID?): Float? = 0f

        override fun release() {

            Console.warning("Saving not supported")
        }

        /**
         * The class is nested but not inner, so it reaches the settings through the companion's
         * obtain(). It throws when current() or its playerSettings is null.
         */
        @Throws(IllegalStateException::class)
        override fun getState(): PlayerSettings {

            val settings = SettingsManager.obtain().current()

            settings?.apply {

                playerSettings?.let { return it }
            }

            throw IllegalStateException(
                "Single player Settings manager has not " +
                        "provided default player settings"
            )
        }
    }
}
