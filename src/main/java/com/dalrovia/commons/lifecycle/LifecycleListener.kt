package com.dalrovia.commons.lifecycle

/**
 * Told when a lifecycle step starts and when it ends. Every member has a body, so a listener
 * overrides only the ones it needs: complete() ends in onDone(), and onDone() in onEvent().
 */
interface LifecycleListener<T> {

    fun onStart(restarting: Boolean, vararg args: T) {}

    fun onDone(isOk: Boolean, vararg args: T) {

        onEvent(isOk, *args)
    }

    fun onEvent(success: Boolean, vararg args: T) {}

    fun complete(success: Boolean) {

        // A listener of a fixed T checks the array's type: it gets an empty array of the type its onDone takes.
        val type = javaClass.methods.first { it.name == "onDone" && !it.isBridge }.parameterTypes[1].componentType

        @Suppress("UNCHECKED_CAST")
        onDone(success, *(java.lang.reflect.Array.newInstance(type, 0) as Array<out T>))
    }
}
