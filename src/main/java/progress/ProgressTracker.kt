package progress

/**
 * Told once when one step of a tracked load is done.
 */
fun interface ProgressTracker {

    fun complete()
}
