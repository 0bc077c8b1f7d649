/*
 * Defines a sink for analytics parameters; both companion factories wrap it in an
 * AnalyticsTracker.
 */
package com.dalrovia.analytics

interface AnalyticsBackend {

    fun track(vararg params: AnalyticsParam<*>)

    companion object {

        fun create(backend: AnalyticsBackend) = AnalyticsTracker(backend)

        fun trackable(backend: AnalyticsBackend) = create(backend)
    }
}
