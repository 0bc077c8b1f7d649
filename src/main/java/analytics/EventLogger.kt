/*
 * Sends an event with its bundle to the Facebook internal app-events logger only when this process
 * was sampled and the event name contains the gps marker; every other call is dropped without a
 * trace.
 */
package analytics

import android.content.Context
import android.os.Bundle
import com.facebook.appevents.InternalAppEventsLogger
import kotlin.random.Random

internal class EventLogger(context: Context) {

    private val facebookLogger = InternalAppEventsLogger(context)

    fun logEvent(eventName: String?, bundle: Bundle?) {

        if (sampled) {

            if (isGpsEvent(eventName)) {

                facebookLogger.logEvent(eventName, bundle)
            }
        }
    }

    /**
     * Matches the marker anywhere in the name, not just at the start; a null name gives false.
     */
    private fun isGpsEvent(eventName: String?): Boolean = eventName?.contains(GPS_EVENT_PREFIX) ?: false

    companion object {

        private const val SAMPLE_RATE = 0.0001

        private const val GPS_EVENT_PREFIX = "gps"

        /**
         * Drawn once when the companion initialises, so a whole process either logs or never does;
         * at 0.0001 about one process in ten thousand sends.
         */
        private val sampled = Random.nextDouble() <= SAMPLE_RATE
    }
}
