/*
 * Wraps a story for the home list, keeping its list position and, optionally, its index within a
 * group of a given count, which drive the first/last/odd/even checks and the icon choices. The
 * companion keeps two shared maps from story ID to a flag, one for story completion and one for
 * quiz state. Each map is filled by its rebuild call and paired with a volatile ready flag; until
 * that rebuild has run, or after clearCaches, the item lookups answer false. Items only read the
 * caches, while the rebuild and clear calls write them.
 */
package com.valrenix.screens.main.adapter.home

import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.models.content.QuizStatus
import com.valrenix.api.models.content.Story
import com.valrenix.api.models.content.StoryStatus
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The position doubles as the item ID, and a null index or count turns off the group-based checks.
 */
class VariantStory(
    private val position: Int,
    val story: Story,
    private val count: Int?,
    private val index: Int?
) : HomeItem {

    companion object {

        private const val CACHE_TAG = "VariantStory.Cache"
        private val storyCache = ConcurrentHashMap<UUID, Boolean>()
        private val quizCache = ConcurrentHashMap<UUID, Boolean>()

        /**
         * Volatile so a ready flag set on a loading thread is seen by readers on other threads.
         */
        @Volatile
        private var storyCacheReady = false

        @Volatile
        private var quizCacheReady = false

        fun rebuildQuizCache(statuses: Collection<QuizStatus>) {

            Console.log("$CACHE_TAG rebuildQuizCache: building from ${statuses.size} statuses")

            // Clearing first drops IDs that no longer appear among the statuses; duplicate IDs
            // keep the last status's value.
            quizCache.clear()

            statuses.forEach { status ->

                status.storyId?.let { storyIdValue ->

                    quizCache[storyIdValue] = status.isFinished()
                }
            }

            try {

                var newEntriesCount = 0

                // putIfAbsent keeps the status result: an ID already stored as false stays false,
                // and only IDs that were absent are added as true and counted.
                ContentManager.get().getPendingStoryIds().forEach { contentCacheStoryId ->

                    if (quizCache.putIfAbsent(contentCacheStoryId, true) == null) {

                        newEntriesCount++
                    }
                }

                Console.log("$CACHE_TAG rebuildQuizCache: merged $newEntriesCount new IDs from ContentManager cache")

            } catch (e: Exception) {

                Console.error(e)
            }

            // The flag is set even if the merge threw, leaving only the status entries.
            quizCacheReady = true

            Console.log("$CACHE_TAG rebuildQuizCache: cache ready with ${quizCache.size} entries")
        }

        fun rebuildStoryCache(statuses: Collection<StoryStatus>) {

            Console.log("$CACHE_TAG rebuildStoryCache: building from ${statuses.size} statuses")

            storyCache.clear()

            statuses.forEach { status ->

                status.storyId?.let { storyIdValue ->

                    storyCache[storyIdValue] = status.isDone
                }
            }

            storyCacheReady = true

            Console.log("$CACHE_TAG rebuildStoryCache: cache ready with ${storyCache.size} entries")
        }

        fun clearCaches() {

            Console.log("$CACHE_TAG clearCaches: clearing all caches")

            storyCache.clear()
            quizCache.clear()

            storyCacheReady = false
            quizCacheReady = false
        }

        fun isStoryReady(): Boolean = storyCacheReady
        fun isQuizReady(): Boolean = quizCacheReady
        fun isFullyReady(): Boolean = storyCacheReady && quizCacheReady
    }

    override fun type(): Int = 0

    override fun getId(): Int = position

    fun isFirst() = index != null && index == 0

    /**
     * With count 3, index 2 is last; a null index never equals count - 1.
     */
    fun isLast() = count != null && index == count - 1

    fun isOdd() = index != null && index % 2 != 0

    fun isEven() = index != null && index % 2 == 0

    // Which of the row's group icons show follows the story's place in its group: first, inside,
    // last (a group of one counts as last). Without an index none applies.
    fun showsBonusOnly() = isFirst() && !isLast()

    /**
     * With count 3, only index 1 qualifies.
     */
    fun showsBonusAndProgress() = index != null && !isFirst() && !isLast()

    fun showsLockedAndPending() = isLast()

    /**
     * Only a group of one, index 0 with count 1, hits this case.
     */
    fun hidesBonusAndPending() = isFirst() && isLast()

    /**
     * A null duration counts as zero.
     */
    fun hasDuration() = (story.duration ?: 0L) > 0L

    /**
     * False when the story has no ID, the cache isn't ready, or the ID is absent.
     */
    fun isStoryCached(): Boolean {

        val storyIdValue = story.storyId
            ?: return false

        return if (storyCacheReady) {

            storyCache[storyIdValue] == true

        } else {

            false
        }
    }

    fun isQuizCached(): Boolean {

        val storyIdValue = story.storyId
            ?: return false

        return if (quizCacheReady) {

            quizCache[storyIdValue] == true

        } else {

            false
        }
    }
}
