/*
 * Wraps a home-overview fetch. On success the list is sorted, stored in the ContentManager's data
 * under getHomepageOverviewKey(categoryId), and then passed on, with the progress tracker
 * completed before the wrapped handler is called. Errors from the fetch pass straight through. A
 * null list or a null manager.data becomes an IllegalStateException, and "FAILED" is logged under
 * logTag.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import progress.ProgressTracker
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.HomeOverviews
import home.HomeOverview
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Sorts the fetched overviews by order and caches them under the key from getHomepageOverviewKey(categoryId)
 * before passing them on.
 */
class HomepageOverviewCallback(
    private val logTag: String,
    private val callback: ResultHandler<List<HomeOverview>>,
    private val manager: ContentManager,
    private val categoryId: UUID?,
    private val progress: ProgressTracker
) : ResultHandler<List<HomeOverview>> {

    override fun onError(error: Throwable) {

        callback.onError(error)
    }

    override fun onSuccess(data: List<HomeOverview>?) {

        data?.let {

            try {

                val content = manager.data

                if (content != null) {

                    // The cache gets its own CopyOnWriteArrayList copy, while the handler receives
                    // the sorted list itself. Adding or removing entries in one therefore does not
                    // affect the other.
                    val overviews = CopyOnWriteArrayList<HomeOverview>()
                    val ordered = it.sortedWith(HomeOverviewComparator())

                    overviews.addAll(ordered)

                    val overviewsKey = manager.getHomepageOverviewKey(categoryId)
                    val homeOverviews = HomeOverviews(overviews)

                    content.homeOverviews[overviewsKey] = homeOverviews

                    progress.complete()

                    Console.log("$logTag END")

                    callback.onSuccess(ordered)

                } else {

                    Console.error("$logTag FAILED")

                    callback.onError(IllegalStateException("Home data is null"))
                }

            } catch (e: IllegalStateException) {

                Console.error("$logTag FAILED")

                callback.onError(e)
            }

        } ?: run {

            Console.error("$logTag FAILED")

            callback.onError(IllegalStateException("Home variant data is null"))
        }
    }
}
