package app.locking

/**
 * Something that can be locked before its replacement takes over.
 */
interface Lockable {

    fun lock()
}
