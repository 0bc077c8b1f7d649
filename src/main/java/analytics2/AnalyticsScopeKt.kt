/*
 * Runs block while holding the a_2.c() lock, passing analytics to a_2.e first and restoring the
 * earlier a_2.a() value afterwards.
 */
package analytics2

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.a_2

fun runWithAnalytics(analytics: FirebaseAnalytics, block: () -> Unit) {
    synchronized(a_2.c()) {
        val previousAnalytics = a_2.a()
        a_2.e(analytics)

        try {
            block()
        } finally {
            a_2.e(previousAnalytics)
        }
    }
}
