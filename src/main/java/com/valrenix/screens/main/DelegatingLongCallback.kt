/*
 * Passes a Long result or an error unchanged to the wrapped handler. Success is routed through
 * deliverLong, which can also be called directly to reach the same delegate.
 */
package com.valrenix.screens.main

import app.async.ResultHandler

private class DelegatingLongCallback constructor(
    private val delegate: ResultHandler<Long>,
) : ResultHandler<Long> {

    override fun onSuccess(value: Long) {

        deliverLong(value)
    }

    internal fun deliverLong(value: Long) {

        delegate.onSuccess(value)
    }

    override fun onError(error: Throwable) {

        delegate.onError(error)
    }
}
