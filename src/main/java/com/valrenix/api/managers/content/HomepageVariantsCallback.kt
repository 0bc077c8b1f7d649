/*
 * Sorts home variants, their playlists and stories with the filtered comparators, writes each
 * variant that has an id into the manager's data, completes the tracker and hands the sorted list
 * to the wrapped callback. The wrapped callback's onError receives the failure instead when the
 * result or the manager's data is null, when an IllegalStateException is thrown during the work,
 * or when the upstream call fails.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.valrenix.api.models.content.Playlist
import home.HomeVariant
import progress.ProgressTracker
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Callback to sort the received home variants and update the home data cache
 */
internal class HomepageVariantsCallback(
    private val callback: ResultHandler<List<HomeVariant>>,
    private val manager: ContentManager,
    private val tracker: ProgressTracker
) : ResultHandler<List<HomeVariant>> {

    override fun onSuccess(result: List<HomeVariant>?) {

        result?.let { homeVariants ->

            try {

                val data = manager.getData()

                data?.let {

                    val sortedHomeVariants = homeVariants.sortedWith(FilteredVariantComparator())

                    sortedHomeVariants.forEach { homeVariant ->

                        homeVariant.id?.let { variantId ->

                            val playlists = homeVariant.playlists ?: emptyList()

                            val sortedPlaylists = playlists.sortedWith(FilteredItemComparator())

                            val copy = CopyOnWriteArrayList<Playlist>()

                            copy.addAll(sortedPlaylists)

                            homeVariant.playlists = copy

                            sortedPlaylists.forEach { playlist ->

                                val stories = playlist.stories ?: emptyList()

                                playlist.stories = stories.sortedWith(FilteredOptionComparator())
                            }

                            data.homeVariants.put(variantId, homeVariant)
                        }
                    }

                    // The tracker is completed only on this path, before the wrapped callback
                    // hears of the result.
                    tracker.complete()

                    // The try also covers this call, so an IllegalStateException thrown by the
                    // wrapped callback's onSuccess is sent back to its onError.
                    callback.onSuccess(sortedHomeVariants)
                }

                data ?: run {

                    callback.onError(IllegalStateException("Home data is null"))
                }

            } catch (e: IllegalStateException) {

                callback.onError(e)
            }
        }

        result ?: run {

            val error = IllegalStateException("Home variant data is null")

            callback.onError(error)
        }
    }

    override fun onError(error: Throwable) {

        callback.onError(error)
    }
}
