/*
 * Keeps one shared FirebaseAnalytics, created on first getAnalytics call under a private lock;
 * getCachedAnalytics reads it without creating it, setInstance replaces or clears it, and the
 * builder extensions turn a lambda into a parameter bundle for the matching analytics call.
 */
package app.analytics2

import app.firebase.Milestone
import app.firebase.ServicesRoot
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Volatile so a value written inside the lock is seen by threads that only read it outside the
 * lock.
 */
@Volatile
private var instance: FirebaseAnalytics? = null

private val lock = Any()

internal fun ServicesRoot.getAnalytics(): FirebaseAnalytics {

    if (instance == null) {

        synchronized(lock) {

            // Checked again under the lock so two threads that both saw null create only one
            // instance.
            if (instance == null) {

                instance = FirebaseAnalytics.getInstance(Milestone.forApp(ServicesRoot).requireContext())
            }
        }
    }

    return instance!!
}

internal fun getCachedAnalytics(): FirebaseAnalytics? {

    return instance
}

internal fun getAnalyticsLock(): Any {

    return lock
}

@Deprecated(
    "Migrate to use the KTX API from the main module: " +
            "https://firebase.google.com/docs/android/kotlin-migration."
)
internal fun FirebaseAnalytics.logEvent(
    name: String,
    block: EventParametersBuilder.() -> Unit
) {

    val params = EventParametersBuilder().apply(block).build()
    this.logEvent(name, params)
}

internal fun setInstance(analytics: FirebaseAnalytics?) {

    instance = analytics
}

@Deprecated(
    "Migrate to use the KTX API from the main module: " +
            "https://firebase.google.com/docs/android/kotlin-migration."
)
internal fun FirebaseAnalytics.setDefaultEventParameters(
    block: DefaultParametersBuilder.() -> Unit
) {

    val params = DefaultParametersBuilder().apply(block).build()
    this.setDefaultEventParameters(params)
}
