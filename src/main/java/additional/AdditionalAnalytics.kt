/*
 * Logs one Facebook App Events event: track takes the name from the first sink, copies each Pair
 * that later sinks supply into a Bundle of strings, and logs both through a logger on the
 * application context.
 */
package additional

import android.os.Bundle
import com.dalrovia.analytics.AnalyticsBackend
import com.dalrovia.analytics.AnalyticsSink
import com.dalrovia.analytics.exception.AnalyticsNullParameterException
import com.dalrovia.analytics.exception.AnalyticsParametersCountException
import com.dalrovia.commons.application.BaseApplication
import com.facebook.appevents.AppEventsLogger

/**
 * Facebook App Events. The first parameter is the event name; the Pairs after
 * it become event parameters.
 */
class AdditionalAnalytics : AnalyticsBackend {

    @Throws(IllegalArgumentException::class)
    override fun track(vararg params: AnalyticsSink<*>) {

        if (params.isEmpty()) {

            throw AnalyticsParametersCountException(1)
        }

        // A null name throws; a name that is not a String fails the cast.
        val event = params[0]?.supply() as String? ?: throw AnalyticsNullParameterException()
        val bundle = Bundle()

        // Values that are not Pairs are skipped; keys and values become strings, and a later
        // duplicate key overwrites the earlier one.
        params.drop(1).forEach { param ->

            (param?.supply() as? Pair<*, *>)?.let { bundle.putString("${it.first}", "${it.second}") }
        }

        AppEventsLogger.newLogger(BaseApplication.takeContext()).logEvent(event, bundle)
    }
}
