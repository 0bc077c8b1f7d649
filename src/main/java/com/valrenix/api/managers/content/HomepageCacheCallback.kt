/*
 * Orders home variants, their playlists and each playlist's stories by order value, caches each
 * variant that has an id in data.homeVariants and the whole sorted list under one fixed key, then
 * completes the tracker. The latch is counted down on success, null result and error alike, so a
 * waiting thread is always released; only a non-null result changes the cache or the tracker.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.Data
import com.valrenix.api.models.content.Playlist
import home.HomeVariant
import progress.ProgressTracker
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/**
 * Sorts the received home variants and stores them in the home data cache
 */
internal class HomepageCacheCallback(
    private val latch: CountDownLatch,
    private val data: Data,
    private val tracker: ProgressTracker
) : ResultHandler<List<HomeVariant>> {

    override fun onSuccess(result: List<HomeVariant>?) {

        result?.let { homeVariants ->

            val sortedHomeVariants = homeVariants.sortedWith(CategoryOrderComparator())

            // A variant with a null id is skipped here but still appears in the list stored below.
            sortedHomeVariants.forEach { homeVariant ->

                homeVariant.id?.let { variantId ->

                    val playlists = homeVariant.playlists ?: emptyList()

                    val sortedPlaylists = playlists.sortedWith(VariantOrderComparator())

                    // Playlists are stored back on the variant as a CopyOnWriteArrayList.
                    val copy = CopyOnWriteArrayList<Playlist>()

                    copy.addAll(sortedPlaylists)

                    homeVariant.playlists = copy

                    sortedPlaylists.forEach { playlist ->

                        val stories = playlist.stories ?: emptyList()

                        playlist.stories = stories.sortedWith(ItemOrderComparator())
                    }

                    data.homeVariants.put(variantId, homeVariant)
                }
            }

            data.homeVariantsByCategory.put("__all_categories__", CopyOnWriteArrayList(sortedHomeVariants))

            tracker.complete()
        }

        latch.countDown()
    }

    override fun onError(error: Throwable) {

        Console.error(error)

        latch.countDown()
    }
}
