package com.dalrovia.commons.net.connectivity

/**
 * How a connectivity check treats a missing network. With DO_NOT_BLOCK the check answers at once.
 */
enum class ConnectionBlockState {

    DO_NOT_BLOCK
}

typealias ConnectionBlockingBehavior = ConnectionBlockState
