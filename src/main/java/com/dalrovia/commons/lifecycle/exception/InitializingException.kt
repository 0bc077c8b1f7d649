package com.dalrovia.commons.lifecycle.exception

/**
 * A call arrived while the component was still initializing.
 */
class InitializingException(who: String) : IllegalStateException("$who is initializing")
