/*
 * Sends a typed analytics event through AnalyticsManager from two sinks: the first supplies the
 * category and the second the type, both as Strings. Fewer than two sinks throws
 * AnalyticsParametersCountException before START is logged, and extra sinks are ignored. After
 * that point, any exception in the body is passed to recordException instead of leaving track.
 * This covers a non-String value failing the cast and the null-parameter exception.
 */
package com.valrenix.core.analytics.yuno

import app.async.ResultHandler
import com.dalrovia.analytics.AnalyticsBackend
import com.dalrovia.analytics.AnalyticsSink
import com.dalrovia.analytics.exception.AnalyticsNullParameterException
import com.dalrovia.analytics.exception.AnalyticsParametersCountException
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.analytics.AnalyticsManager

class YunoAnalytics : AnalyticsBackend {

    private val logPrefix = "Analytics :: Yuno ::"

    @Throws(IllegalArgumentException::class)
    override fun track(vararg params: AnalyticsSink<*>) {

        if (params.size < 2) {

            throw AnalyticsParametersCountException(2)
        }

        Console.log("$logPrefix START")

        try {

            val manager = AnalyticsManager.instance

            val handler = object : ResultHandler<Unit> {

                override fun onSuccess(value: Unit) {

                    Console.log("$logPrefix END")

                }

                override fun onError(error: Throwable) {

                    Console.error("$logPrefix ERROR: ${error.message}")

                    Console.error(error)

                }
            }

            if (params.isNotEmpty()) {

                val eventCategory: String? = params[0]?.supply() as String?

                val eventType: String? = params[1]?.supply() as String?

                if (eventCategory != null && eventType != null) {

                    // Sent only when both values are present; the handler logs END on success, or
                    // the error's message and the error itself.
                    manager.sendTypedEvent(eventCategory, eventType, handler)
                }

                if (eventCategory == null || eventType == null) {

                    throw AnalyticsNullParameterException()
                }
            }

        } catch (e: Exception) {

            e.recordException()
        }
    }
}
