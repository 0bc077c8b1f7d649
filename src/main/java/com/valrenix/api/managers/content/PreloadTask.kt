/*
 * Warms caches as a Callable numbered by index for the logs. It first fetches the current user,
 * then asks ContentManager for homepage variants, story statuses, story quiz statuses and the
 * current playlist, all with useCache = true. It returns true only if the whole sequence ran. An
 * IllegalStateException or InterruptedException in either phase, or an interrupt flag seen between
 * the phases, ends it early with false. Other exceptions are not caught and leave call().
 */
package com.valrenix.api.managers.content

import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.user.UserManager
import java.util.concurrent.Callable

/**
 * Background loader: warms up ContentManager and related caches when called.
 */
class PreloadTask(

    private val index: Int,
    private val contentManager: ContentManager

) : Callable<Boolean> {

    @Throws(InstantiationException::class)
    override fun call(): Boolean {
        val tag = "Callable :: Load :: $index ::"

        Console.log("$tag START")

        try {

            Console.log("$tag getMe: START")

            // The user is only checked for null and logged; a null user does not stop the preload.
            val me = UserManager.getInstance().getUser("ContentManager.load")

            val isMeAvailable = me != null

            Console.log("$tag getMe: END: $isMeAvailable")

        } catch (exception: IllegalStateException) {

            Console.error(exception)

            // Return false on fail
            return false

        } catch (exception: InterruptedException) {

            Console.error(exception)

            // Return false on fail
            return false
        }

        Console.log("$tag MANAGER READY")

        // Early data preparation
        if (Thread.currentThread().isInterrupted) {

            // The interrupt flag is read without being cleared, and only here, not between the
            // four loads that follow.
            Console.warning("$tag MANAGER INTERRUPTED")

            // Return false on fail
            return false
        }

        try {

            Console.log("$tag getHomepageVariant: START")

            // The return values are discarded, so these calls matter only for whatever they store;
            // they run strictly in this order.
            contentManager.getHomepageVariants(
                useCache = true
            )

            Console.log("$tag getHomepageVariant: END")

            Console.log("$tag getStoryStatuses: START")

            contentManager.getStoryStatusesList(
                useCache = true
            )

            Console.log("$tag getStoryStatuses: END")

            Console.log("$tag getStoryQuizStatuses: START")

            contentManager.getStoryQuizStatusesMap(
                useCache = true
            )

            Console.log("$tag getStoryQuizStatuses: END")

            Console.log("$tag getCurrentPlaylistWithException: START")

            contentManager.obtainCurrentPlaylist(
                useCache = true
            )

            Console.log("$tag getCurrentPlaylistWithException: END")

            Console.log("$tag END")

        } catch (exception: IllegalStateException) {

            Console.error(exception)

            // Return false on fail
            return false

        } catch (exception: InterruptedException) {

            Console.error(exception)

            // Return false on fail
            return false
        }

        // Return true on success
        return true
    }
}
