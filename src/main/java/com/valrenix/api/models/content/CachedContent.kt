package com.valrenix.api.models.content

import home.HomeVariant
import java.util.UUID

/**
 * Cache model: stores content + storyID→position mapping + current story info.
 */
data class CachedContent(
    val variants: List<HomeVariant>,
    val categoryId: UUID?,
    val language: String,
    val cachedAt: Long,
    val fetchedAt: Long,
    // Nullable: if null, buildStoryIdToPosition() was never called.
    var storyIdToPosition: Map<UUID, Int>? = null,
    // Nullable: if null, current position was never set.
    var currentStoryId: UUID? = null,
    var currentPosition: Int? = null,
    val version: Int = CURRENT_VERSION
) {
    companion object {
        const val CURRENT_VERSION = 1
        const val CACHE_TTL_MS = 10 * 60 * 1000L // 10 minutes

        /**
         * Strict comparison: an entry exactly ttl old is stale, and a cachedAt later than now
         * counts as fresh.
         */
        fun isWithinTtl(cachedAt: Long, ttl: Long = CACHE_TTL_MS): Boolean =
            System.currentTimeMillis() - cachedAt < ttl
    }

    /**
     * Builds storyID → absolute position map.
     * Position counts: section headers + playlist headers + story cards.
     */
    fun buildStoryIdToPosition(): Map<UUID, Int> {
        // Return the prebuilt map if there is one
        storyIdToPosition?.let { return it }

        // Zero-based flat-list indices. One variant, one playlist, stories A and B: section header
        // 0, playlist header 1, A 2, B 3.
        val positions = mutableMapOf<UUID, Int>()
        var itemPosition = 0

        for (variant in variants) {
            itemPosition++ // Section header

            variant.playlists?.forEach { playlist ->
                itemPosition++ // Playlist header

                playlist.stories?.forEach { story ->
                    story.id?.let { storyId ->
                        positions[storyId] = itemPosition
                    }
                    // A story without an id still takes a slot, so later positions stay aligned.
                    itemPosition++
                }
            }
        }

        // Cached on this instance, and withCurrentStory copies keep the same map.
        storyIdToPosition = positions
        return positions
    }

    /**
     * Builds a copy with updated current story info.
     */
    fun withCurrentStory(storyId: UUID?, position: Int?): CachedContent =
        copy(currentStoryId = storyId, currentPosition = position)

    /**
     * Looks up position for a story ID.
     */
    fun findPosition(storyId: UUID): Int? {
        return buildStoryIdToPosition()[storyId]
    }

    /**
     * Returns true if the cache entry is within TTL.
     */
    fun isFresh(): Boolean = isWithinTtl(cachedAt)
}
