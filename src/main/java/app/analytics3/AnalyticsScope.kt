package app.analytics3

import androidx.annotation.O_2
import app.analytics2.getCachedAnalytics
import app.analytics2.getLock
import app.analytics2.setInstance
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Executes the given [block] with [FirebaseAnalytics] instance,
 * restoring the previous instance afterwards.
 *
 * @param analytics The Firebase Analytics instance to assign within the scope.
 * @param block The block of code to be executed with the Firebase Analytics instance.
 */
fun runWithAnalytics(
    @O_2 analytics: FirebaseAnalytics, @O_2 block: () -> Unit
) {
    // One lock covers the swap, the block and the restore, so concurrent callers never see each
    // other's instance; block must not wait on another thread that takes this lock.
    synchronized(getLock()) {

        val original = getCachedAnalytics()

        setInstance(analytics)

        try {
            block()
        } finally {
            // The previous instance is put back even when block throws.
            setInstance(original)
        }
    }
}
