package com.valrenix.api.managers.content

import app.async.ResultHandler
import progress.ProgressTracker
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.Playlist
import home.HomeVariant
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Sorts variants by order, their playlists by orderValue and each playlist's stories by order. It
 * caches each variant by id, caches the whole list under one shared key, then reports the sorted
 * list.
 */
class HomeVariantsCallback(
    private val callback: ResultHandler<List<HomeVariant>>,
    private val manager: ContentManager,
    private val progress: ProgressTracker
) : ResultHandler<List<HomeVariant>> {

    override fun onError(error: Throwable) {

        callback.onError(error)
    }

    override fun onSuccess(data: List<HomeVariant>?) {

        data?.let {

            try {

                val content = manager.data

                if (content != null) {

                    val ordered = it.sortedWith(HomeVariantComparator())

                    // Variants without an id are left out of the per-id cache. They still appear in
                    // the all-categories list and in the result.
                    ordered.forEach { variant ->

                        variant.id?.let { id ->

                            val rawItems = variant.playlists.orEmpty()
                            val itemsSorted = rawItems.sortedWith(VariantItemComparator())
                            val items = CopyOnWriteArrayList<Playlist>()

                            items.addAll(itemsSorted)
                            // The sorted copy replaces playlists.
                            variant.playlists = items
                            items.forEach { item ->
                                val rawOptions = item.stories.orEmpty()
                                val optionsSorted = rawOptions.sortedWith(VariantOptionComparator())

                                // Stories are sorted on the items of the new list, so the cached
                                // variant carries ordered stories.
                                item.stories = optionsSorted
                            }
                            content.homeVariants[id] = variant
                        }
                    }

                    // Also cache all variants in homeVariantsByCategory
                    val homeVariantList = CopyOnWriteArrayList<HomeVariant>(ordered)
                    // Fixed key for the unfiltered set. Any other key stored in
                    // homeVariantsByCategory must differ from it.
                    val cacheKey = "__all_categories__"
                    content.homeVariantsByCategory[cacheKey] = homeVariantList

                    // DEBUG: Log what was stored
                    Console.log("DATA_CACHE_DEBUG :: === STORING to homeVariantsByCategory ===")
                    Console.log("DATA_CACHE_DEBUG :: Stored ${homeVariantList.size} variants to key '$cacheKey'")
                    val firstItem = homeVariantList.firstOrNull()
                    Console.log("DATA_CACHE_DEBUG :: First variant type: ${firstItem?.javaClass?.name}")
                    Console.log("DATA_CACHE_DEBUG :: First variant is HomeVariant? ${firstItem is HomeVariant}")

                    // Progress completes only after both caches are written.
                    progress.complete()

                    callback.onSuccess(ordered)

                } else {

                    callback.onError(IllegalStateException("Home data is null"))
                }

            } catch (e: IllegalStateException) {

                callback.onError(e)
            }

        } ?: run {

            // Null data becomes an error, so the caller never receives onSuccess(null).
            callback.onError(IllegalStateException("Home variant data is null"))
        }
    }
}
