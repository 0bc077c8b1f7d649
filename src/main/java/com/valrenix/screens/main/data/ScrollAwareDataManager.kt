package com.valrenix.screens.main.data

import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.HomeRepository
import com.valrenix.api.models.content.QuizStatus
import com.valrenix.api.models.content.StoryStatus
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import home.HomeVariant
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manages data updates with awareness of content caching
 * Handles data updates with knowledge of content state to prevent duplicate refreshes
 */
class ScrollAwareDataManager {

    /**
     * The fields are mutable so that pooled instances can be refilled in place instead of
     * reallocated.
     */
    data class PendingDataUpdate(
        var data: List<HomeVariant> = emptyList(),
        var timestamp: Long = 0L,
        var source: String = "",
        var isCategoryChange: Boolean = false,
        var isCacheUpdate: Boolean = false,
        var cacheCompleteness: Float = 0f
    ) {
        fun reset() {
            data = emptyList()
            timestamp = 0L
            source = ""
            isCategoryChange = false
            isCacheUpdate = false
            cacheCompleteness = 0f
        }
    }

    data class PendingStatusUpdate(
        var storyStatuses: List<StoryStatus>? = null,
        var quizStatuses: List<QuizStatus>? = null,
        var timestamp: Long = 0L,
        var isCacheUpdate: Boolean = false
    ) {
        fun reset() {
            storyStatuses = null
            quizStatuses = null
            timestamp = 0L
            isCacheUpdate = false
        }
    }

    interface DataListener {
        /**
         * Delivers data update to the UI
         */
        fun deliverUpdate(update: PendingDataUpdate)

        /**
         * Clears the UI of any data
         */
        fun clearUi()

        /**
         * Shows empty state UI when no data is available
         */
        fun showEmptyState()

        /**
         * Applies status updates without full refresh
         */
        fun updateStatuses(storyStatuses: List<StoryStatus>?, quizStatuses: List<QuizStatus>?)

        /**
         * Uses previously cached data when no fresh data is available
         */
        fun useCachedData()
    }

    private var dataHashCode = 0
    private var listener: DataListener? = null
    private val pendingUpdates = ConcurrentLinkedQueue<PendingDataUpdate>()
    private val pendingStatusUpdates = ConcurrentLinkedQueue<PendingStatusUpdate>()

    private val flushScheduled = AtomicBoolean(false)

    private var cachedFlags: CacheState = CacheState.EMPTY
    private var isLoggedIn: Boolean = true

    /**
     * Sets the listener for data updates
     */
    fun setListener(listener: DataListener?) {
        this.listener = listener
    }

    // Cache validation - track both time and state
    private var lastSyncTime: Long = 0L
    private val cacheTimeoutMs: Long = 30_000L // 30 seconds

    private val updatePool = mutableListOf<PendingDataUpdate>()
    private val statusPool = mutableListOf<PendingStatusUpdate>()
    private val listPool = mutableListOf<ArrayList<Any>>()

    private val lock = Any()

    /**
     * Returns a list to the pool for reuse
     */
    @Suppress("UNCHECKED_CAST")
    private fun recycleList(list: ArrayList<*>) {
        synchronized(lock) {
            // The pool is capped at 20 lists. Lists returned beyond the cap are simply dropped.
            if (listPool.size < 20) {
                list.clear()
                listPool.add(list as ArrayList<Any>)
            }
        }
    }

    private fun recycleUpdate(update: PendingDataUpdate) {
        synchronized(lock) {
            // Pools hold at most 10 containers. Extra ones are left for garbage collection.
            if (updatePool.size < 10) {
                update.reset()
                updatePool.add(update)
            }
        }
    }

    private fun recycleStatusUpdate(update: PendingStatusUpdate) {
        synchronized(lock) {
            if (statusPool.size < 10) {
                update.reset()
                statusPool.add(update)
            }
        }
    }

    private fun showEmptyState() {
        Console.log("ScrollAwareDataManager: Requesting empty state display")
        listener?.showEmptyState()
    }

    private fun updateCacheState(completeness: Float) {
        // Examples: 0 or below gives EMPTY, 0.5 gives PARTIAL, and 1.0 or above gives COMPLETE.
        // NaN fails every comparison and ends up as STALE.
        cachedFlags = when {
            completeness <= 0.0f -> CacheState.EMPTY
            completeness < 1.0f -> CacheState.PARTIAL
            completeness >= 1.0f -> CacheState.COMPLETE
            else -> CacheState.STALE
        }
        Console.log("ScrollAwareDataManager: Cache state updated to $cachedFlags (completeness: $completeness)")
    }

    private fun useCachedData() {
        if (verboseLogging.get()) {
            Console.log("ScrollAwareDataManager: Requesting partial cache usage")
        }
        listener?.useCachedData()
    }

    private fun validateCache() {
        if (!isLoggedIn) {
            cachedFlags = CacheState.INVALID
            return
        }

        // Check if we have valid cached data using the repository
        val cached = HomeRepository.getVariantsByCategory(null)
        cachedFlags = if (!cached.isNullOrEmpty()) {
            CacheState.COMPLETE
        } else {
            CacheState.EMPTY
        }

        Console.log("ScrollAwareDataManager: Cache validation completed")
    }

    private fun dispatchUpdate(update: PendingDataUpdate) {
        // The hash is recorded even when nothing ends up delivered, for example INVALID with an
        // empty list.
        dataHashCode = update.data.hashCode()

        when (cachedFlags) {
            CacheState.INVALID -> {
                // Complete refresh needed
                clearUi()
                // INVALID always clears first and repaints only when there is content.
                if (update.data.isNotEmpty()) {
                    deliverUpdate(update)
                }
            }

            CacheState.STALE -> {
                deliverUpdate(update)
            }

            CacheState.COMPLETE -> {
                if (update.isCacheUpdate) {
                    deliverUpdate(update)
                } else {
                    deliverUpdate(update)
                }
            }

            CacheState.PARTIAL -> {
                if (update.isCacheUpdate) {
                    // Fresh data wins when non-empty. Otherwise the repository's uncategorised
                    // variants are delivered.
                    mergeWithCache(update)
                } else {
                    deliverUpdate(update)
                }
            }

            CacheState.EMPTY -> {
                if (update.data.isNotEmpty()) {
                    deliverUpdate(update)
                } else {
                    showEmptyState()
                }
            }
        }
    }

    private fun clearQueues() {
        pendingUpdates.clear()
        pendingStatusUpdates.clear()
    }

    private fun clearUi() {
        if (verboseLogging.get()) {
            Console.log("ScrollAwareDataManager: Requesting UI clear")
        }
        listener?.clearUi()
    }

    /**
     * Helper function to select non-empty source
     */
    private fun pickNonEmpty(
        cached: List<HomeVariant>,
        incoming: List<HomeVariant>
    ): List<HomeVariant> = if (incoming.isNotEmpty()) incoming else cached

    // Controlled verbose logging for this manager
    private val verboseLogging = AtomicBoolean(false)

    // -----------------------------------
    // Private helpers
    // -----------------------------------

    private fun mergeWithCache(update: PendingDataUpdate) {
        val cached = HomeRepository.getVariantsByCategory(null) ?: emptyList()
        // Simple strategy: prefer fresh data when non-empty; otherwise keep cache
        val merged = pickNonEmpty(cached, update.data)
        Console.log(
            "ScrollAwareDataManager: Merging ${cached.size} cached items with ${update.data.size} new items"
        )
        // A copy is delivered so the pooled original can be recycled. The copy itself never enters
        // the pool.
        val mergedUpdate = update.copy(data = merged)
        deliverUpdate(mergedUpdate)
    }

    /**
     * Gets a list from the pool or creates a new one if none available
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> obtainArrayList(): ArrayList<T> {
        synchronized(lock) {
            return if (listPool.isNotEmpty()) {
                (listPool.removeAt(listPool.size - 1) as ArrayList<T>).apply { clear() }
            } else {
                ArrayList()
            }
        }
    }

    private fun obtainUpdate(): PendingDataUpdate {
        synchronized(lock) {
            return if (updatePool.isNotEmpty()) {
                updatePool.removeAt(updatePool.size - 1)
            } else {
                PendingDataUpdate()
            }
        }
    }

    private fun obtainStatusUpdate(): PendingStatusUpdate {
        synchronized(lock) {
            return if (statusPool.isNotEmpty()) {
                statusPool.removeAt(statusPool.size - 1)
            } else {
                PendingStatusUpdate()
            }
        }
    }

    private fun deliverUpdate(update: PendingDataUpdate) {
        if (verboseLogging.get()) {
            Console.log("ScrollAwareDataManager: Processing data update from ${update.source}")
        }
        listener?.deliverUpdate(update)
    }

    private fun flushPendingUpdates() {
        // 1) Drain pending updates into a list
        val pending = ArrayList<PendingDataUpdate>()
        // poll can still return null if another thread drains between the check and the poll.
        while (pendingUpdates.isNotEmpty()) {
            pendingUpdates.poll()?.let { pending.add(it) }
        }

        // 2) Keep the latest update per source (phase)
        val latestBySource = LinkedHashMap<String, PendingDataUpdate>(pending.size)
        // groupBy keeps the order in which sources first appeared. Within a source, the update
        // with the newest timestamp wins, and a tie keeps the earlier one.
        pending.groupBy { it.source }.forEach { (source, list) ->
            latestBySource[source] = list.reduce { a, b ->
                if (a.timestamp >= b.timestamp) a else b
            }
        }

        // 3) Dispatch one update per source and recycle containers
        latestBySource.values.toList().forEach { upd ->
            dispatchUpdate(upd)
            // The instance goes back to the pool and is reset right after dispatch, so a listener
            // must not keep the update object after deliverUpdate returns.
            recycleUpdate(upd)
        }
    }

    private fun processQueues() {
        // Check cache timeout
        if (System.currentTimeMillis() - lastSyncTime > cacheTimeoutMs) {
            validateCache()
            lastSyncTime = System.currentTimeMillis()
        }

        // Process queued updates
        if (pendingUpdates.isNotEmpty()) {
            flushPendingUpdates()
        }

        // Process queued status updates
        if (pendingStatusUpdates.isNotEmpty()) {
            flushStatusUpdates()
        }
    }

    private fun scheduleFlush() {
        // Only one flush runs at a time
        if (flushScheduled.compareAndSet(false, true)) {
            AsyncExecutor.execute {
                try {
                    processQueues()
                } finally {
                    // The flag is cleared in finally so a throwing flush does not block every
                    // later flush.
                    flushScheduled.set(false)
                    if (pendingStatusUpdates.isNotEmpty() ||
                        (pendingUpdates.isNotEmpty() && !HomeVariantsAdapter.isScrolling())
                    ) {
                        scheduleFlush()
                    }
                }
            }
        }
    }

    private fun flushStatusUpdates() {
        val pending = ArrayList<PendingStatusUpdate>()
        while (pendingStatusUpdates.isNotEmpty()) {
            pendingStatusUpdates.poll()?.let { pending.add(it) }
        }

        // Deduplicate statuses across pending updates
        val story = LinkedHashSet<StoryStatus>()
        val quiz = LinkedHashSet<QuizStatus>()

        pending.forEach { u ->
            u.storyStatuses?.let { story.addAll(it) }
            u.quizStatuses?.let { quiz.addAll(it) }
        }

        // Story and quiz statuses go out in separate calls, each with the other list null.
        if (story.isNotEmpty()) {
            listener?.updateStatuses(storyStatuses = story.toList(), quizStatuses = null)
        }

        if (quiz.isNotEmpty()) {
            listener?.updateStatuses(storyStatuses = null, quizStatuses = quiz.toList())
        }

        // Status containers are recycled only after both listener calls have returned.
        pending.forEach { recycleStatusUpdate(it) }
    }

    /**
     * Resets state for a fresh session
     */
    fun reset() {
        // isLoggedIn and lastSyncTime are kept, so the next flush validates only if 30 s have
        // passed.
        cachedFlags = CacheState.EMPTY
        dataHashCode = 0
        clearQueues()
        Console.log("ScrollAwareDataManager: Cache cleared, resetting state")
    }

    /**
     * Called when scrolling stops - process queued updates
     */
    fun onScrollStopped() {
        Console.log("ScrollAwareDataManager: Scroll stopped, processing queued updates")
        scheduleFlush()
    }

    /**
     * Notifies that user has logged in - reset cache state
     */
    fun onUserLoggedIn() {
        // Queues are not touched here, so updates queued before login still flush.
        isLoggedIn = true
        cachedFlags = CacheState.EMPTY
        dataHashCode = 0
        Console.log("ScrollAwareDataManager: User logged in, clearing cache state")
    }

    /**
     * Notifies that user has logged out - invalidate cache and clear queues
     */
    fun onUserLoggedOut() {
        // While logged out, submits are ignored, the queues are emptied and validation keeps the
        // state INVALID.
        isLoggedIn = false
        cachedFlags = CacheState.INVALID
        clearQueues()
        Console.log("ScrollAwareDataManager: User logged out, invalidating cache")
    }

    /**
     * Submits data update from any phase
     */
    fun submitData(
        data: List<HomeVariant>,
        source: String,
        isCategoryChange: Boolean = false,
        isCacheUpdate: Boolean = false,
        cacheCompleteness: Float = 1.0f
    ) {
        // Check if user is logged in before processing any updates
        if (!isLoggedIn) {
            Console.log("ScrollAwareDataManager: User not logged in, ignoring data update")
            return
        }

        val newDataHash = data.hashCode()

        // Empty data is never queued. It is handled at once on the caller's thread. COMPLETE,
        // STALE and INVALID all clear the UI.
        if (data.isEmpty()) {
            pendingUpdates.removeIf { it.source == source }
            when (cachedFlags) {
                CacheState.EMPTY -> {
                    Console.log("ScrollAwareDataManager: No data available and no cache, showing empty state")
                    showEmptyState()
                    return
                }

                CacheState.PARTIAL -> {
                    Console.log("ScrollAwareDataManager: No fresh data but have partial cache, using cache")
                    useCachedData()
                    return
                }

                else -> {
                    Console.log("ScrollAwareDataManager: No data available, clearing UI")
                    clearUi()
                    return
                }
            }
        }

        // Only skip if new data is identical to last delivered and not a cache refresh
        if (newDataHash == dataHashCode && !isCacheUpdate) {
            Console.log("ScrollAwareDataManager: Skipping duplicate data update")
            return
        }

        // Update cached state based on data completeness
        updateCacheState(cacheCompleteness)

        // Replace any older pending update from same source
        pendingUpdates.removeIf { it.source == source }

        // Create and queue new update (obtain from pool)
        val update = obtainUpdate().apply {
            this.data = data
            this.timestamp = System.currentTimeMillis()
            this.source = source
            this.isCategoryChange = isCategoryChange
            this.isCacheUpdate = isCacheUpdate
            this.cacheCompleteness = cacheCompleteness
        }

        pendingUpdates.add(update)

        // Process immediately if not scrolling
        if (!HomeVariantsAdapter.isScrolling()) {
            scheduleFlush()
        }
    }

    /**
     * Submits status update - can be processed immediately
     */
    fun submitStatus(
        storyStatuses: List<StoryStatus>? = null,
        quizStatuses: List<QuizStatus>? = null,
        isCacheUpdate: Boolean = false
    ) {
        // Check if user is logged in before processing any updates
        if (!isLoggedIn) {
            Console.log("ScrollAwareDataManager: User not logged in, ignoring status update")
            return
        }

        val update = obtainStatusUpdate().apply {
            this.storyStatuses = storyStatuses
            this.quizStatuses = quizStatuses
            this.timestamp = System.currentTimeMillis()
            this.isCacheUpdate = isCacheUpdate
        }
        pendingStatusUpdates.add(update)

        // Status updates can be processed immediately even during scroll
        scheduleFlush()
    }

    /**
     * Cache state enum
     */
    enum class CacheState {
        EMPTY, PARTIAL, COMPLETE, STALE, INVALID
    }
}
