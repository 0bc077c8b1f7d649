package com.dalrovia.commons.lifecycle

/**
 * A part of the app with a name for the logs that can be switched on or off.
 */
interface LifecycleComponent {

    fun isEnabled(): Boolean

    fun getWho(): String
}
