package app.reset

/**
 * Returns whether resetting changed anything.
 */
interface Resettable {

    fun reset(): Boolean
}
