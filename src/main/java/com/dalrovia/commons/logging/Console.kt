package com.dalrovia.commons.logging

import android.util.Log

/**
 * One logging front for the whole app, written to android.util.Log under a single tag. Every
 * member is static for the Java callers. A null message is written as "null", never dropped.
 */
object Console {

    const val TAG = "Console"

    @JvmStatic
    fun log(message: String?) {

        Log.i(TAG, message.toString())
    }

    @JvmStatic
    fun log(error: Throwable?) {

        Log.i(TAG, error?.message.toString(), error)
    }

    @JvmStatic
    fun log(message: String?, error: Throwable?) {

        Log.i(TAG, message.toString(), error)
    }

    @JvmStatic
    fun info(message: String?) {

        Log.i(TAG, message.toString())
    }

    @JvmStatic
    fun debug(message: String?) {

        Log.d(TAG, message.toString())
    }

    @JvmStatic
    fun warning(message: String?) {

        Log.w(TAG, message.toString())
    }

    /**
     * The detail follows the message on the same line, e.g. "Callable :: timeout".
     */
    @JvmStatic
    fun warning(message: String?, detail: String?) {

        Log.w(TAG, "$message :: $detail")
    }

    @JvmStatic
    fun error(message: String?) {

        Log.e(TAG, message.toString())
    }

    @JvmStatic
    fun error(error: Throwable?) {

        Log.e(TAG, error?.message.toString(), error)
    }

    /**
     * The error first. Named arguments pick an overload by name: (message =, error =) the one
     * below, (message =, tr =) this one.
     */
    @JvmStatic
    fun error(tr: Throwable?, message: String?) {

        Log.e(TAG, message.toString(), tr)
    }

    @JvmStatic
    fun error(message: String?, error: Throwable?) {

        Log.e(TAG, message.toString(), error)
    }

    /**
     * The first Throwable among the arguments goes out with its stack trace; the other arguments
     * are appended to the message.
     */
    @JvmStatic
    fun error(message: String?, vararg args: Any?) {

        val error = args.firstOrNull { it is Throwable } as Throwable?
        val rest = args.filter { it !is Throwable }

        val text = if (rest.isEmpty()) message.toString() else "$message :: ${rest.joinToString()}"

        Log.e(TAG, text, error)
    }
}
