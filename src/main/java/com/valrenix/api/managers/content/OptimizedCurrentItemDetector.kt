package com.valrenix.api.managers.content

import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.Story
import home.HomeVariant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Optimized current item detector with indexed lookups
 * 
 * Key optimizations:
 * 1. Build indices once, reuse for multiple lookups
 * 2. Cache lookup maps with time-based invalidation
 * 3. O(1) lookups instead of O(n) iterations
 */
object OptimizedCurrentItemDetector {
    
    private const val LOG_TAG = "OptimizedCurrentItemDetector ::"
    private const val CACHE_TTL_MS = 60_000L // 1 minute cache TTL
    
    /**
     * Index structures for O(1) lookups
     */
    data class IndexCache(
        // Story lookups
        val storyIdToStory: Map<UUID, Story>,
        val storyIdToPlaylistId: Map<UUID, UUID>,
        
        // Playlist lookups
        val playlistIdToStories: Map<UUID, List<Story>>,
        
        // Cache metadata
        val createdAt: Long = System.currentTimeMillis()
    )
    
    // Cached indices per cache key
    private val indexCache = ConcurrentHashMap<String, IndexCache>()

    /**
     * Build all indices for fast lookups
     *
     * @param variants Home variants
     * @param cacheKey Optional cache key (default: "default")
     * @return IndexCache with all lookup structures
     */
    fun buildIndices(
        variants: List<HomeVariant>,
        cacheKey: String = "default"
    ): IndexCache {

        val storyIdToStory = mutableMapOf<UUID, Story>()
        val storyIdToPlaylistId = mutableMapOf<UUID, UUID>()
        val playlistIdToStories = mutableMapOf<UUID, List<Story>>()

        /**
         * Playlists with a null id are skipped entirely, so their stories get no index entries.
         */
        variants.forEach { variant ->
            variant.playlists?.forEach playlist@{ playlist ->

                val playlistId = playlist.id ?: return@playlist

                // Handle stories array (can be null)
                val stories = playlist.stories ?: emptyList()
                val playlistStories = mutableListOf<Story>()

                // A storyId found in several playlists keeps the story and playlistId of the last
                // one seen, but stays in every playlist's list.
                stories.forEach { story ->
                    val storyId = story.storyId ?: return@forEach

                    // Index 1: storyId -> story
                    storyIdToStory[storyId] = story

                    // Index 2: storyId -> playlistId
                    storyIdToPlaylistId[storyId] = playlistId

                    // Index 3: Build playlist's story list
                    playlistStories.add(story)
                }

                // A repeated playlistId replaces the earlier list. A playlist with null stories
                // maps to an empty list, so lookups return empty rather than null.
                playlistIdToStories[playlistId] = playlistStories
            }
        }

        val cache = IndexCache(
            storyIdToStory = storyIdToStory,
            storyIdToPlaylistId = storyIdToPlaylistId,
            playlistIdToStories = playlistIdToStories
        )

        // Cache for future use
        indexCache[cacheKey] = cache

        Console.log("$LOG_TAG buildIndices :: Built indices - stories=${storyIdToStory.size}, playlists=${playlistIdToStories.size}")

        return cache
    }

    
    /**
     * Get indices from cache or build new ones
     */
    fun getIndices(
        variants: List<HomeVariant>,
        cacheKey: String = "default"
    ): IndexCache {
        // The entry is matched by key only. While it is younger than CACHE_TTL_MS, the passed
        // variants are ignored, even if they differ from those it was built from.
        val cached = indexCache[cacheKey]

        // Check if cache is still valid
        if (cached != null) {
            val age = System.currentTimeMillis() - cached.createdAt
            // An entry aged exactly 60 000 ms counts as expired and is rebuilt.
            if (age < CACHE_TTL_MS) {
                Console.log("$LOG_TAG getIndices :: Using cached indices (age=${age}ms)")
                return cached
            }
        }

        // Build fresh indices
        Console.log("$LOG_TAG getIndices :: Building new indices")
        // Concurrent callers may both rebuild; the last write to the map wins.
        return buildIndices(variants, cacheKey)
    }


    /**
     * Get story by ID using optimized index
     */
    fun getStory(
        storyId: UUID,
        variants: List<HomeVariant>,
        cacheId: UUID?
    ): Story? {
        // A null cacheId shares the "all" key, which is separate from the "default" key used by
        // buildIndices.
        val indices = getIndices(variants, cacheId?.toString() ?: "all")
        return indices.storyIdToStory[storyId]
    }
    
    /**
     * Get playlist ID for a story using optimized index
     */
    fun getPlaylistIdForStory(
        storyId: UUID,
        variants: List<HomeVariant>,
        cacheId: UUID?
    ): UUID? {
        val indices = getIndices(variants, cacheId?.toString() ?: "all")
        return indices.storyIdToPlaylistId[storyId]
    }
    
    /**
     * Get all stories in a playlist using optimized index
     */
    fun getStoriesForPlaylist(
        playlistId: UUID,
        variants: List<HomeVariant>,
        cacheId: UUID?
    ): List<Story>? {
        val indices = getIndices(variants, cacheId?.toString() ?: "all")
        return indices.playlistIdToStories[playlistId]
    }
    
    /**
     * Check if story exists in variants using optimized index
     */
    fun storyExistsInVariants(
        storyId: UUID,
        variants: List<HomeVariant>,
        cacheId: UUID?
    ): Boolean {
        val indices = getIndices(variants, cacheId?.toString() ?: "all")
        val exists = indices.storyIdToStory.containsKey(storyId)

        Console.log("$LOG_TAG storyExistsInVariants :: storyId=$storyId, exists=$exists")

        return exists
    }

    /**
     * Clear cache for specific key or all caches
     */
    fun clearCache(cacheKey: String? = null) {
        // A null key clears every cached entry.
        if (cacheKey != null) {
            indexCache.remove(cacheKey)
            Console.log("$LOG_TAG clearCache :: Cleared cache for key=$cacheKey")
        } else {
            indexCache.clear()
            Console.log("$LOG_TAG clearCache :: Cleared all caches")
        }
    }
    
    /**
     * Find first uncompleted story faster using early return
     */
    fun findFirstUncompletedStory(
        variants: List<HomeVariant>,
        currentStoryId: UUID?,
        onlyCompleted: Boolean = true
    ): Story? {

        // Make sure the indices for this key are built and cached
        getIndices(variants, currentStoryId?.toString() ?: "all")

        // Find first uncompleted story in variant / playlist / story order
        for (variant in variants) {
            for (playlist in variant.playlists ?: emptyList()) {
                for (story in playlist.stories ?: emptyList()) {

                    // Stories without an id are skipped here but still count in
                    // calculatePositionForStory.
                    val storyId = story.storyId ?: continue

                    // A failed status check counts the story as completed, so the scan moves on to
                    // the next story.
                    val isUncompleted = try {

                        ContentManager.getInstance()
                            .isStoryUnfinished(
                                storyId = storyId,
                                useCache = onlyCompleted
                            )
                    } catch (e: Exception) {

                        Console.error(
                            "$LOG_TAG findFirstUncompletedStory :: Error checking story status",
                            e
                        )
                        false
                    }

                    if (isUncompleted) {
                        Console.log(
                            "$LOG_TAG findFirstUncompletedStory :: Found story ${story.title}"
                        )
                        return story
                    }
                }
            }
        }

        Console.log("$LOG_TAG findFirstUncompletedStory :: No uncompleted story found")
        return null
    }

    
    /**
     * Calculate current global position for a storyId
     */
    fun calculatePositionForStory(
        storyId: UUID,
        variants: List<HomeVariant>
    ): Int? {
        // Positions are 0-based in a flat list where each variant and each playlist header takes a
        // slot before its stories. With one variant, playlist A of 3 stories and then playlist B,
        // B's first story is at 6: variant 0, A header 1, A stories 2 to 4, B header 5.
        var globalPosition = 0

        variants.forEach { variant ->

            // Variant counts as 1 unit
            globalPosition++

            variant.playlists?.forEach { playlist ->

                // Playlist counts as header (1 unit)
                globalPosition++

                val stories = playlist.stories ?: emptyList()

                // Stories with a null storyId never match but still advance the position, so they
                // keep their slot.
                stories.forEach { story ->

                    if (story.storyId == storyId) {

                        Console.log(
                            "$LOG_TAG calculatePositionForStory :: Found storyId=$storyId at position=$globalPosition"
                        )

                        // forEach is inline, so this returns from the whole function, not just the
                        // lambda.
                        return globalPosition
                    }

                    globalPosition++
                }
            }
        }

        Console.log(
            "$LOG_TAG calculatePositionForStory :: Story not found: storyId=$storyId"
        )

        return null
    }

}
