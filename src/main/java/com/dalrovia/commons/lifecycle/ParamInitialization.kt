package com.dalrovia.commons.lifecycle

/**
 * A component initialized once with a parameter, returning a result.
 */
interface ParamInitialization<R, P> {

    fun isInitialized(): Boolean

    fun isNotInitialized(): Boolean

    fun initialize(param: P): R

    fun onError(e: Exception?)
}
