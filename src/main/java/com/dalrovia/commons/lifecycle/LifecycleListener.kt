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

        onDone(success)
    }
}
