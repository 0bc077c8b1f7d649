package com.dalrovia.commons.lifecycle.exception

/**
 * The component is not initialized, or its initialization failed.
 */
class NotInitializedException(who: String) : IllegalStateException("$who is not initialized")
