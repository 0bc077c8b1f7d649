package app.loading

/**
 * A manager that loads its data in the background and reports when it is done.
 */
interface Lifecycle {

    fun load()

    fun isLoaded(): Boolean

    fun isReady(): Boolean
}
