/*
 * Maps each event type to its sent name, "page_view" or "CompleteRegistration", and wraps it as an
 * AnalyticsSink through asParam. The companion functions return these sinks directly.
 */
package com.valrenix.core.analytics.yuno

import com.dalrovia.analytics.AnalyticsSink
import com.dalrovia.analytics.asParam

enum class EventType(eventName: String) {

    PageView(eventName = "page_view"),
    CompleteRegistration(eventName = "CompleteRegistration");

    private val event: String = eventName

    companion object {

        fun completeRegistrationEvent(): AnalyticsSink<*> {

            return CompleteRegistration.getEvent()
        }

        fun pageViewEvent(): AnalyticsSink<*> {

            return PageView.getEvent()
        }
    }

    fun getEvent() = event.asParam()

}
