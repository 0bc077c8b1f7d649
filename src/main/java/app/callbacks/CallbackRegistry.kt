/*
 * Keeps a queue of subscribers compared by reference identity and runs an action over each of
 * them. accept adds a subscriber unless that same reference is already queued, receive removes it,
 * matches tests membership, and performOperation calls the action on every queued entry in turn.
 * Logging happens only when this registry's own flag or the shared globalDebug flag is on.
 */
package app.callbacks

import app.callbacks2.Matcher
import app.resources6.Switchable
import com.dalrovia.commons.logging.Console
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

class CallbackRegistry<T>(

    private val identifier: String

) : Matcher<T>, Switchable {

    companion object {

        private val globalDebugFlag = AtomicBoolean()

        val globalDebug: AtomicBoolean
            get() = globalDebugFlag
    }

    /**
     * Seeded once from globalDebug, but later changes to the global flag still count because
     * isEnabled ORs both flags.
     */
    private val debugEnabled = AtomicBoolean(globalDebug.get())

    private var subscribers = ConcurrentLinkedQueue<T>()

    /**
     * Built once at construction, so the identifier and hash code shown in every log line stay
     * fixed for the instance's life.
     */
    val tag = "Callbacks '${identify()}' ::"

    private fun identify(): String {

        return "$identifier ${hashCode()}"
    }

    /**
     * Synchronized so two concurrent accept calls for the same subscriber cannot both pass the
     * duplicate scan; receive and performOperation are not synchronized and can run alongside it.
     */
    @Synchronized
    override fun accept(subscriber: T) {

        val currentTag = "$tag ON  ::"

        if (isEnabled()) {

            Console.log(
                "$currentTag Start :: ${subscriber.hashCode()} :: " +
                        "${subscribers.size}"
            )
        }

        val iterator = subscribers.iterator()

        while (iterator.hasNext()) {

            val listener = iterator.next()

            if (listener == null) {

                Console.warning("$currentTag Releasing null pointing reference")
                iterator.remove()

            } else if (listener === subscriber) {

                Console.warning("$currentTag Already subscribed: ${subscriber.hashCode()}")
                // Returning here before the add keeps each reference at most once in the queue
                // when added through accept.
                return
            }
        }

        subscribers.add(subscriber)

        if (isEnabled()) {

            Console.debug("$currentTag Subscriber registered: ${subscriber.hashCode()}")
        }

        if (isEnabled()) {

            Console.log(
                "$currentTag End :: ${subscriber.hashCode()} :: " +
                        "${subscribers.size}"
            )
        }
    }

    /**
     * Uses ===, not equals, so an equal but distinct object gives false.
     */
    override fun matches(argument: T): Boolean {

        val iterator = subscribers.iterator()

        while (iterator.hasNext()) {

            val current = iterator.next()
            if (current === argument) return true
        }

        return false
    }

    @Synchronized
    override fun isEnabled(): Boolean {

        return debugEnabled.get() || globalDebug.get()
    }

    override fun setEnabled(enabled: Boolean) {

        debugEnabled.set(enabled)
    }

    fun clear() {

        subscribers.clear()
    }

    /**
     * The queue's iterator is weakly consistent, so subscribers added or removed while the loop
     * runs may or may not be visited, and no ConcurrentModificationException is thrown. An
     * exception from operation.perform ends the loop and the remaining subscribers are skipped.
     */
    fun performOperation(operation: ObserverAction<T>, operationName: String) {

        val iterator = subscribers.iterator()

        var subscribersNotified = 0

        while (iterator.hasNext()) {

            val subscriber = iterator.next()

            if (subscriber == null) {

                Console.warning("$operationName releasing null pointing reference")
                iterator.remove()
                continue
            }

            if (isEnabled()) {

                Console.debug("$operationName performing operation for subscriber: ${subscriber.hashCode()}")
            }

            operation.perform(subscriber)
            subscribersNotified++
        }

        // Counts only the entries the action ran on; with three subscribers the message reads
        // "performed for 3 subscribers".
        if (subscribersNotified > 0) {

            if (isEnabled()) {

                Console.debug("$operationName performed for $subscribersNotified subscribers")
            }

        } else {

            if (isEnabled()) {

                Console.log("$operationName performed for no subscribers")
            }
        }
    }

    /**
     * Returns a new list, so changing it leaves the registry untouched.
     */
    fun getSubscribers(): MutableList<T> {

        val result = mutableListOf<T>()
        result.addAll(subscribers)
        return result
    }

    /**
     * Removes every entry identical to subscriber rather than only the first; an absent subscriber
     * leaves the queue unchanged and only logs.
     */
    override fun receive(subscriber: T) {

        val currentTag = "$tag OFF ::"

        if (isEnabled()) {

            Console.log(
                "$currentTag Start :: ${subscriber.hashCode()} :: " +
                        "${subscribers.size}"
            )
        }

        val iterator = subscribers.iterator()

        while (iterator.hasNext()) {

            val listener = iterator.next()

            if (listener == null || listener === subscriber) {

                if (listener == null) {

                    Console.warning("$currentTag Releasing null pointing reference")

                } else {

                    if (isEnabled()) {

                        Console.debug("$currentTag Subscriber unregistered: ${subscriber.hashCode()}")
                    }
                }

                iterator.remove()
            }
        }

        if (isEnabled()) {

            Console.log(
                "$currentTag End :: ${subscriber.hashCode()} :: " +
                        "${subscribers.size}"
            )
        }
    }

    /**
     * Both size and countSubscribers read ConcurrentLinkedQueue.size, which walks the whole queue
     * on each call.
     */
    fun size(): Int {

        return countSubscribers()
    }

    fun hasSubscribers(): Boolean {

        return subscribers.isNotEmpty()
    }

    fun hasAnySubscriber(): Boolean {

        return subscribers.isNotEmpty()
    }

    fun countSubscribers(): Int {

        return subscribers.size
    }
}
