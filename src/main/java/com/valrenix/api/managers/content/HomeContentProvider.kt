package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.extensions.execute
import com.dalrovia.commons.extensions.reportError
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.CachedContent
import com.valrenix.api.models.content.Progress
import com.valrenix.api.models.content.StoryStatus
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import home.HomeVariant

/**
 * Home screen content provider backed by ContentManager.
 * Keeps an in-memory cache of home variants and notifies registered observers.
 */
object HomeContentProvider {

    private const val TAG = "HomeContentProvider ::"

    private val contentCache = ConcurrentHashMap<String, CachedContent>()
    private val currentContent = AtomicReference<CachedContent?>(null)
    private val currentCategoryId = AtomicReference<UUID?>(null)
    private val language = AtomicReference("en")
    private val scrolling = AtomicBoolean(false)
    /**
     * Guarded by pendingLock; filled only while scrolling is true.
     */
    private val pendingUpdates = mutableListOf<() -> Unit>()
    private val pendingLock = Any()
    private val fetchInProgress = AtomicBoolean(false)

    /**
     * Both observer lists are guarded by observersLock.
     */
    private val contentObservers = mutableListOf<(CachedContent) -> Unit>()
    private val progressObservers = mutableListOf<(Progress) -> Unit>()
    private val observersLock = Any()

    /**
     * SupervisorJob keeps one failed background job from cancelling the others launched here.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /** Registers an observer notified whenever content data changes. */
    fun addContentObserver(observer: (CachedContent) -> Unit) {

        synchronized(observersLock) {

            contentObservers.add(observer)
        }
    }

    /** Registers an observer notified whenever user progress changes. */
    fun addProgressObserver(observer: (Progress) -> Unit) {

        synchronized(observersLock) {

            progressObservers.add(observer)
        }
    }

    /** Removes a previously registered content observer. */
    fun removeContentObserver(observer: (CachedContent) -> Unit) {

        synchronized(observersLock) {

            contentObservers.remove(observer)
        }
    }

    /** Removes a previously registered progress observer. */
    fun removeProgressObserver(observer: (Progress) -> Unit) {

        synchronized(observersLock) {

            progressObservers.remove(observer)
        }
    }

    /** Initializes UI session defaults (language). */
    fun initialize(language: String) {

        Console.log("$TAG initialize :: language=$language")

        this.language.set(language)
    }

    /** Sets the current story and position on the current content and notifies content observers. */
    fun setCurrentItem(storyId: UUID?, position: Int?) {

        Console.log("$TAG setCurrentItem :: storyId=$storyId, position=$position")

        val current = currentContent.get()

        if (current != null) {

            val updated = current.withCurrentStory(storyId, position)

            currentContent.set(updated)
            // The key comes from the content's own category and language, not the active ones, so
            // the update lands on the entry this content was built from.
            contentCache[buildCacheKey(current.categoryId, current.language)] = updated

            notifyContentObservers(updated)
        }
    }

    /**
     * Controls whether content updates should be deferred.
     * When set to true, story status updates are queued and applied when scrolling ends.
     * When set to false, all pending updates are applied immediately.
     * @param value True to defer updates during scrolling; false to apply them immediately.
     */
    fun setScrolling(value: Boolean) {

        Console.log("$TAG setScrolling :: $value")

        scrolling.set(value)

        if (!value) {

            applyPendingUpdates()
        }
    }

    /** Gets content for a category, from the memory cache when fresh, otherwise from the network. */
    fun getContent(categoryId: UUID?, useCache: Boolean = true, callback: (CachedContent?) -> Unit) {

        val lang = language.get()
        val key = buildCacheKey(categoryId, lang)

        Console.log("$TAG getContent :: categoryId=$categoryId, useCache=$useCache, lang=$lang")

        if (useCache) {

            val cached = contentCache[key]

            if (cached?.isFresh() == true) {

                Console.log("$TAG getContent :: cache hit (memory)")

                currentContent.set(cached)
                currentCategoryId.set(categoryId)
                callback(cached)

                // The cached value is delivered first; if the refresh succeeds it replaces the
                // cache entry and currentContent and notifies observers, but not this callback.
                fetchContentInBackground(categoryId, lang)

                return
            }
        }

        Console.log("$TAG getContent :: cache miss, fetching from network")

        currentCategoryId.set(categoryId)
        fetchContent(categoryId, lang, callback)
    }

    /**
     * Synchronously fetches content and returns the result.
     * WARNING: Must NOT be called from the main thread as it blocks until the fetch completes.
     * @param categoryId The category UUID for filtering; null for the unfiltered feed.
     * @param useCache Whether to use cached data if available.
     * @return CachedContent (possibly from cache) or null on error or timeout.
     */
    fun fetchContentBlocking(categoryId: UUID?, useCache: Boolean = true): CachedContent? {

        val lang = language.get()
        val key = buildCacheKey(categoryId, lang)

        if (useCache) {

            val cached = contentCache[key]

            if (cached?.isFresh() == true) {

                return cached
            }
        }

        var result: CachedContent? = null
        val latch = CountDownLatch(1)

        fetchContent(categoryId, lang) { content ->

            result = content
            latch.countDown()
        }

        try {

            // The latch gives ordering, so result written on the fetch thread is visible here.
            // After 30 seconds this returns null, but the fetch keeps going and may still fill the
            // cache.
            latch.await(30, TimeUnit.SECONDS)

        } catch (e: Exception) {

            reportError(e)
        }

        return result
    }

    /** Returns the current in-memory story position for a given story ID. */
    fun getStoryIndex(storyId: UUID): Int? {

        val content = currentContent.get()

        return content?.findPosition(storyId)
    }

    /** Returns true if the story with the given ID is present in the cached content. */
    fun isStoryCached(storyId: UUID, categoryId: UUID?): Boolean {

        val lang = language.get()
        val key = buildCacheKey(categoryId, lang)

        return contentCache[key]?.findPosition(storyId) != null
    }

    /** Changes the active category and delivers its content to the callback. */
    fun changeCategory(categoryId: UUID?, callback: (CachedContent?) -> Unit) {

        Console.log("$TAG changeCategory :: newCategoryId=$categoryId")

        // The category is set before the fetch, so a language change that follows refetches this
        // category even if the fetch has not finished.
        currentCategoryId.set(categoryId)
        getContent(categoryId, true, callback)
    }

    /** Changes the active language and refreshes content for the current category. */
    fun changeLanguage(newLanguage: String, callback: (CachedContent?) -> Unit) {

        Console.log("$TAG changeLanguage :: newLanguage=$newLanguage")

        language.set(newLanguage)

        // Every cache key holds the language, so entries for the old language can never be hit
        // again. The category is kept, and the cache is bypassed for this fetch.
        contentCache.clear()
        currentContent.set(null)

        getContent(currentCategoryId.get(), false, callback)
    }

    /** Clears all cached content, forcing fresh data on the next request. */
    fun clearCache() {

        Console.log("$TAG clearCache")

        contentCache.clear()
        currentContent.set(null)
        // Resetting the category means a later language change refetches the unfiltered feed.
        currentCategoryId.set(null)
    }

    /** Fetches content from the network, updating cache and notifying observers. */
    private fun fetchContent(
        categoryId: UUID?,
        language: String,
        callback: (CachedContent?) -> Unit
    ) {

        Console.log("$TAG fetchContent :: categoryId=$categoryId, language=$language")

        val handler = ContentFetchCallback(callback, categoryId, language)

        execute {

            // A null category requests the unfiltered homepage feed; any other value requests the
            // filtered one.
            if (categoryId == null) {

                ContentManager.obtain().getHomepageVariant(handler)

            } else {

                ContentManager.obtain().obtainHomepageVariantFiltered(
                    categoryId, handler, false
                )
            }
        }
    }

    /** Performs background fetch for the current category, replacing the cache if successful. */
    private fun fetchContentInBackground(categoryId: UUID?, language: String) {

        // getAndSet lets only one background refresh run at a time; the flag is cleared by the
        // fetch callback, which runs on success, empty result and error alike.
        if (fetchInProgress.getAndSet(true)) {

            Console.log("$TAG fetchContentInBackground :: already in progress, skipping")

            return
        }

        Console.log("$TAG fetchContentInBackground :: categoryId=$categoryId")

        scope.launch {

            try {

                fetchContent(categoryId, language) {

                    fetchInProgress.set(false)

                    Console.log("$TAG fetchContentInBackground :: complete")
                }

            } catch (e: Exception) {

                Console.error("$TAG fetchContentInBackground :: failed", e)

                fetchInProgress.set(false)
            }
        }
    }

    /** Refreshes story statuses in the background and notifies content observers. */
    fun updateStoryStatusesInBackground(callback: (() -> Unit)? = null) {

        Console.log("$TAG updateStoryStatusesInBackground")

        scope.launch {

            try {

                val userId = resolveUserId()

                withContext(Dispatchers.IO) {

                    ContentManager.obtain().getStoryStatuses(userId, object : ResultHandler<List<StoryStatus>> {

                        override fun onSuccess(result: List<StoryStatus>?) {

                            Console.log("$TAG story statuses updated: count=${result?.size}")

                            // This reads currentContent when it runs, not when queued, so a
                            // deferred action shows whatever content is current once scrolling
                            // ends.
                            val applyState: () -> Unit = { currentContent.get()?.let { notifyContentObservers(it) } }

                            if (scrolling.get()) {

                                queueUpdate(applyState)

                            } else {

                                applyState()
                            }

                            // The callback fires right away even when the observer update was only
                            // queued.
                            callback?.invoke()
                        }

                        override fun onError(error: Throwable) {

                            Console.error("$TAG story statuses fetch failed", error)

                            callback?.invoke()
                        }
                    })
                }

            } catch (e: Exception) {

                Console.error("$TAG updateStoryStatusesInBackground failed", e)

                callback?.invoke()
            }
        }
    }

    /**
     * Refreshes user progress in the background
     * and notifies progress observers with the updated value.
     * Optionally invokes a callback after the fetch completes.
     */
    fun updateProgressInBackground(callback: ((Progress?) -> Unit)? = null) {

        Console.log("$TAG updateProgressInBackground")

        scope.launch {

            try {

                withContext(Dispatchers.IO) {

                    ContentManager.obtain().getProgress("HomeContentProvider", object : ResultHandler<Progress> {

                        override fun onSuccess(result: Progress?) {

                            Console.log("$TAG progress fetched: kp=${result?.knowledgePoints}")

                            // A successful call with a null result invokes neither the observers
                            // nor the callback.
                            if (result != null) {

                                notifyProgressObservers(result)

                                callback?.invoke(result)
                            }
                        }

                        override fun onError(error: Throwable) {

                            Console.error("$TAG progress fetch failed", error)

                            // On failure the callback gets null, so callers can tell failure from
                            // a result.
                            callback?.invoke(null)
                        }

                    }, notify = true)
                }

            } catch (e: Exception) {

                Console.error("$TAG updateProgressInBackground failed", e)

                callback?.invoke(null)
            }
        }
    }

    private fun resolveUserId(): String =

        try {

            ContentManager.obtain().getData()?.lastStoryStatusesFetchDate ?: ""

        } catch (e: Exception) { "" }

    private fun buildCacheKey(categoryId: UUID?, language: String): String {

        // A null category maps to "all", so the unfiltered feed gets a key such as "all_en", and a
        // category gets "<uuid>_en".
        return "${categoryId?.toString() ?: "all"}_$language"
    }

    private fun notifyContentObservers(content: CachedContent) {

        // Observers run while observersLock is held, so add and remove calls from other threads
        // wait until the notification ends. One observer that throws does not stop the rest.
        synchronized(observersLock) {

            contentObservers.toList().forEach { observer ->

                try {

                    observer(content)

                } catch (e: Exception) {

                    Console.error("$TAG observer error", e)
                }
            }
        }
    }

    private fun notifyProgressObservers(progress: Progress) {

        synchronized(observersLock) {

            progressObservers.forEach { observer ->

                try {

                    observer(progress)

                } catch (e: Exception) {

                    Console.error("$TAG observer error", e)
                }
            }
        }
    }

    /** Queues an update action to be executed later. */
    private fun queueUpdate(callback: () -> Unit) {

        synchronized(pendingLock) {

            pendingUpdates.add(callback)

            Console.log("$TAG queueUpdate :: queued, total pending=${pendingUpdates.size}")
        }

        // Scrolling may have ended while this action was being queued; apply it now if so.
        if (!scrolling.get()) {

            applyPendingUpdates()
        }
    }

    /** Applies all pending updates. */
    private fun applyPendingUpdates() {

        // The list is copied and cleared in one locked step, so each queued action runs at most
        // once even if scrolling stops on two threads at once.
        val updates = synchronized(pendingLock) {

            val copy = pendingUpdates.toList()

            pendingUpdates.clear()

            copy
        }

        if (updates.isNotEmpty()) {

            Console.log("$TAG applyPendingUpdates :: applying ${updates.size} updates")

            // Queued actions run outside pendingLock, so an action that queues another update
            // cannot block, and anything queued meanwhile waits for the next call.
            updates.forEach { it() }
        }
    }

    class ContentFetchCallback(
        private val callback: (CachedContent?) -> Unit,
        private val categoryId: UUID?,
        private val language: String
    ) : ResultHandler<List<HomeVariant>> {

        override fun onSuccess(result: List<HomeVariant>?) {

            // Null and empty lists both count as no data: the cache and current state stay as they
            // were and the callback gets null.
            if (result.isNullOrEmpty()) {

                Console.warning("$TAG fetchContent :: no data received")

                callback(null)

                return
            }

            val currentTimeMillis = System.currentTimeMillis()
            val content = CachedContent(
                variants = result,
                categoryId = categoryId,
                language = language,
                fetchedAt = currentTimeMillis,
                cachedAt = currentTimeMillis
            ).apply { buildStoryIdToPosition() }

            val key = buildCacheKey(categoryId, language)

            // Cache and current state are set before observers and the callback run, so they see
            // the new content through getStoryIndex and isStoryCached.
            contentCache[key] = content

            if (categoryId != currentCategoryId.get() || language != HomeContentProvider.language.get()) {

                Console.log("$TAG fetchContent :: category or language changed, current state kept")

                callback(content)

                return
            }

            currentContent.set(content)
            currentCategoryId.set(categoryId)

            Console.log("$TAG fetchContent :: success, ${result.size} variants cached")

            notifyContentObservers(content)

            callback(content)
        }

        override fun onError(error: Throwable) {

            Console.error("$TAG fetchContent :: failed", error)

            callback(null)
        }
    }
}
