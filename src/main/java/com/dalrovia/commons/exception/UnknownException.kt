package com.dalrovia.commons.exception

/**
 * A failure with no known cause, for example a flow that ended without a result.
 */
class UnknownException private constructor(message: String) : IllegalStateException(message) {

    companion object {

        @JvmStatic
        fun create(): UnknownException = UnknownException("Unknown error")
    }
}
