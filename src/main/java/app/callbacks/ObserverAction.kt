package app.callbacks

/**
 * What CallbackRegistry.performOperation does to each subscriber.
 */
fun interface ObserverAction<T> {

    fun perform(subscriber: T)
}
