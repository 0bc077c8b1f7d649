package com.dalrovia.commons.messaging.firebase

import android.content.Context
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.logging.Console
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.xmlpull.v1.XmlPullParser

/**
 * The remote configuration of the app. There is no Remote Config backend to fetch from, so the
 * active values are the defaults the app ships in `res/xml/remote_config_defaults.xml` (the
 * Firebase `defaultsMap` format: `<entry><key>…</key><value>…</value></entry>`), found by name
 * as Firebase finds its own resources. Without that file there are no values.
 */
object RemoteConfigManager {

    private const val TAG = "RemoteConfig ::"

    private const val DEFAULTS = "remote_config_defaults"

    private val loaded = AtomicBoolean()

    fun isLoaded() = loaded.get()

    /**
     * Reads the defaults and makes them the active values. Blocks until done.
     */
    @Synchronized
    fun load() {

        val values = readDefaults(BaseApplication.takeContext())

        RemoteConfigurations.activate(values)
        loaded.set(true)

        Console.log("$TAG Loaded ${values.size} values")
    }

    /**
     * Loads again, e.g. after the language changed (keys carry the locale).
     */
    fun reload() {

        loaded.set(false)
        load()
    }

    private fun readDefaults(context: Context): Map<String, FirebaseRemoteConfigValue> {

        val values = HashMap<String, FirebaseRemoteConfigValue>()
        val id = context.resources.getIdentifier(DEFAULTS, "xml", context.packageName)

        if (id == 0) {

            Console.warning("$TAG No $DEFAULTS resource")
            return values
        }

        val parser = context.resources.getXml(id)

        try {

            var key: String? = null
            var value: String? = null
            var tag: String? = null

            while (parser.next() != XmlPullParser.END_DOCUMENT) {

                when (parser.eventType) {

                    XmlPullParser.START_TAG -> tag = parser.name

                    XmlPullParser.TEXT -> when (tag) {

                        "key" -> key = parser.text.trim()
                        "value" -> value = parser.text
                    }

                    XmlPullParser.END_TAG -> {

                        if (parser.name == "entry" && key != null) {

                            values[key] = ConfigValue(value ?: "")
                            key = null
                            value = null
                        }

                        tag = null
                    }
                }
            }

        } finally {

            parser.close()
        }

        return values
    }

    /**
     * A value read as Remote Config reads it: booleans from the usual true and false spellings.
     */
    private class ConfigValue(private val value: String) : FirebaseRemoteConfigValue {

        override fun asString() = value

        override fun asBoolean() = when (value.trim().lowercase()) {

            "1", "true", "t", "yes", "y", "on" -> true
            "0", "false", "f", "no", "n", "off", "" -> false
            else -> throw IllegalArgumentException("[$value] cannot be converted to a boolean")
        }

        override fun toString() = value
    }
}

/**
 * The active remote values, by key.
 */
object RemoteConfigurations {

    @Volatile
    private var values: ConcurrentHashMap<String, FirebaseRemoteConfigValue>? = null

    /**
     * Null until [RemoteConfigManager.load] has run.
     */
    fun obtain(): Map<String, FirebaseRemoteConfigValue>? = values

    internal fun activate(active: Map<String, FirebaseRemoteConfigValue>) {

        values = ConcurrentHashMap(active)
    }
}

/**
 * Reloads the remote configuration.
 */
object FirebaseManager {

    fun reload() = RemoteConfigManager.reload()
}
