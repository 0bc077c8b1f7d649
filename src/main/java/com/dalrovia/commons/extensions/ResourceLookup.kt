package com.dalrovia.commons.extensions

import android.content.Context
import com.dalrovia.commons.application.BaseApplication

/**
 * Resources found by name, for code that holds names instead of generated ids. Strings come in
 * the language the context is set to, the app's own by default.
 */
object ResourceLookup {

    /**
     * The id of the drawable with that name, or null when there is none.
     */
    @JvmStatic
    fun drawableId(name: String): Int? {

        val context = BaseApplication.takeContext()
        val id = context.resources.getIdentifier(name, "drawable", context.packageName)

        return if (id != 0) id else null
    }

    /**
     * The string with that name; a missing one gives the key itself, so the gap shows on screen.
     */
    @JvmStatic
    @JvmOverloads
    fun localized(key: String, context: Context? = null): String {

        val ctx = context ?: BaseApplication.takeContext()
        val id = ctx.resources.getIdentifier(key, "string", ctx.packageName)

        return if (id != 0) ctx.getString(id) else key
    }

    /**
     * The shape Java callers use for localized(key) with the default context: bit 1 of mask set
     * means no context was given. The last argument is not read.
     */
    @JvmStatic
    fun localized(key: String, context: Context?, mask: Int, marker: Any?): String =
        localized(key, if (mask and 1 != 0) null else context)

    @JvmStatic
    fun localizedFormatted(key: String, vararg args: Any): String = String.format(localized(key), *args)
}
