/*
 * Sends one Firebase Analytics event per track call. The first sink supplies the event name and an
 * optional second sink supplies one parameter; later sinks are ignored.
 */
package secondary

import android.os.Bundle
import com.dalrovia.analytics.AnalyticsBackend
import com.dalrovia.analytics.AnalyticsSink
import com.dalrovia.analytics.exception.AnalyticsNullParameterException
import com.dalrovia.analytics.exception.AnalyticsParametersCountException
import com.dalrovia.commons.application.BaseApplication
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Firebase Analytics. The first parameter is the event name; a second one, a "key:value" text or a
 * Pair, becomes one event parameter.
 */
class SecondaryAnalytics : AnalyticsBackend {

    @Throws(IllegalArgumentException::class)
    override fun track(vararg params: AnalyticsSink<*>) {

        if (params.isEmpty()) {

            throw AnalyticsParametersCountException(1)
        }

        val event = params[0]?.supply() as String? ?: throw AnalyticsNullParameterException()
        val bundle = Bundle()

        // A Pair becomes a key and value through their string forms. A String splits at its first
        // colon, so "level:3:a" gives key level and value 3:a, and a text with no colon becomes
        // both key and value. Any other type, or no second sink, logs an empty bundle.
        when (val value = params.getOrNull(1)?.supply()) {

            is Pair<*, *> -> bundle.putString("${value.first}", "${value.second}")

            is String -> bundle.putString(value.substringBefore(':'), value.substringAfter(':'))
        }

        FirebaseAnalytics.getInstance(BaseApplication.takeContext()).logEvent(event, bundle)
    }
}
