package com.valrenix.api.managers.analytics

import android.annotation.SuppressLint
import app.async.ResultHandler
import app.context.ApplicationHolder
import app.factories.Loadable
import app.factories.ResettableInstance
import com.valrenix.api.services.analytics.AnalyticsService

/**
 * ApplicationHolder keeps a reference to the application, which is what the suppressed
 * static-field-leak lint warning concerns.
 */
@SuppressLint("StaticFieldLeak")
class AnalyticsManager private constructor() : ApplicationHolder<Unit>(),
    Loadable {

    private val tag: String = "analytics"
    private var active = false

    override fun isActive(): Boolean = active
    override fun getLogPrefix(): String = "Analytics :: Manager :: ${hashCode()} ::"
    override fun getSubsystemName(): String = tag

    // ---- Analytics Actions (delegate to service via application) ----
    fun sendEvent(data: Pair<String, String>, callback: ResultHandler<Unit>) {
        // A new service is built from the current application on every call, so nothing is reused
        // between events. The cast throws ClassCastException if the factory's service does not
        // implement AnalyticsActions.
        val service = AnalyticsService.createServiceWrapper(takeApplication()) as AnalyticsService.AnalyticsActions
        service.onboarding(data, callback)
    }

    fun sendTypedEvent(type: String, value: String, callback: ResultHandler<Unit>) {
        val service = AnalyticsService.createServiceWrapper(takeApplication()) as AnalyticsService.AnalyticsActions
        service.fireEvent(type, value, callback)
    }

    fun sendEventLists(data: Pair<String, List<String>>, callback: ResultHandler<Unit>) {
        val service = AnalyticsService.createServiceWrapper(takeApplication()) as AnalyticsService.AnalyticsActions
        service.onboardingMultiple(data, callback)
    }

    /**
     * create ignores params and always returns a fresh manager.
     */
    companion object: ResettableInstance<AnalyticsManager>() {
        override fun create(vararg params: Any): AnalyticsManager = AnalyticsManager()
    }

}
