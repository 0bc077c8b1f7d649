/*
 * Keeps the user's content state in one lazily created instance and serves stories, playlists,
 * quizzes, progress, hearts and home screen data from it. Persisted Data comes from getData() in
 * UserBase, and extra in-memory maps cache quizzes and playlist details. Most lookups come in
 * pairs. An async method hands a ResultHandler to ContentService or HomeService and merges the
 * answer into Data or a map. A blocking wrapper waits on a CountDownLatch for up to 60 seconds and
 * returns what arrived, so it holds the calling thread. Status lookups read the cache first and
 * fall back to two requests, a full one with an empty newerThan and an incremental one, which
 * share a latch of two. Progress requests are merged so that one API call answers every waiting
 * callback.
 */
package com.valrenix.api.managers.content

import android.annotation.SuppressLint
import android.content.Intent
import app.async.ResultHandler
import app.callbacks.ObserverAction
import app.callbacks.CallbackRegistry
import com.dalrovia.commons.execution.TaskExecutor
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.extensions.executeOn
import com.dalrovia.commons.extensions.isOnMainThread
import com.dalrovia.commons.extensions.randomInteger
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.waitWhile
import com.dalrovia.commons.loading.LoadingFailureException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManager
import com.valrenix.api.managers.accessToken.AccessTokenUnavailableException
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.api.managers.user.UserBase
import com.valrenix.api.models.content.AnswersHistory
import com.valrenix.api.models.content.CurrentPlaylist
import com.valrenix.api.models.content.Data
import com.valrenix.api.models.content.Playlist
import com.valrenix.api.models.content.PlaylistDetails
import com.valrenix.api.models.content.Progress
import com.valrenix.api.models.content.Quiz
import com.valrenix.api.models.content.QuizAnswersHistory
import com.valrenix.api.models.content.QuizStatus
import com.valrenix.api.models.content.Story
import com.valrenix.api.models.content.StoryProgressState
import com.valrenix.api.models.content.StoryStatus
import com.valrenix.api.services.content.ContentService
import com.valrenix.api.services.home.HomeService
import home.HomeOverview
import home.HomeVariant
import app.factories.Loadable
import app.factories.ResettableInstance
import app.loading.Lifecycle
import app.playlist.PlaylistStatus
import app.provider.ClassProvider
import java.io.IOException
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Besides its content queries, the class gives the lifecycle hooks: load() fills the loaded flag
 * from getData(), reset() clears it, and isLoaded() and isInitialized() both read it.
 */
@SuppressLint("StaticFieldLeak")
class ContentManager private constructor() :
        UserBase<Data>(),
        Lifecycle,
        Loadable,
        HomeService.Actions,
        ContentSource<CurrentItem> {

    /**
     * The companion is the instance factory; create ignores its params and builds a fresh manager
     * with the private constructor.
     */
    companion object : ResettableInstance<ContentManager>() {

        /**
         * Intent action broadcast by progressCallbackOnCompleted when notify is set, after the
         * waiting progress callbacks have run.
         */
        const val PROGRESS_OBTAINED_ACTION = "ContentManager.Action.Progress.Obtained"

        /**
         * Extra key on that broadcast; its value is a text naming the from label passed to
         * getProgress.
         */
        const val PROGRESS_OBTAINED_FROM_EXTRA = "ContentManager.Action.Progress.Obtained.From"

        override fun create(vararg params: Any): ContentManager = ContentManager()
    }

    /**
     * Fixed values returned by isPreloadEnabled(), isCacheEnabled() and getCacheName().
     */
    private val preloadEnabled = true
    private val cacheName = "contents2"
    private val cacheEnabled = true
    /**
     * Set from the outcome of load(), also set to true when load fails, and cleared by reset().
     */
    private val loaded = AtomicBoolean()
    /**
     * True while a progress API call is running. getProgress sets it with compareAndSet and
     * notifyProgressCallbacks clears it once every waiting callback has been served.
     */
    private val progressObtaining = AtomicBoolean()
    /**
     * Quizzes by id, written by loadStoryQuiz on each non-null success and read by loadStoryQuiz
     * and fetchStoryQuiz when useCache is true.
     */
    internal val storyCache = ConcurrentHashMap<UUID, Quiz>()
    /**
     * Separate quiz map, written and read only by loadPlaylistQuiz, so a quiz cached here is not
     * seen by the story quiz methods.
     */
    internal val storyCacheAlt = ConcurrentHashMap<UUID, Quiz>()
    /**
     * Pool used by execute(), by the cached branch of takeProgress, and handed to Progress for the
     * hearts reads and writes.
     */
    internal val executor: ThreadPoolExecutor = TaskExecutor.newPool("pool")
    /**
     * Quizzes by id filled by getQuiz on success; obtainQuiz also checks it before calling
     * getQuiz.
     */
    private val storyCacheById = ConcurrentHashMap<UUID, Quiz>()
    /**
     * Story ids that getStoryWithDetails is fetching right now. A second call for the same id
     * waits until the id is removed.
     */
    private val inFlightStoryIds = CopyOnWriteArraySet<UUID>()
    /**
     * Playlist details by playlist id, filled by getPlaylistDetails on non-null success;
     * obtainPlaylistDetails and getStory(fromCache) read it.
     */
    internal val playlistDetailsCache = ConcurrentHashMap<UUID, PlaylistDetails>()
    /**
     * Callbacks waiting for a progress result. getProgress registers them with accept and
     * notifyProgressCallbacks unregisters each with receive before calling it.
     */
    private val progressTransactions = CallbackRegistry<ResultHandler<Progress>>("progress_obtaining")
    /**
     * Concurrent set changed only by addPendingStory and removePendingStory; getPendingStoryIds
     * returns this set itself, so callers see later changes.
     */
    private val pendingStoryIds: ConcurrentHashMap.KeySetView<UUID, Boolean> = ConcurrentHashMap.newKeySet()
    private val dataTypeProvider: ClassProvider<Data> = ContentClassProvider()

    /**
     * Returns the previous fetch date and replaces it with the current time, so the marker
     * advances whenever this is called, not when the request that uses it succeeds. It returns an
     * empty string when there is no earlier date, when getData() returns null, or when it throws.
     */
    private fun getStoryStatusesNewerThan(): String {

        try {

            val content = getData()
            // An empty string here means the next story status request asks for everything.
            val lastFetchDate = content?.lastStoryStatusesFetchDate ?: ""

            startTransaction("getStoryStatusesFetchDate")

            if (content != null) {

                Console.log("Story statuses :: Get newer than :: Last fetch date: $lastFetchDate")

                // The 'Z' is literal text in the pattern, so the value is the UTC clock time to
                // the second.
                content.lastStoryStatusesFetchDate =
                    LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"))

                Console.log("Story statuses :: Get newer than :: Newer than: ${content.lastStoryStatusesFetchDate}")
            }

            // The value read before the overwrite, so the caller gets the old marker while Data
            // already holds the new one.
            return lastFetchDate

        } catch (e: IllegalStateException) {

            recordException(e)

        } catch (e: Exception) {

            recordException(e)
        }

        return ""
    }

    /**
     * With useCache the cached map is returned whatever its size. Without useCache and without
     * fallbackToApi an empty map comes back. Otherwise a full and an incremental request both
     * merge through getStoryStatuses into content.storyStatuses. That live map is returned after
     * the wait, unless either request failed.
     */
    @Throws(InterruptedException::class, IllegalStateException::class)
    private fun getStoryStatusesWithException(
        useCache: Boolean = true,
        fallbackToApi: Boolean = true
    ): Map<UUID, StoryStatus> {

        // When isOnMainThread() holds, an IllegalStateException is built and passed to recordException; this method
        // does not throw it.
        if (!useCache && fallbackToApi && isOnMainThread()) {

            recordException(IllegalStateException("RUNNING ON MAIN THREAD :: getStoryStatusesWithException()"))
        }

        // Thrown before any cache check, so even a cache read fails when no Data exists.
        val content = getData() ?: throw IllegalStateException("Content data is null")
        // One count per request. Each request counts down once, on success, on error, or when
        // starting it throws.
        val latch = CountDownLatch(2)
        // Written from a callback thread and read after the wait. If both requests fail, the one
        // that reports last wins.
        var failure: Throwable? = null

        if (content.storyStatuses.isNotEmpty() && useCache) {

            return content.storyStatuses
        }

        if (useCache) {

            return content.storyStatuses
        }

        if (!fallbackToApi) {

            return emptyMap()
        }

        val transaction = startTransaction("getStoryStatusesWithException")
        // Counts successes only, so the transaction ends just when both requests succeed.
        val counter = AtomicInteger(0)

        val callback = object : ResultHandler<List<StoryStatus>> {

            override fun onSuccess(data: List<StoryStatus>?) {

                if (counter.incrementAndGet() == 2) {

                    transaction.end()
                }

                latch.countDown()
            }

            override fun onError(error: Throwable) {

                Console.error("Story :: Get statuses :: With exception :: ${error.message}")

                failure = error
                latch.countDown()
            }
        }

        try {

            // An empty newerThan asks for the full list of statuses.
            getStoryStatuses("", callback)

        } catch (e: AccessTokenUnavailableException) {

            // The request never started, so its count is released here and the wait does not run
            // the full 60 s.
            latch.countDown()

        } catch (e: Exception) {

            Console.error(e)
            latch.countDown()
        }

        try {

            // getStoryStatusesNewerThan runs before this request and already moves the stored
            // marker to the current time.
            getStoryStatuses(getStoryStatusesNewerThan(), callback)

        } catch (e: AccessTokenUnavailableException) {

            latch.countDown()

        } catch (e: Exception) {

            Console.error(e)
            latch.countDown()
        }

        try {

            // A timeout does not throw. The method goes on and returns whatever the cache holds by
            // then.
            if (!latch.await(60L, TimeUnit.SECONDS)) {

                Console.error("ERROR: Latch timed out")
            }

        } catch (e: Exception) {

            recordException(e)
        }

        // A failure from either request turns into an IllegalStateException, even if the other
        // request already merged its statuses.
        failure?.let {

            throw IllegalStateException(it)
        }

        // The live cache map, not a copy, so callers see later merges.
        return content.storyStatuses
    }

    /**
     * The cached answer is used only when homeVariants is non-empty and a non-empty sorted list
     * exists under the "__all_categories__" key; any other case fetches. After the fetch the same
     * content object is read again, the sorted list first, then the unsorted homeVariants values.
     */
    @Throws(IllegalStateException::class, InterruptedException::class)
    private fun getHomepageVariantsWithException(useCache: Boolean = true): List<HomeVariant> {

        Console.log("DATA_CACHE_DEBUG :: === getHomepageVariantsWithException called, useCache=$useCache ===")

        val content = getData() ?: throw IllegalStateException("Content data is null")

        Console.log("DATA_CACHE_DEBUG :: Content obtained: homeVariants.size=${content.homeVariants.size}")
        Console.log("DATA_CACHE_DEBUG :: Content obtained: homeVariantsByCategory.size=${content.homeVariantsByCategory.size}")

        if (content.homeVariants.isNotEmpty() && useCache) {

            Console.log("DATA_CACHE_DEBUG :: Cache check: homeVariants not empty, checking homeVariantsByCategory...")

            // A sorted list is kept per category key, and this key holds the list for all
            // categories.
            val sortedCache = content.homeVariantsByCategory["__all_categories__"]

            Console.log(
                "DATA_CACHE_DEBUG :: sortedCache for key '__all_categories__': " +
                        (if (sortedCache == null) "NULL" else "size=${sortedCache.size}")
            )

            if (sortedCache != null && sortedCache.isNotEmpty()) {

                Console.log("DATA_CACHE_DEBUG :: Returning sorted cache with ${sortedCache.size} variants")

                Console.log(
                    "DATA_CACHE_DEBUG :: First variant type in sortedCache: " +
                            sortedCache.firstOrNull()?.let { HomeVariant::class.java.name }
                )

                // A copy, so callers cannot change the cached sorted list.
                return sortedCache.toList()
            }

            Console.log("DATA_CACHE_DEBUG :: Sorted cache not available, fetching from backend")
            Console.log("ContentManager :: Sorted cache not available, fetching from backend")

        } else {

            Console.log(
                "DATA_CACHE_DEBUG :: Not using cache: homeVariants.isEmpty=${content.homeVariants.isEmpty()}, " +
                        "useCache=$useCache"
            )
        }

        val latch = CountDownLatch(1)
        val transaction = startTransaction("getHomepageVariantWithException")

        // HomepageCacheCallback is given the latch and the content object, and also a lambda that
        // ends the transaction. The wait below ends when the latch is counted down or after 60 s.
        getHomepageVariant(HomepageCacheCallback(latch, content) { transaction.end() })

        try {

            if (!latch.await(60L, TimeUnit.SECONDS)) {

                Console.error("ERROR: Latch timed out")
            }

        } catch (e: Exception) {

            recordException(e)
        }

        // Read again after the wait, so a fetch that filled the sorted list is picked up here.
        val sorted = content.homeVariantsByCategory["__all_categories__"]

        if (sorted != null && sorted.isNotEmpty()) {

            return sorted.toList()
        }

        // Falls back to the unsorted variants, which can be an empty list when nothing was cached
        // or fetched.
        return content.homeVariants.values.toList()
    }

    /**
     * Each callback is unregistered before it is called, so it gets one result per request.
     * Exactly one of onError and onSuccess is called, chosen by whether error is null.
     */
    internal fun notifyProgressCallbacks(progress: Progress?, error: Throwable?) {

        // Runs over every callback registered in progressTransactions under the operation name
        // given as the second argument.
        progressTransactions.performOperation(object : ObserverAction<ResultHandler<Progress>> {

            override fun perform(callback: ResultHandler<Progress>) {

                // Because the callback is unregistered first, a callback that calls getProgress
                // again from onSuccess is registered anew, not turned away by the matches check.
                progressTransactions.receive(callback)

                val e = error

                if (e != null) {

                    callback.onError(e)
                }

                if (error == null) {

                    callback.onSuccess(progress)
                }
            }

        }, "progress_obtain_result")

        // Cleared only after all callbacks ran, so the next getProgress call starts a new API
        // request.
        progressObtaining.set(false)
    }

    /**
     * Waiting callbacks get the result before the broadcast goes out. currentHash in the log is -1
     * when there is no cached progress and 0 when getData() throws.
     */
    internal fun progressCallbackOnCompleted(tag: String, notify: Boolean, from: String, progress: Progress?) {

        // Used only in the log line, to compare the incoming progress hash with the cached one.
        val currentHash = try {

            getData()?.readProgress()?.hashCode() ?: -1

        } catch (e: Throwable) {

            recordException(e)
            0
        }

        Console.log(
            "$tag Progress obtaining callback :: On completed :: " +
                    "Hash='${progress?.hashCode() ?: 0}/$currentHash', Progress='$progress'"
        )

        // A null progress still goes to onSuccess, since no error is passed.
        notifyProgressCallbacks(progress, null)

        if (notify) {

            // The broadcast goes out through the application context with the from label in the
            // extra, after the callbacks have been served.
            val application = getApplication()
            val intent = Intent(PROGRESS_OBTAINED_ACTION)

            intent.putExtra(
                PROGRESS_OBTAINED_FROM_EXTRA,
                "ContentManager.progressCallbackOnCompleted(from='$from')"
            )

            application.sendBroadcast(intent)
        }
    }

    /**
     * Unlike the story marker, this one is only read here. getQuizesStatuses later moves it to the
     * newest modifiedAt it received.
     */
    private fun getPlaylistQuizStatusesNewerThan(): String {

        try {

            // An empty result makes the following request ask for all playlist quiz statuses.
            val lastFetchDate = getData()?.lastPlaylistQuizesStatusesFetchDate ?: ""

            Console.log("Playlist quiz statuses :: Get newer than :: Last fetch date: $lastFetchDate")
            Console.log("Playlist quiz statuses :: Get newer than :: Using timestamp: $lastFetchDate")

            return lastFetchDate

        } catch (e: IllegalStateException) {

            recordException(e)

        } catch (e: Exception) {

            recordException(e)
        }

        return ""
    }

    /**
     * Cached statuses win when non-empty. Otherwise, with fallbackToApi, two requests fill a fresh
     * map keyed by quiz id, which is returned and stored back in the cache. Statuses without a quiz
     * id are dropped. Without fallback an empty map is returned.
     */
    private fun getPlaylistQuizesStatuses(
        useCache: Boolean = true,
        fallbackToApi: Boolean = true
    ): Map<UUID, QuizStatus> {

        // Only this branch reads the cache. If getData() throws an IllegalStateException, the
        // method goes on as on a cache miss.
        if (useCache) {

            try {

                val content = getData()

                if (content != null) {

                    // The cached map itself is returned on a hit, not a copy.
                    val cached = content.playlistQuizStates

                    if (cached.isNotEmpty()) {

                        return cached
                    }
                }

            } catch (e: IllegalStateException) {

                Console.error(e)
            }
        }

        // A fresh map is filled by both responses. When both carry the same quiz id, the later
        // response wins.
        val statuses = LinkedHashMap<UUID, QuizStatus>()

        if (fallbackToApi) {

            // One count per request; errors count down too, so the wait ends once both are
            // answered.
            val latch = CountDownLatch(2)
            val transaction = startTransaction("getPlaylistQuizesStatuses")
            val counter = AtomicInteger(0)

            val callback = object : ResultHandler<List<QuizStatus>> {

                override fun onSuccess(data: List<QuizStatus>?) {

                    data?.forEach { status ->

                        status.quizId?.let { statuses[it] = status }
                    }

                    if (counter.incrementAndGet() == 2) {

                        transaction.end()
                    }

                    latch.countDown()
                }

                override fun onError(error: Throwable) {

                    Console.error(error)
                    latch.countDown()
                }
            }

            // obtainQuizesStatuses does not cache, so the merge into Data happens below, after the
            // wait.
            obtainQuizesStatuses("", callback)
            obtainQuizesStatuses(getPlaylistQuizStatusesNewerThan(), callback)

            try {

                if (!latch.await(60L, TimeUnit.SECONDS)) {

                    Console.error("ERROR: Latch timed out")
                }

                // Runs after a timeout too, so a partly filled map is merged into the cache.
                getData()?.playlistQuizStates?.putAll(statuses)

            } catch (e: Exception) {

                recordException(e)
            }
        }

        // The fresh map, which holds only fetched statuses; when fallbackToApi is false it is
        // empty.
        return statuses
    }

    /**
     * Only reads lastQuizesStatusesFetchDate; nothing in this class moves that marker.
     */
    private fun getQuizStatusesNewerThan(): String {

        try {

            val lastFetchDate = getData()?.lastQuizesStatusesFetchDate ?: ""

            Console.log("Quiz statuses :: Get newer than :: Last fetch date: $lastFetchDate")
            Console.log("Quiz statuses :: Get newer than :: Using timestamp: $lastFetchDate")

            return lastFetchDate

        } catch (e: IllegalStateException) {

            recordException(e)

        } catch (e: Exception) {

            recordException(e)
        }

        return ""
    }

    /**
     * onSuccess is called only when getData() returns content, with prevProgress possibly null. When
     * getData() returns null the callback is not called. onError is reached only if recordException itself
     * throws.
     */
    private fun deliverPrevProgress(callback: ResultHandler<Progress>) {

        try {

            val content = getData()

            if (content != null) {

                callback.onSuccess(content.readPrevProgress())
            }

        } catch (e: Throwable) {

            try {

                recordException(e)

            } catch (e2: Throwable) {

                callback.onError(e2)
            }
        }
    }

    /**
     * useCache returns the cached currentPlaylist when present. Otherwise it fetches and waits up
     * to 60 s; the fetched value is returned but not stored in Data.
     */
    @Throws(IllegalStateException::class, InterruptedException::class)
    private fun getCurrentPlaylistWithException(useCache: Boolean = true): CurrentPlaylist? {

        val content = getData()
        val latch = CountDownLatch(1)
        // Starts as the cached value, so on error or timeout the method returns that cached value,
        // or null.
        var currentPlaylist: CurrentPlaylist? = content?.currentPlaylist

        if (currentPlaylist != null && useCache) {

            return currentPlaylist
        }

        getCurrentPlaylist(object : ResultHandler<CurrentPlaylist> {

            override fun onSuccess(data: CurrentPlaylist?) {

                currentPlaylist = data
                latch.countDown()
            }

            override fun onError(error: Throwable) {

                Console.error(error)
                latch.countDown()
            }
        })

        try {

            if (!latch.await(60L, TimeUnit.SECONDS)) {

                Console.error("Timeout while waiting for current playlist (with exception)")
            }

        } catch (e: Exception) {

            recordException(e)
        }

        // The fetched playlist when onSuccess ran in time. A null from the service replaces the
        // cached value.
        return currentPlaylist
    }

    @Throws(IllegalStateException::class, InterruptedException::class)
    private fun getStoryQuizStatusesWithException(
        useCache: Boolean = true,
        fallbackToApi: Boolean = true
    ): Map<UUID, QuizStatus> {

        // Frame 3 of the current stack names the caller for the log line only, and falls back to
        // "unknown" when the stack is shorter.
        val caller = Thread.currentThread().stackTrace.getOrNull(3)?.let {

            "${it.className}.${it.methodName}:${it.lineNumber}"

        } ?: "unknown"

        Console.log(
            "DEBUG_LOOP :: getStoryQuizStatusesWithException CALLED :: useCache=$useCache, " +
                    "fallbackToApi=$fallbackToApi :: caller=$caller :: thread=${Thread.currentThread().name}"
        )

        val content = getData()
        // Two counts, one for each request in the fetch branch; other branches never wait on it.
        val latch = CountDownLatch(2)
        // When getData() gives content, statuses is content.quizStatuses itself. The story id
        // restoration below then edits cached objects in place, and fetched entries go straight
        // into the cache. When getData() returns null a fresh map is used and nothing is kept.
        val statuses = content?.quizStatuses ?: ConcurrentHashMap()

        // The cache branch. Whether or not any story id is restored, control ends in a return of
        // the same statuses map, so restoring only changes entries in place.
        if (statuses.isNotEmpty() && useCache) {

            val quizToStory = content?.quizIdStoryMap
            var restored = 0

            // Statuses cached without a story id get it back from the quiz id mapping
            for (status in statuses.values) {

                val quizId = status.quizId

                if (status.storyId == null && quizId != null) {

                    val storyId = quizToStory?.get(quizId)

                    if (storyId != null) {

                        status.storyId = storyId
                        restored++
                    }
                }
            }

            // For example, three cached statuses lacking a story id, with two quiz ids found in
            // quizIdStoryMap, give restored = 2 and an early return.
            if (restored > 0) {

                Console.log(
                    "QUIZ_BADGE ContentManager.getStoryQuizStatusesWithException -> restored $restored " +
                            "storyIds from cache"
                )

                return statuses
            }

        } else {

            // With useCache and an empty cache, the empty live map is returned and no request is
            // made.
            if (useCache) {

                Console.log(
                    "DEBUG_LOOP :: getStoryQuizStatusesWithException :: useCache=true, " +
                            "returning cache as-is (may be empty)"
                )

                return statuses
            }

            // With useCache false, fallbackToApi false gives an empty map, however full the cache
            // is.
            if (!fallbackToApi) {

                return emptyMap()
            }

            val transaction = startTransaction("getStoryQuizStatusesWithException")
            val counter = AtomicInteger(0)

            // Keys by story id, so statuses without one are dropped from this map.
            // getStoryQuizStatuses still writes keyed entries into Data on its own.
            val callback = object : ResultHandler<List<QuizStatus>> {

                override fun onSuccess(data: List<QuizStatus>?) {

                    data?.forEach { status ->

                        status.storyId?.let { statuses[it] = status }
                    }

                    if (counter.incrementAndGet() == 2) {

                        transaction.end()
                    }

                    latch.countDown()
                }

                override fun onError(error: Throwable) {

                    Console.error(error)
                    latch.countDown()
                }
            }

            // The full request and the incremental one, which reads lastQuizesStatusesFetchDate
            // without changing it.
            getStoryQuizStatuses("", callback)
            getStoryQuizStatuses(getQuizStatusesNewerThan(), callback)

            try {

                // On timeout the transaction is ended here and whatever arrived so far is
                // returned.
                if (!latch.await(60L, TimeUnit.SECONDS)) {

                    transaction.end()
                    Console.error("Timeout")

                    return statuses
                }

            } catch (e: Exception) {

                recordException(e)
            }
        }

        return statuses
    }

    /**
     * A cache hit calls onSuccess at once on the calling thread; a miss goes to the service and
     * caches only non-null quizzes.
     */
    fun getQuiz(id: UUID, callback: ResultHandler<Quiz>) {

        val application = getApplication()
        val service = ContentService.createService(application) as ContentService.ContentServiceAsync

        val handler = object : ResultHandler<Quiz> {

            override fun onSuccess(data: Quiz?) {

                data?.let { storyCacheById[id] = it }
                callback.onSuccess(data)
            }

            override fun onError(error: Throwable) {

                callback.onError(error)
            }
        }

        // The handler is built before this check but used only on a miss.
        val cached = storyCacheById[id]

        if (cached == null) {

            service.loadQuiz(id, handler)
            return
        }

        callback.onSuccess(cached)
    }

    /**
     * Folds both exceptions into an empty list, so callers cannot tell a failure from an empty
     * home screen.
     */
    fun getHomepageVariants(useCache: Boolean = true): List<HomeVariant> {

        try {

            return getHomepageVariantsWithException(useCache)

        } catch (e: IllegalStateException) {

            Console.error(e)

        } catch (e: InterruptedException) {

            Console.error(e)
        }

        return emptyList()
    }

    /**
     * Always asks the service and neither reads nor writes the variant cache. Null comes back on
     * error or timeout.
     */
    fun obtainHomepageVariants(): List<HomeVariant>? {

        val latch = CountDownLatch(1)
        var result: List<HomeVariant>? = null

        getHomepageVariant(object : ResultHandler<List<HomeVariant>> {

            override fun onSuccess(data: List<HomeVariant>?) {

                result = data
                latch.countDown()
            }

            override fun onError(error: Throwable) {

                Console.error(error)
                latch.countDown()
            }
        })

        try {

            // The await result is ignored, so a timeout returns null like an error does.
            latch.await(60L, TimeUnit.SECONDS)

        } catch (e: Exception) {

        }

        return result
    }

    /**
     * Synchronized on the instance, as is getStory, so the two do not run on different threads at
     * once. Null comes back for a null id, an error, a timeout, or a story not found in its
     * playlist details.
     */
    @Synchronized
    fun getStoryWithDetails(storyId: UUID?): Story? {

        var result: Story? = null
        val latch = CountDownLatch(1)
        val tag = "Get story with details :: Story Id = $storyId ::"

        if (storyId != null) {

            Console.log("$tag START")

            if (inFlightStoryIds.contains(storyId)) {

                waitWhile(60000L) { inFlightStoryIds.contains(storyId) }
                getStory(storyId, true)

            } else {

                // Marked before the request starts and removed after the wait in both paths below,
                // so waiters for the same id stop waiting.
                inFlightStoryIds.add(storyId)

                // obtainStoryWithDetails works on AsyncExecutor while this thread blocks on the
                // latch.
                obtainStoryWithDetails(storyId, object : ResultHandler<Story> {

                    override fun onSuccess(data: Story?) {

                        result = data
                        latch.countDown()
                    }

                    override fun onError(error: Throwable) {

                        Console.error("$tag ${error.message}")
                        latch.countDown()
                    }
                })

                try {

                    if (latch.await(60L, TimeUnit.SECONDS)) {

                        Console.log("$tag Playlist details obtained")

                    } else {

                        Console.error("$tag No playlist details obtained, timeout occurred")
                    }

                    // Removed after a timeout too, so the id does not stay marked.
                    inFlightStoryIds.remove(storyId)

                } catch (e: Exception) {

                    inFlightStoryIds.remove(storyId)
                    recordException(e)
                }
            }
        }

        if (storyId == null) {

            Console.error("$tag Story ID is null")
        }

        return result
    }

    /**
     * fromCache searches only the cached playlist details, across all playlists, and never
     * fetches. Otherwise it delegates to getStoryWithDetails, which may fetch and block for up to
     * 60 s.
     */
    @Synchronized
    fun getStory(storyId: UUID?, fromCache: Boolean): Story? {

        if (storyId == null) {

            return null
        }

        if (fromCache) {

            // All stories of all cached playlist details in one list; details with null stories
            // add nothing.
            val stories = playlistDetailsCache.values.flatMap { it.stories ?: emptyList() }

            if (stories != null) {

                return stories.firstOrNull {

                    it.id.toString().lowercase(Locale.ROOT) == storyId.toString().lowercase(Locale.ROOT)
                }
            }

            return null
        }

        return getStoryWithDetails(storyId)
    }

    /**
     * Goes through loadStoryQuiz with useCache true, so the storyCache map is checked first.
     */
    fun getStoryQuiz(id: UUID, callback: ResultHandler<Quiz>) {

        loadStoryQuiz(id, callback, true)
    }

    /**
     * Runs on AsyncExecutor because getPlaylist may fetch. From the story's position it walks
     * forward and delivers the first story that isStoryFinished reports as not finished.
     * onSuccess(null) means no such story remains, or the playlist has no stories.
     */
    fun getNextStory(storyId: UUID?, callback: ResultHandler<Story>) {

        if (storyId == null) {

            return
        }

        val tag = "Get next story ::"

        Console.log("$tag START")

        AsyncExecutor.execute {

            val playlist = getPlaylist(storyId, true)
            val stories = playlist?.stories

            if (stories != null && stories.isEmpty()) {

                callback.onSuccess(null)
                return@execute
            }

            // indexOfFirst gives -1 when the story is missing from the list, so the walk then
            // starts at index 0.
            val currentIndex = stories?.indexOfFirst { it.id == storyId }

            if (currentIndex != null) {

                var nextIndex = currentIndex

                while (nextIndex < stories.size) {

                    // Incremented before use, so the current story itself is skipped. For stories
                    // [A, B, C] with current A and B finished, index 1 is skipped and C at index 2
                    // is delivered.
                    nextIndex++

                    if (nextIndex >= stories.size) {

                        callback.onSuccess(null)
                        return@execute
                    }

                    Console.log("$tag LOOKING: nextIndex=$nextIndex, currentIndex=$currentIndex, size=${stories.size}")

                    val story = stories[nextIndex]

                    try {

                        // With useCache true the completion check reads only cached story and quiz
                        // statuses.
                        if (!isStoryFinished(story.id, true)) {

                            Console.log(
                                "$tag FOUND: nextIndex=$nextIndex, currentIndex=$currentIndex, size=${stories.size}"
                            )

                            callback.onSuccess(story)
                            return@execute
                        }

                    } catch (e: Exception) {

                        // Any exception ends the walk with onSuccess(null), not onError.
                        Console.error(e)
                        callback.onSuccess(null)
                        return@execute
                    }
                }

                callback.onSuccess(null)
            }
        }
    }

    /**
     * The playlist is looked up in the cached home variants only, then its details in
     * playlistDetailsCache. Only on a miss are the details fetched, with a wait of up to 60 s. A
     * missing playlist, missing details, or a story absent from the details all end in
     * onSuccess(null). onError is used for a null id or an exception.
     */
    fun obtainStoryWithDetails(storyId: UUID?, callback: ResultHandler<Story>) {

        if (storyId == null) {

            callback.onError(IllegalArgumentException("Null story id"))
            return
        }

        AsyncExecutor.execute({ error -> callback.onError(error) }) {

            try {

                val tag = "Get story with details :: Story Id = $storyId :: Callback = True ::"

                Console.log("$tag START")

                // No API fallback here, so the playlist must already be in the cached home
                // variants, or in a sorted list fetched by getHomepageVariants.
                val playlist = getPlaylist(storyId, false)

                Console.log("$tag playlist = $playlist")

                val playlistId = playlist?.id

                Console.log("$tag playlistId = $playlistId")

                if (playlistId != null) {

                    Console.log("$tag playlistId=$playlistId")

                    // fetch is false, so this only reads playlistDetailsCache. The fetch below
                    // goes through getPlaylistDetails, which caches what it gets.
                    var details = obtainPlaylistDetails(playlistId, false)

                    if (details == null) {

                        Console.error("$tag No playlist details for: $playlistId")

                        val latch = CountDownLatch(1)

                        getPlaylistDetails(playlistId, object : ResultHandler<PlaylistDetails> {

                            override fun onSuccess(data: PlaylistDetails?) {

                                details = data
                                latch.countDown()
                            }

                            override fun onError(error: Throwable) {

                                Console.error("$tag ${error.message}")
                                latch.countDown()
                            }
                        })

                        try {

                            if (!latch.await(60L, TimeUnit.SECONDS)) {

                                Console.error("$tag No playlist details obtained, timeout occurred")
                            }

                        } catch (e: Exception) {

                            Console.error(e)
                        }
                    }

                    // A local copy of the var captured by the callback, so the null check and the
                    // uses below see one value.
                    val obtained = details

                    if (obtained == null) {

                        callback.onSuccess(null)

                    } else {

                        val stories = obtained.stories

                        Console.log("$tag Playlist details stories count: ${stories?.size}")

                        val story = obtained.stories?.firstOrNull {

                            // Matches by lower-case text of the ids, the same comparison getStory
                            // and getPlaylist use.
                            it.id.toString().lowercase(Locale.ROOT) == storyId.toString().lowercase(Locale.ROOT)
                        }

                        if (story == null) {

                            Console.error("$tag No story details found for: $storyId")

                        } else {

                            Console.log("$tag Found story details: $story")
                        }

                        callback.onSuccess(story)
                    }
                }

                // A missing playlist also ends in onSuccess(null), not onError.
                if (playlistId == null) {

                    callback.onSuccess(null)
                }

            } catch (e: Exception) {

                callback.onError(e)
            }
        }
    }

    /**
     * A direct service call; nothing from the response is cached.
     */
    fun getPlaylistQuizStatuses(playlistId: UUID, callback: ResultHandler<List<QuizStatus>>) {

        val application = getApplication()
        val service = ContentService.createService(application) as ContentService.ContentServiceAsync

        service.loadPlaylistQuizStatus(playlistId, callback)
    }

    /**
     * Looks first in the cached home variants, where getHomepageVariants(true) may itself fetch
     * when the sorted list is missing. With fallbackToApi a second search runs over freshly
     * fetched variants. The first playlist, in variant order, whose stories contain the id wins.
     */
    @Throws(IllegalStateException::class)
    fun getPlaylist(storyId: UUID?, fallbackToApi: Boolean = false): Playlist? {

        var tag = "Playlist :: Get ::"

        if (storyId == null) {

            Console.error("$tag Story ID is null")
            return null
        }

        tag = "Playlist :: Get :: Story ID = $storyId ::"

        // A local function that captures tag and storyId; it logs only when DataManager.DEBUG is
        // set.
        fun findPlaylist(variants: List<HomeVariant>?): Playlist? {

            if (DataManager.DEBUG.get()) {

                Console.log("$tag START")
            }

            if (variants != null) {

                for (variant in variants) {

                    val playlists = variant.playlists ?: continue

                    for (playlist in playlists) {

                        val stories = playlist.stories ?: continue

                        for (story in stories) {

                            if (story.id.toString().lowercase(Locale.ROOT) == storyId.toString().lowercase(Locale.ROOT)) {

                                if (DataManager.DEBUG.get()) {

                                    Console.log("$tag FOUND: ${playlist.id}")
                                }

                                return playlist
                            }
                        }
                    }
                }
            }

            if (DataManager.DEBUG.get()) {

                Console.warning("$tag NO PLAYLIST FOUND")
            }

            return null
        }

        // Failures inside getHomepageVariants become an empty list, so this search then finds
        // nothing.
        var playlist = findPlaylist(getHomepageVariants(true))

        if (playlist != null) {

            if (DataManager.DEBUG.get()) {

                Console.log("$tag END :: OK: Playlist ID = ${playlist.id}")
            }

            return playlist
        }

        if (fallbackToApi) {

            val debug = DataManager.DEBUG

            if (debug.get()) {

                Console.log("$tag Falling-back to API :: START")
            }

            // useCache false makes getHomepageVariants fetch, even when a sorted cache exists.
            val variants = getHomepageVariants(false)

            if (debug.get()) {

                Console.log("$tag Falling-back to API :: END")
            }

            playlist = findPlaylist(variants)
        }

        if (playlist == null) {

            Console.error("$tag END :: NO PLAYLIST FOUND")
            return playlist
        }

        if (DataManager.DEBUG.get()) {

            Console.log("$tag END :: OK: Playlist ID = ${playlist.id}")
        }

        return playlist
    }

    /**
     * Also false when getData() throws.
     */
    fun hasStoryStatuses(): Boolean {

        try {

            val content = getData()

            if (content != null) {

                val statuses = content.storyStatuses

                return statuses.isNotEmpty()
            }

        } catch (e: Exception) {

        }

        return false
    }

    /**
     * Searches a snapshot of the cached homeVariants for an exact playlist id and returns the
     * first match. Null comes back when there is no Data or no match.
     */
    @Throws(IllegalStateException::class)
    fun getPlaylistById(playlistId: UUID): Playlist? {

        val content = getData()

        if (content != null) {

            for (variant in content.homeVariants.values.toList()) {

                val playlists = variant.playlists ?: continue

                for (playlist in playlists) {

                    if (playlistId == playlist.id) {

                        return playlist
                    }
                }
            }
        }

        return null
    }

    /**
     * False for a null id or when no cached playlist quiz status exists for the key; no request is
     * made.
     */
    fun isQuizCompleted(storyId: UUID?, useCache: Boolean): Boolean {

        if (storyId == null) {

            return false
        }

        return getPlaylistQuizStatus(storyId, useCache)?.isFinished() ?: false
    }

    /**
     * Matches on the quiz attached to each playlist and returns the first playlist whose quiz id
     * equals quizId.
     */
    @Throws(IllegalStateException::class)
    fun getPlaylistByQuizId(quizId: UUID?): Playlist? {

        if (quizId == null) {

            return null
        }

        val content = getData()

        if (content != null) {

            for (variant in content.homeVariants.values) {

                val playlists = variant.playlists ?: continue

                for (playlist in playlists) {

                    if (playlist.quiz?.id == quizId) {

                        return playlist
                    }
                }
            }
        }

        return null
    }

    /**
     * Complete means listened and quiz answered. With useCache true only cached statuses are read.
     * With useCache false both the story statuses and the story quiz statuses are fetched, since
     * fallbackToApi is passed as !useCache.
     */
    fun isStoryCompleted(storyId: UUID, useCache: Boolean = true): Boolean {

        val tag = "Story :: Client-Side Completion Check :: $storyId ::"
        val status = getStoryStatus(storyId, useCache)
        var completed = true

        // A failure here is logged and treated as no quiz statuses, which then depends on whether
        // the story has quiz questions.
        val quizStatuses: Map<UUID, QuizStatus> = try {

            getStoryQuizStatusesWithException(useCache, !useCache)

        } catch (e: Exception) {

            Console.error("$tag Failed to get quiz statuses", e)
            emptyMap()
        }

        val quizStatus = quizStatuses[storyId]
        val listened: Boolean

        if (status != null) {

            // A backend state of "done" counts as listened whatever the progress value.
            if (status.progressState == "done") {

                Console.log("$tag Backend marked as done")
                listened = true

            } else if (status.progress == null) {

                Console.log("$tag Progress is null, state: ${status.progressState} - NOT complete")
                listened = false

            } else {

                // findStory searches the cached home variants. A story that is not found gives
                // duration 0, which falls into the not complete branch.
                val duration = findStory(storyId)?.duration?.toFloat() ?: 0.0f

                // Written as a negation so that NaN also counts as unusable.
                if (!(duration > 0.0f)) {

                    Console.log("$tag Story duration is 0 or null - cannot calculate percentage, NOT complete")
                    listened = false

                } else {

                    // For example, progress 298 over duration 300 gives about 0.993, listened; 290
                    // over 300 gives about 0.967, not listened.
                    val ratio = status.progress!! / duration

                    Console.log("$tag Progress: ${status.progress}s / ${duration}s = ${100 * ratio}%")

                    if (!(ratio >= 0.99f)) {

                        Console.log("$tag Progress < 99% - NOT complete")
                        listened = false

                    } else {

                        Console.log("$tag Progress >= 99% - considering COMPLETE")
                        listened = true
                    }
                }
            }

        } else {

            Console.log("$tag Story status is NULL - NOT complete")
            listened = false
        }

        if (!listened) {

            Console.log("$tag RESULT: NOT complete - listening not finished")
            return false
        }

        val quizAnswered: Boolean

        // Without a backend quiz status, the question count from the cached story decides: 0 or
        // missing means there is no quiz to answer.
        if (quizStatus == null) {

            val story = findStory(storyId)
            val questions = story?.numberOfStoryQuizQuestions ?: 0L
            val hasQuiz = questions > 0L

            if (!hasQuiz) {

                Console.log(
                    "$tag Story has NO quiz (questions=${story?.numberOfStoryQuizQuestions}) - complete based on listening"
                )

                quizAnswered = true

            } else {

                Console.log("$tag Story has quiz ($questions questions) but NO QuizStatus from backend - NOT complete")
                quizAnswered = false
            }

        } else {

            val answered = quizStatus.numberOfAnsweredQuestions ?: 0
            val total = quizStatus.numberOfQuestions ?: 0

            // For example, 4 of 4 answered gives true, 3 of 4 gives false, and 0 of 0 gives false
            // because total must be above zero.
            quizAnswered = answered >= total && total > 0

            Console.log("$tag Quiz status: $answered/$total answered = $quizAnswered")
        }

        // listened is already true here, so only the quiz result decides.
        if (!listened || !quizAnswered) {

            completed = false
        }

        Console.log("$tag RESULT: $completed (listened=$listened, quiz=$quizAnswered)")

        return completed
    }

    override fun isCacheEnabled(): Boolean = cacheEnabled

    /**
     * A cache hit returns at once. A miss fetches only when fetch is true, and waits up to 60 s;
     * getPlaylistDetails stores the fetched details in the cache.
     */
    fun obtainPlaylistDetails(playlistId: UUID?, fetch: Boolean): PlaylistDetails? {

        val tag = "Playlist :: Get details :: $playlistId ::"

        Console.log("$tag START")

        if (playlistId == null) {

            return null
        }

        // A null id returns before this lookup, after only the START log line.
        var details = playlistDetailsCache[playlistId]

        if (details == null && fetch) {

            Console.log("$tag Not found in cache")

            val latch = CountDownLatch(1)

            val callback = object : ResultHandler<PlaylistDetails> {

                override fun onSuccess(data: PlaylistDetails?) {

                    details = data
                    latch.countDown()
                }

                override fun onError(error: Throwable) {

                    Console.error("$tag ${error.message}")
                    latch.countDown()
                }
            }

            Console.log("$tag Going to fetch")

            getPlaylistDetails(playlistId, callback)

            try {

                if (!latch.await(60L, TimeUnit.SECONDS)) {

                    Console.error("ERROR: Latch timed out")
                }

            } catch (e: Exception) {

                recordException(e)
            }

        } else {

            Console.log("$tag Got from cache")
        }

        return details
    }

    override fun getLogTag(): String = "ContentManager :: ${hashCode()} ::"

    /**
     * Blocking form of getQuiz. A hit in storyCacheById returns without calling getQuiz; otherwise
     * it waits up to 60 s and returns null on error or timeout.
     */
    fun obtainQuiz(id: UUID?): Quiz? {

        if (id == null) {

            return null
        }

        var result = storyCacheById[id]

        if (result == null) {

            val latch = CountDownLatch(1)

            getQuiz(id, object : ResultHandler<Quiz> {

                override fun onSuccess(data: Quiz?) {

                    result = data
                    latch.countDown()
                }

                override fun onError(error: Throwable) {

                    Console.error(error)
                    latch.countDown()
                }
            })

            try {

                if (!latch.await(60L, TimeUnit.SECONDS)) {

                    Console.error("ERROR: Latch timed out")
                }

            } catch (e: Exception) {

                recordException(e)
            }
        }

        return result
    }

    /**
     * Reads the completion flags that getQuizesStatuses records from each status's isFinished(); a
     * missing entry counts as false.
     */
    fun isStoryQuizCompleted(storyId: UUID): Boolean {

        val content = getData()

        if (content != null) {

            val completions = content.storyQuizCompletions

            return completions[storyId] == true
        }

        return false
    }

    /**
     * 0 for a null id, a missing status, or a missing answered count.
     */
    fun getAnsweredQuestionsCount(storyId: UUID?, useCache: Boolean): Int {

        if (storyId == null) {

            return 0
        }

        return getPlaylistQuizStatus(storyId, useCache)?.numberOfAnsweredQuestions ?: 0
    }

    fun isStoryPending(storyId: UUID): Boolean = pendingStoryIds.contains(storyId)

    /**
     * The live concurrent set, not a copy.
     */
    fun getPendingStoryIds(): Set<UUID> = pendingStoryIds

    override fun getCacheName(): String = cacheName

    /**
     * fallbackToApi is fixed to false, so with useCache false the lookup map is empty and the
     * result is null.
     */
    fun getPlaylistQuizStatus(storyId: UUID?, useCache: Boolean = true): QuizStatus? {

        if (storyId == null) {

            return null
        }

        return getPlaylistQuizesStatuses(useCache, false)[storyId]
    }

    override fun getDataType(): ClassProvider<Data> = dataTypeProvider

    /**
     * Each call builds a new CurrentItemObtaining, as do getCachedCurrentItem and fetchContent.
     */
    override fun getContent(): CurrentItem = CurrentItemObtaining().getContent()

    /**
     * The result is passed on, not cached; the transaction ends only on success.
     */
    fun getCurrentPlaylist(callback: ResultHandler<CurrentPlaylist>) {

        val application = getApplication()
        val service = ContentService.createService(application) as ContentService.ContentServiceAsync
        val transaction = startTransaction("getCurrentPlaylist")

        service.loadCurrentPlaylist(object : ResultHandler<CurrentPlaylist> {

            override fun onSuccess(data: CurrentPlaylist?) {

                transaction.end()
                callback.onSuccess(data)
            }

            override fun onError(error: Throwable) {

                callback.onError(error)
            }
        })
    }

    /**
     * Being on the main thread is only reported through recordException; the call still blocks for
     * up to 60 s. Null comes back on error or timeout.
     */
    fun obtainPlaylistQuizStatuses(playlistId: UUID): List<QuizStatus>? {

        if (isOnMainThread()) {

            recordException(IllegalStateException("RUNNING ON MAIN THREAD :: getPlaylistQuizStatuses()"))
        }

        val latch = CountDownLatch(1)
        var result: List<QuizStatus>? = null

        getPlaylistQuizStatuses(playlistId, object : ResultHandler<List<QuizStatus>> {

            override fun onSuccess(data: List<QuizStatus>?) {

                result = data
                latch.countDown()
            }

            override fun onError(error: Throwable) {

                Console.error(error)
                latch.countDown()
            }
        })

        try {

            if (!latch.await(60L, TimeUnit.SECONDS)) {

                Console.error("getPlaylistQuizStatuses :: Timeout")
            }

        } catch (e: Exception) {

            recordException(e)
        }

        return result
    }

    fun getCachedCurrentItem(): CurrentItem? = CurrentItemObtaining().getCachedCurrentItem()

    override fun isInitialized(): Boolean = isLoaded()

    /**
     * True only means executeOn accepted the task without throwing; it says nothing about whether
     * what() later succeeds.
     */
    fun execute(title: String, what: () -> Unit): Boolean {

        try {

            executeOn(executor, title) { what() }
            return true

        } catch (e: Throwable) {

            recordException(e)
            return false
        }
    }

    /**
     * Runs on AsyncExecutor because both lookups below may block. The playlist is finished when
     * the number of finished stories equals the number of stories in its details: 5 of 5 calls
     * finishPlaylist, 4 of 5 logs "Not finished". A playlist with no stories is never finished.
     */
    fun checkPlaylistFinished(playlistId: UUID?) {

        if (playlistId == null) {

            return
        }

        val tag = "Playlist :: Finished :: $playlistId ::"

        AsyncExecutor.execute {

            Console.log("$tag START")

            try {

                // Details come from cache or a blocking fetch; the status is always fetched.
                val details = obtainPlaylistDetails(playlistId, true)
                val status = obtainPlaylistStatus(playlistId)

                if (details == null) {

                    Console.error("$tag END: Playlist not found")
                    return@execute
                }

                if (status == null) {

                    Console.error("$tag END: Status not found")
                    return@execute
                }

                // Missing stories count as 0, which skips the finishing step.
                val size = details.stories?.size ?: 0

                if (size > 0) {

                    val finished = status.finishedStories

                    // finishedStories is a Long, so the story count is converted before comparing.
                    if (finished != null && finished == size.toLong()) {

                        finishPlaylist(playlistId, object : ResultHandler<Unit> {

                            override fun onSuccess(data: Unit?) {

                                Console.log("$tag END: Finished")
                            }

                            override fun onError(error: Throwable) {

                                Console.error(error)
                            }
                        })

                        return@execute
                    }
                }

                Console.log("$tag END: Not finished")

            } catch (e: IllegalStateException) {

                Console.error(e)
            }
        }
    }

    /**
     * Runs the update on AsyncExecutor and passes its result straight to callback; no local state
     * changes.
     */
    fun setPlaylistStory(playlistId: UUID, storyId: UUID, callback: ResultHandler<Unit>) {

        AsyncExecutor.execute {

            val application = getApplication()
            val service = ContentService.createService(application) as ContentService.ContentServiceAsync

            service.updateCurrentStory2(playlistId, storyId, object : ResultHandler<Unit> {

                override fun onSuccess(data: Unit?) {

                    callback.onSuccess(data)
                }

                override fun onError(error: Throwable) {

                    callback.onError(error)
                }
            })
        }
    }

    /**
     * distinct() removes equal status objects that sit under more than one key.
     */
    fun getPlaylistQuizStatusesList(useCache: Boolean = true, fallbackToApi: Boolean): List<QuizStatus> {

        return getPlaylistQuizesStatuses(useCache, fallbackToApi).values.distinct().toList()
    }

    /**
     * Service call moved onto AsyncExecutor; the status goes straight to callback and is not
     * cached.
     */
    fun getPlaylistStatus(playlistId: UUID, callback: ResultHandler<PlaylistStatus>) {

        AsyncExecutor.execute {

            val application = getApplication()
            val service = ContentService.createService(application) as ContentService.ContentServiceAsync

            service.loadPlaylistStatus(playlistId, callback)
        }
    }

    fun removePendingStory(storyId: UUID) {

        pendingStoryIds.remove(storyId)
    }

    /**
     * Service call on AsyncExecutor with callback passed through; no local state changes.
     */
    fun dislikePlaylist(playlistId: UUID, callback: ResultHandler<Unit>) {

        AsyncExecutor.execute {

            val application = getApplication()
            val service = ContentService.createService(application) as ContentService.ContentServiceAsync

            service.dislikePlaylist2(playlistId, callback)
        }
    }

    /**
     * Blocks up to 60 s and returns true only when onSuccess arrives in time. The returned
     * playlist is not stored in Data.
     */
    fun selectCurrentPlaylist(playlistId: UUID?): Boolean {

        Console.log("Set current playlist: $playlistId")

        if (playlistId == null) {

            return false
        }

        val application = getApplication()
        val success = AtomicBoolean()
        val latch = CountDownLatch(1)
        val service = ContentService.createService(application) as ContentService.ContentServiceAsync

        service.setCurrentPlaylist2(playlistId, object : ResultHandler<CurrentPlaylist> {

            override fun onSuccess(data: CurrentPlaylist?) {

                success.set(true)
                latch.countDown()
            }

            override fun onError(error: Throwable) {

                Console.error(error)
                latch.countDown()
            }
        })

        try {

            if (!latch.await(60L, TimeUnit.SECONDS)) {

                Console.error("ERROR: Latch timed out")
            }

        } catch (e: Exception) {

            recordException(e)
        }

        return success.get()
    }

    /**
     * Responses are merged into content.quizStatuses by story id. Statuses without one still reach
     * the callback but aren't cached. When getData() returns null, an IllegalStateException is reported.
     */
    fun getStoryQuizStatuses(newerThan: String, callback: ResultHandler<List<QuizStatus>>) {

        val caller = Thread.currentThread().stackTrace.getOrNull(3)?.let {

            "${it.className}.${it.methodName}:${it.lineNumber}"

        } ?: "unknown"

        Console.log(
            "DEBUG_LOOP :: getStoryQuizStatuses (async) CALLED :: newerThan='$newerThan' :: caller=$caller" +
                    " :: thread=${Thread.currentThread().name}"
        )

        val application = getApplication()
        val service = ContentService.createService(application) as ContentService.ContentServiceAsync
        val transaction = startTransaction("getStoryQuizStatuses")

        service.loadStoryQuizStatuses(newerThan, object : ResultHandler<List<QuizStatus>> {

            override fun onError(error: Throwable) {

                callback.onError(error)
            }

            override fun onSuccess(data: List<QuizStatus>?) {

                if (data != null) {

                    try {

                        val content = getData()

                        if (content != null) {

                            for (status in data) {

                                val storyId = status.storyId

                                if (storyId != null) {

                                    content.quizStatuses[storyId] = status
                                }
                            }

                            Console.log(
                                "DEBUG_LOOP :: getStoryQuizStatuses (async) API completed :: " +
                                        "calling transaction.end() :: thread=${Thread.currentThread().name}"
                            )

                            transaction.end()

                            Console.log(
                                "DEBUG_LOOP :: getStoryQuizStatuses (async) transaction.end() completed :: " +
                                        "thread=${Thread.currentThread().name}"
                            )

                            // Called after the merge into Data and after the transaction ends, so
                            // the callback sees the updated cache.
                            callback.onSuccess(data)
                        }

                        if (content == null) {

                            callback.onError(IllegalStateException("Content data is null"))
                        }

                    } catch (e: IllegalStateException) {

                        callback.onError(e)
                    }
                }

                if (data == null) {

                    callback.onSuccess(null)
                }
            }
        })
    }

    /**
     * Merges statuses that have a story id into content.storyStatuses and passes the whole list,
     * with the keyless ones, to callback. A null list goes to onSuccess(null) without touching
     * Data, and the transaction ends only when Data exists.
     */
    fun getStoryStatuses(newerThan: String, callback: ResultHandler<List<StoryStatus>>) {

        val application = getApplication()
        val service = ContentService.createService(application) as ContentService.ContentServiceAsync
        val transaction = startTransaction("getStoryStatuses")

        service.loadStoryStatuses(newerThan, object : ResultHandler<List<StoryStatus>> {

            override fun onError(error: Throwable) {

                callback.onError(error)
            }

            override fun onSuccess(data: List<StoryStatus>?) {

                if (data != null) {

                    try {

                        val content = getData()

                        if (content != null) {

                            for (status in data) {

                                val storyId = status.storyId

                                if (storyId != null) {

                                    content.storyStatuses[storyId] = status
                                }
                            }

                            transaction.end()
                            callback.onSuccess(data)
                        }

                        if (content == null) {

                            callback.onError(IllegalStateException("Content data is null"))
                        }

                    } catch (e: IllegalStateException) {

                        callback.onError(e)
                    }
                }

                if (data == null) {

                    callback.onSuccess(null)
                }
            }
        })
    }

    /**
     * notify is false, so no broadcast follows. If a progress request is already running, this
     * callback waits for that one's result. Null comes back on error or timeout.
     */
    fun getProgressSync(): Progress? {

        val latch = CountDownLatch(1)
        var result: Progress? = null

        getProgress("ContentManager.getProgressSync", object : ResultHandler<Progress> {

            override fun onSuccess(data: Progress?) {

                result = data
                latch.countDown()
            }

            override fun onError(error: Throwable) {

                Console.error(error)
                latch.countDown()
            }

        }, false)

        try {

            latch.await(60L, TimeUnit.SECONDS)

        } catch (e: Exception) {

        }

        return result
    }

    /**
     * The progress comes from the cache through takeProgress, and Progress.setHeartsOn does the
     * write on the shared executor. Any throw while starting goes to onError.
     */
    fun setHearts(from: String, hearts: Long, callback: ResultHandler<Long>) {

        try {

            takeProgress("ContentManager.setHearts", true, object : ResultHandler<Progress> {

                override fun onSuccess(data: Progress?) {

                    if (data != null) {

                        // A null cached progress becomes onError naming the from label.
                        data.setHeartsOn(from, hearts, executor, callback)

                    } else {

                        callback.onError(IllegalStateException("No progress :: From = $from"))
                    }
                }

                override fun onError(error: Throwable) {

                    callback.onError(error)
                }
            })

        } catch (e: Throwable) {

            callback.onError(e)
        }
    }

    fun addPendingStory(storyId: UUID) {

        pendingStoryIds.add(storyId)
    }

    /**
     * Blocking read that checks storyCache first; see fetchStoryQuiz.
     */
    fun obtainStoryQuiz(id: UUID): Quiz? = fetchStoryQuiz(id, true)

    /**
     * Blocks up to 60 s. On success it also updates the local story status, so later cached
     * completion checks see the new progress without a refetch. For example, progress 120 with
     * done false stores 120 and the listening state. Both ids are required, otherwise false comes
     * back at once.
     */
    fun saveStoryProgress(storyId: UUID?, playlistId: UUID?, progress: Float, done: Boolean): Boolean {

        if (storyId != null && playlistId != null) {

            val application = getApplication()
            val success = AtomicBoolean()
            val latch = CountDownLatch(1)
            val service = ContentService.createService(application) as ContentService.ContentServiceAsync
            val transaction = startTransaction("setStoryProgress")

            service.updateStoryProgress(storyId, playlistId, progress, done, object : ResultHandler<Unit> {

                override fun onError(error: Throwable) {

                    Console.error(error)
                    latch.countDown()
                }

                override fun onSuccess(data: Unit?) {

                    try {

                        val content = getData()

                        if (content != null) {

                            // A missing status is created and put into the map before its fields
                            // are set.
                            var status = content.storyStatuses[storyId]

                            if (status == null) {

                                status = StoryStatus()
                                content.storyStatuses[storyId] = status
                            }

                            status.storyId = storyId
                            status.progress = progress

                            status.progressState = if (done) {

                                StoryProgressState.DONE.state

                            } else {

                                StoryProgressState.LISTENING.state
                            }

                            transaction.end()
                        }

                    } catch (e: IllegalStateException) {

                        Console.error(e)
                    }

                    // Success is set even when getData() returned null or threw, because the
                    // server call itself succeeded.
                    success.set(true)
                    latch.countDown()
                }
            })

            try {

                if (!latch.await(60L, TimeUnit.SECONDS)) {

                    Console.error("ERROR: Latch timed out")
                }

            } catch (e: Exception) {

                recordException(e)
            }

            return success.get()
        }

        return false
    }

    /**
     * The load task runs through TaskExecutor.MAIN and counts as loaded when getData() returns content within 60
     * s; on timeout the future is cancelled. On any failure loaded is still set to true before
     * LoadingFailureException is thrown. As a result, isLoaded() and isInitialized() report true
     * afterwards until reset().
     */
    @Throws(LoadingFailureException::class)
    override fun load() {

        // A random number used only to tell load runs apart in the log.
        val signal = randomInteger()

        val loadTask = Callable {

            Console.log("${getLogTag()} Load :: Signal = $signal")

            getData() != null
        }

        val future = TaskExecutor.MAIN.execute(loadTask)

        try {

            // A null future, or a task result that is not true, leaves loaded false and leads to
            // the failure below.
            loaded.set(future?.get(60L, TimeUnit.SECONDS) == true)

        } catch (e: RejectedExecutionException) {

            recordException(e)

        } catch (e: InterruptedException) {

            recordException(e)

        } catch (e: ExecutionException) {

            recordException(e)

        } catch (e: TimeoutException) {

            future?.cancel(true)
            recordException(e)
        }

        if (!loaded.get()) {

            loaded.set(true)
            throw LoadingFailureException()
        }
    }

    override fun createData(): Data = Data()

    /**
     * useCache false skips the cache read here and inside loadStoryQuiz, but the fetched quiz is
     * still stored in storyCache.
     */
    fun fetchStoryQuiz(id: UUID, useCache: Boolean): Quiz? {

        var result: Quiz? = null

        if (useCache) {

            result = storyCache[id]
        }

        // Also reached on a cache miss when useCache is true.
        if (result == null) {

            val latch = CountDownLatch(1)

            loadStoryQuiz(id, object : ResultHandler<Quiz> {

                override fun onSuccess(data: Quiz?) {

                    result = data
                    latch.countDown()
                }

                override fun onError(error: Throwable) {

                    Console.error(error)
                    latch.countDown()
                }

            }, useCache)

            try {

                if (!latch.await(60L, TimeUnit.SECONDS)) {

                    Console.error("ERROR: Latch timed out")
                }

            } catch (e: Exception) {

                recordException(e)
            }
        }

        return result
    }

    /**
     * False for a null id; otherwise the same answer as isStoryCompleted.
     */
    @Throws(IllegalStateException::class, InterruptedException::class)
    fun isStoryFinished(storyId: UUID?, useCache: Boolean): Boolean {

        if (storyId == null) {

            return false
        }

        return isStoryCompleted(storyId, useCache)
    }

    /**
     * A cache hit calls onSuccess at once on the calling thread; a miss goes to the service, and
     * non-null results are stored in storyCache.
     */
    fun loadStoryQuiz(id: UUID, callback: ResultHandler<Quiz>, useCache: Boolean = true) {

        val application = getApplication()
        var cached: Quiz? = null
        val service = ContentService.createService(application) as ContentService.ContentServiceAsync

        val handler = object : ResultHandler<Quiz> {

            override fun onSuccess(data: Quiz?) {

                data?.let { storyCache[id] = it }
                callback.onSuccess(data)
            }

            override fun onError(error: Throwable) {

                callback.onError(error)
            }
        }

        if (useCache) {

            cached = storyCache[id]
        }

        if (cached == null) {

            service.loadStoryQuiz(id, handler)
            return
        }

        callback.onSuccess(cached)
    }

    /**
     * Also true for a null id, since isStoryFinished returns false then.
     */
    @Throws(IllegalStateException::class, InterruptedException::class)
    fun isStoryUnfinished(storyId: UUID?, useCache: Boolean): Boolean = !isStoryFinished(storyId, useCache)

    fun likePlaylist(playlistId: UUID, callback: ResultHandler<Unit>) {

        AsyncExecutor.execute {

            val application = getApplication()
            val service = ContentService.createService(application) as ContentService.ContentServiceAsync

            service.likePlaylist2(playlistId, callback)
        }
    }

    /**
     * getPlaylistStatus moves the call onto AsyncExecutor while this thread blocks up to 60 s.
     * Null comes back on error or timeout.
     */
    fun obtainPlaylistStatus(playlistId: UUID): PlaylistStatus? {

        val latch = CountDownLatch(1)
        var result: PlaylistStatus? = null

        getPlaylistStatus(playlistId, object : ResultHandler<PlaylistStatus> {

            override fun onSuccess(data: PlaylistStatus?) {

                result = data
                latch.countDown()
            }

            override fun onError(error: Throwable) {

                Console.error(error)
                latch.countDown()
            }
        })

        try {

            if (!latch.await(60L, TimeUnit.SECONDS)) {

                Console.error("ERROR: Latch timed out")
            }

        } catch (e: Exception) {

            recordException(e)
        }

        return result
    }

    /**
     * Looks up getQuizesStatuses by story id, which may fetch when the cache is empty or none of
     * its entries has a story id.
     */
    fun getQuizStatus(useCache: Boolean = true, storyId: UUID?): QuizStatus? {

        if (storyId == null) {

            return null
        }

        return getQuizesStatuses(useCache)[storyId]
    }

    /**
     * fromCache reads the previous progress straight from Data. Otherwise getProgress runs first
     * with notify on, and the previous progress is read from Data after it succeeds.
     */
    fun takePrevProgress(from: String, fromCache: Boolean = true, callback: ResultHandler<Progress>) {

        if (fromCache) {

            deliverPrevProgress(callback)
            return
        }

        val handler = object : ResultHandler<Progress> {

            override fun onError(error: Throwable) {

                callback.onError(error)
            }

            override fun onSuccess(data: Progress?) {

                // The fetched progress is not passed on; deliverPrevProgress reads the previous
                // value from Data.
                deliverPrevProgress(callback)
            }
        }

        getProgress("takePrevProgress(from='$from')", handler, true)
    }

    /**
     * Counts the stored answer ids for one quiz type and identifier. An unknown type, identifier
     * or missing answer set gives 0. When getData() returns null no callback is called.
     */
    fun getAnswersCount(type: String, identifier: UUID, callback: ResultHandler<Int>) {

        AsyncExecutor.execute({ error -> callback.onError(error) }) {

            try {

                val content = getData()

                if (content != null) {

                    val history = content.quizzesAnswersHistory[type]
                    var answerIds: CopyOnWriteArraySet<String>? = null

                    // An unknown type gives 0 before the identifier is looked up.
                    if (history == null) {

                        callback.onSuccess(0)
                        return@execute
                    }

                    if (history != null) {

                        answerIds = history.history?.get(identifier)?.answers
                    }

                    callback.onSuccess(answerIds?.size ?: 0)
                }

            } catch (e: IllegalStateException) {

                callback.onError(e)
            }
        }
    }

    /**
     * Goes through loadPlaylistQuiz with useCache true, so storyCacheAlt is checked first.
     */
    fun getPlaylistQuiz(id: UUID, callback: ResultHandler<Quiz>) {

        loadPlaylistQuiz(id, callback, true)
    }

    /**
     * A cache hit needs at least one cached status with a story id, after story ids are restored
     * from quizIdStoryMap. Otherwise, with fallbackToApi, two requests fill a fresh map keyed by
     * story id. Each response also records new quiz to story mappings and completion flags, merges
     * into content.quizStatuses, and moves the playlist quiz marker to the newest modifiedAt.
     */
    fun getQuizesStatuses(useCache: Boolean = true, fallbackToApi: Boolean = true): Map<UUID, QuizStatus> {

        var cached: Map<UUID, QuizStatus>? = null

        if (useCache) {

            try {

                val content = getData()

                if (content != null) {

                    val statuses = content.quizStatuses

                    cached = statuses

                    if (statuses.isNotEmpty()) {

                        val quizToStory = content.quizIdStoryMap
                        var restored = 0

                        // Statuses cached without a story id get it back from the quiz id mapping
                        for (status in statuses.values) {

                            val quizId = status.quizId

                            if (status.storyId == null && quizId != null) {

                                val storyId = quizToStory?.get(quizId)

                                if (storyId != null) {

                                    status.storyId = storyId
                                    restored++
                                }
                            }
                        }

                        if (restored > 0) {

                            Console.log(
                                "QUIZ_BADGE ContentManager.getQuizesStatuses -> restored $restored storyIds from cache"
                            )
                        }

                        // Statuses that are all keyless count as a miss, so a fetch follows when
                        // fallback is allowed.
                        if (statuses.values.any { it.storyId != null }) {

                            Console.log("QUIZ_BADGE ContentManager.getQuizesStatuses -> cache hit size=${statuses.size}")

                            return statuses
                        }

                        Console.log("QUIZ_BADGE ContentManager.getQuizesStatuses -> cache hit but without storyId")
                    }
                }

            } catch (e: IllegalStateException) {

                Console.error(e)
            }
        }

        Console.log(
            "QUIZ_BADGE ContentManager.getQuizesStatuses -> cache miss or empty (size=${cached?.size ?: 0}), " +
                    "fallback=$fallbackToApi"
        )

        if (!fallbackToApi) {

            Console.log(
                "QUIZ_BADGE ContentManager.getQuizesStatuses -> fallback disabled, returning cached " +
                        "size=${cached?.size ?: 0}"
            )

            // Without fallback the cache is handed back as it is, possibly holding statuses that
            // lack a story id. The result is an empty LinkedHashMap when getData() gave nothing or
            // threw.
            return cached ?: LinkedHashMap()
        }

        val latch = CountDownLatch(2)
        val statuses = LinkedHashMap<UUID, QuizStatus>()
        val transaction = startTransaction("getQuizesStatuses")

        val callback = object : ResultHandler<List<QuizStatus>> {

            override fun onError(error: Throwable) {

                Console.error(error)
                latch.countDown()
            }

            override fun onSuccess(data: List<QuizStatus>?) {

                var lastFetchDate: String? = null

                val content = try {

                    getData()

                } catch (e: Exception) {

                    Console.error(e)
                    null
                }

                // Both are the live maps in Data, so the writes below change the cache directly.
                val quizToStory = content?.quizIdStoryMap
                val completions = content?.storyQuizCompletions

                if (data != null) {

                    Console.log("QUIZ_BADGE ContentManager.getQuizesStatuses -> onSuccess received ${data.size}")

                    for (status in data) {

                        // Keyless statuses get a story id from quizIdStoryMap when possible; those
                        // still without one are only logged and dropped.
                        var storyId = status.storyId

                        if (storyId == null) {

                            val restored = status.quizId?.let { quizToStory?.get(it) }

                            if (restored != null) {

                                status.storyId = restored

                                Console.log(
                                    "QUIZ_BADGE ContentManager.getQuizesStatuses -> restored storyId=$restored " +
                                            "from quizId=${status.quizId}"
                                )

                                storyId = restored
                            }
                        }

                        if (storyId != null) {

                            statuses[storyId] = status

                            Console.log(
                                "QUIZ_BADGE ContentManager.getQuizesStatuses -> mapped storyId=$storyId " +
                                        "quizId=${status.quizId}"
                            )

                            val quizId = status.quizId

                            // Only adds mappings that are missing; an existing quiz id mapping is
                            // never replaced here.
                            if (quizId != null && quizToStory != null && !quizToStory.containsKey(quizId)) {

                                quizToStory[quizId] = storyId

                                Console.log(
                                    "QUIZ_BADGE ContentManager.getQuizesStatuses -> stored quizId mapping " +
                                            "quizId=$quizId storyId=$storyId"
                                )
                            }

                            // Overwritten by each response, so the later of the two requests sets
                            // the final flag.
                            completions?.put(storyId, status.isFinished())

                            continue
                        }

                        Console.log(
                            "QUIZ_BADGE ContentManager.getQuizesStatuses -> missing storyId for quizId=${status.quizId}"
                        )
                    }
                }

                // Without Data the fetched map is still returned, but the cache, the marker and
                // the transaction are left alone.
                if (content != null) {

                    content.quizStatuses.putAll(statuses)

                    if (data != null) {

                        // The newest modifiedAt by text order, which matches time order only when
                        // all values share one timestamp format.
                        lastFetchDate = data.mapNotNull { it.modifiedAt }.maxOrNull()
                    }

                    if (lastFetchDate != null) {

                        content.lastPlaylistQuizesStatusesFetchDate = lastFetchDate

                        Console.log(
                            "Playlist quiz statuses (getQuizesStatuses) :: Updated last fetch date to: $lastFetchDate"
                        )
                    }

                    transaction.end()
                }

                latch.countDown()
            }
        }

        // The incremental request reads lastPlaylistQuizesStatusesFetchDate, the marker this same
        // callback moves forward.
        obtainQuizesStatuses("", callback)
        obtainQuizesStatuses(getPlaylistQuizStatusesNewerThan(), callback)

        try {

            if (!latch.await(60L, TimeUnit.SECONDS)) {

                Console.error("ERROR: Latch timed out")
            }

        } catch (e: Exception) {

            recordException(e)
        }

        return statuses
    }

    /**
     * fromCache reads the cached progress in a task passed to executeOn with executor. If that call
     * throws, onError gets the error; a null getData() leaves the callback uncalled. Without fromCache
     * the progress is requested with notify on, so a broadcast follows.
     */
    fun takeProgress(from: String, fromCache: Boolean = true, callback: ResultHandler<Progress>) {

        if (fromCache) {

            try {

                executeOn(executor, "Take progress") {

                    try {

                        val content = getData()

                        if (content != null) {

                            callback.onSuccess(content.readProgress())
                        }

                    } catch (e: Throwable) {

                        recordException(e)
                    }
                }

            } catch (e: Throwable) {

                callback.onError(e)
            }

            return
        }

        // notify is true here, so a broadcast follows the callbacks once the request completes.
        getProgress("takeProgress(from='$from')", callback, true)
    }

    /**
     * HomepageOverviewCallback is given the tag, the caller's callback, this manager, the category
     * id and a lambda that ends the transaction.
     */
    override fun getHomepageOverview(
        categoryId: UUID?,
        variant: String?,
        callback: ResultHandler<List<HomeOverview>>
    ) {

        val tag = "ContentManager.obtain().getHomepageOverview :: From API ::"

        Console.log("$tag START")

        val application = getApplication()
        val service = HomeService.createApi(application) as HomeService.Actions
        val transaction = startTransaction("getHomepageOverview")

        service.getHomepageOverview(categoryId, variant, HomepageOverviewCallback(tag, callback, this, categoryId) { transaction.end() })
    }

    /**
     * Concurrent callers share one API call. If A registers and starts the call, B registers, sees
     * the flag set and returns, and both are answered by notifyProgressCallbacks. A callback that
     * is already registered is ignored.
     */
    fun getProgress(from: String, callback: ResultHandler<Progress>, notify: Boolean) {

        val application = getApplication()
        val transaction = startTransaction("getProgress")
        val tag = "${getLogTag()} Get progress :: From = '$from' ::"
        val service = ContentService.createService(application) as ContentService.ContentServiceAsync

        // The same callback object asked for twice gets a single answer.
        if (progressTransactions.matches(callback)) {

            Console.log("$tag Transaction :: ALREADY REGISTERED :: Callback = '$callback'")
            return
        }

        // Registered before the flag check, so a caller that finds a call running still gets that
        // call's result.
        progressTransactions.accept(callback)

        // Only one API call at a time, the registered callbacks all get its result
        if (!progressObtaining.compareAndSet(false, true)) {

            Console.warning("$tag Transaction :: ALREADY OBTAINING PROGRESS")
            return
        }

        Console.log("$tag Transaction :: START")

        Console.log("Get progress :: API :: TO CALL :: From = $from")

        val handler = object : ResultHandler<Progress> {

            override fun onSuccess(data: Progress?) {

                transaction.end()
                // Stored in Data before the callbacks run, so cached reads made from them see the
                // new progress.
                data?.let { getData()?.setProgress(it) }
                progressCallbackOnCompleted(tag, notify, from, data)
            }

            override fun onError(error: Throwable) {

                transaction.end()
                notifyProgressCallbacks(null, error)
            }
        }

        service.loadProgress("manager.getProgress(from='$from')", handler, notify)
    }

    override fun isPreloadEnabled(): Boolean = preloadEnabled

    /**
     * Story ids whose completion flag is true; filter builds a new map, so the returned keys are
     * not a live view.
     */
    fun getCompletedQuizzes(): Set<UUID> {

        val content = getData()

        if (content != null) {

            val completions = content.storyQuizCompletions

            // Entries flagged false count as not completed, like missing ones.
            return completions.filter { it.value }.keys
        }

        return emptySet()
    }

    /**
     * Values of getQuizesStatuses as a list, with the same cache and fallback rules.
     */
    fun getQuizesStatusesList(useCache: Boolean = true, fallbackToApi: Boolean = true): List<QuizStatus> {

        Console.log("QUIZ_BADGE ContentManager.getQuizesStatusesList(useCache=$useCache, fallbackToApi=$fallbackToApi)")

        val statuses = getQuizesStatuses(useCache, fallbackToApi)

        Console.log("QUIZ_BADGE ContentManager.getQuizesStatusesList -> returning ${statuses.size} items")

        return statuses.values.toList()
    }

    /**
     * Unlike saveStoryProgress, this neither blocks nor updates the local story statuses.
     */
    fun setStoryProgress(
        storyId: UUID,
        playlistId: UUID,
        progress: Float,
        done: Boolean,
        callback: ResultHandler<Unit>
    ) {

        val application = getApplication()
        val service = ContentService.createService(application) as ContentService.ContentServiceAsync

        service.updateStoryProgress(storyId, playlistId, progress, done, callback)
    }

    /**
     * Service call on AsyncExecutor; the statuses go straight to callback and are not cached.
     */
    fun getAllPlaylistsStatuses(callback: ResultHandler<List<PlaylistStatus>>) {

        AsyncExecutor.execute {

            val application = getApplication()
            val service = ContentService.createService(application) as ContentService.ContentServiceAsync

            service.loadTrackedPlaylistStatuses(callback)
        }
    }

    /**
     * Both exceptions become null, so callers cannot tell a failure from a user with no current
     * playlist.
     */
    fun obtainCurrentPlaylist(useCache: Boolean = true): CurrentPlaylist? {

        try {

            return getCurrentPlaylistWithException(useCache)

        } catch (e: IllegalStateException) {

            Console.error(e)

        } catch (e: InterruptedException) {

            Console.error(e)
        }

        return null
    }

    /**
     * Creates the history for the type and the entry for the identifier as needed, adds the answer
     * id, and persists Data with pushData. false comes back when there is no Data. Errors other
     * than IllegalStateException go only to Console.log, and callback is not called.
     */
    fun setStoryAnswer(
        type: String,
        identifier: UUID,
        answerIdentifier: String,
        callback: ResultHandler<Boolean>
    ) {

        AsyncExecutor.execute({ error -> Console.log(error) }) {

            try {

                val content = getData()

                if (content != null) {

                    var history = content.quizzesAnswersHistory[type]

                    if (history == null) {

                        history = QuizAnswersHistory()
                        content.quizzesAnswersHistory[type] = history
                    }

                    if (history.history == null) {

                        history.history = ConcurrentHashMap()
                    }

                    // An existing entry is put back unchanged; a new one is added.
                    val answers = history.history?.get(identifier) ?: AnswersHistory()

                    history.history?.put(identifier, answers)
                    // The answer set is a set, so sending the same answer id twice leaves the
                    // count unchanged; a null set skips the add but still reports success.
                    answers.answers?.add(answerIdentifier)

                    pushData(content)
                    callback.onSuccess(true)
                }

                if (content == null) {

                    callback.onSuccess(false)
                }

            } catch (e: IllegalStateException) {

                callback.onError(e)
            }
        }
    }

    /**
     * Passes the service result through; the transaction ends only on success.
     */
    override fun getHomepageVariant(callback: ResultHandler<List<HomeVariant>>) {

        val application = getApplication()
        val service = HomeService.createApi(application) as HomeService.Actions
        val transaction = startTransaction("getHomepageVariant")

        service.getHomepageVariant(object : ResultHandler<List<HomeVariant>> {

            override fun onSuccess(data: List<HomeVariant>?) {

                transaction.end()
                callback.onSuccess(data)
            }

            override fun onError(error: Throwable) {

                callback.onError(error)
            }
        })
    }

    /**
     * Compares UUIDs exactly over a snapshot of the cached home variants and returns the first
     * match.
     */
    fun findStory(storyId: UUID): Story? {

        val content = getData()

        if (content != null) {

            for (variant in content.homeVariants.values.toList()) {

                val playlists = variant.playlists ?: continue

                for (playlist in playlists) {

                    val stories = playlist.stories ?: continue

                    for (story in stories) {

                        if (storyId == story.id) {

                            return story
                        }
                    }
                }
            }
        }

        return null
    }

    /**
     * Same flow as loadStoryQuiz but with its own cache, storyCacheAlt; a null id goes to onError.
     */
    fun loadPlaylistQuiz(id: UUID?, callback: ResultHandler<Quiz>, useCache: Boolean = true) {

        if (id == null) {

            callback.onError(IllegalArgumentException("Null id"))
            return
        }

        val application = getApplication()
        var cached: Quiz? = null
        val service = ContentService.createService(application) as ContentService.ContentServiceAsync

        val handler = object : ResultHandler<Quiz> {

            override fun onSuccess(data: Quiz?) {

                data?.let { storyCacheAlt[id] = it }
                callback.onSuccess(data)
            }

            override fun onError(error: Throwable) {

                callback.onError(error)
            }
        }

        if (useCache) {

            cached = storyCacheAlt[id]
        }

        if (cached == null) {

            service.loadPlaylistQuiz(id, handler)
            return
        }

        callback.onSuccess(cached)
    }

    /**
     * The map comes from getStoryQuizStatusesMap, which with its default useCache reads only the
     * cache. Null comes back when no statuses are cached.
     */
    fun getQuizStatusById(quizId: UUID): QuizStatus? {

        val statuses = getStoryQuizStatusesMap() ?: return null

        if (statuses.isEmpty()) {

            return null
        }

        // Tried first as a key; on a miss the values are scanned for a matching quizId.
        return statuses[quizId] ?: statuses.values.firstOrNull { it.quizId == quizId }
    }

    override fun fetchContent(callback: ResultHandler<CurrentItem>) {

        CurrentItemObtaining().fetchContent(callback)
    }

    override fun isLoaded(): Boolean = loaded.get()

    /**
     * For example, a null category with the default variant gives "all_default", the key
     * loadHomepageOverview reads.
     */
    fun getHomepageOverviewKey(categoryId: UUID?, variant: String = "default"): String {

        return "${categoryId ?: "all"}_$variant"
    }

    /**
     * fallbackToApi is true, but with useCache true the cache is returned without a request, even
     * when it is empty.
     */
    fun getStoryQuizStatusesMap(useCache: Boolean = true): Map<UUID, QuizStatus>? {

        return obtainStoryQuizStatuses(useCache, true)
    }

    fun getPlaylistsStatuses(newerThan: String, callback: ResultHandler<List<PlaylistStatus>>) {

        AsyncExecutor.execute {

            val application = getApplication()
            val service = ContentService.createService(application) as ContentService.ContentServiceAsync

            service.loadTrackedPlaylistStatusesSince(newerThan, callback)
        }
    }

    /**
     * Folds both exceptions into null.
     */
    fun obtainStoryQuizStatuses(useCache: Boolean, fallbackToApi: Boolean): Map<UUID, QuizStatus>? {

        try {

            return getStoryQuizStatusesWithException(useCache, fallbackToApi)

        } catch (e: IllegalStateException) {

            Console.error(e)

        } catch (e: InterruptedException) {

            Console.error(e)
        }

        return null
    }

    /**
     * Service call on AsyncExecutor with callback passed through; no local state changes.
     */
    fun finishPlaylist(playlistId: UUID, callback: ResultHandler<Unit>) {

        AsyncExecutor.execute {

            val application = getApplication()
            val service = ContentService.createService(application) as ContentService.ContentServiceAsync

            service.finishPlaylist(playlistId, callback)
        }
    }

    /**
     * Reads the cached progress and lets Progress.fetchHeartsOn answer on the shared executor.
     */
    fun getHearts(callback: ResultHandler<Long>) {

        try {

            takeProgress("ContentManager.getHearts", true, object : ResultHandler<Progress> {

                override fun onError(error: Throwable) {

                    callback.onError(error)
                }

                override fun onSuccess(data: Progress?) {

                    if (data != null) {

                        data.fetchHeartsOn(executor, callback)
                    }

                    if (data == null) {

                        // Without a cached progress the hearts count is reported as 0, not as an
                        // error.
                        callback.onSuccess(0L)
                    }
                }
            })

        } catch (e: Throwable) {

            callback.onError(e)
        }
    }

    /**
     * Passes the service result through; the transaction ends only on success.
     */
    override fun getHomepageVariantFiltered(
        categoryId: UUID?,
        variant: String,
        callback: ResultHandler<List<HomeVariant>>
    ) {

        val application = getApplication()
        val service = HomeService.createApi(application) as HomeService.Actions
        val transaction = startTransaction("getHomepageVariantFiltered")

        service.getHomepageVariantFiltered(categoryId, variant, object : ResultHandler<List<HomeVariant>> {

            override fun onSuccess(data: List<HomeVariant>?) {

                transaction.end()
                callback.onSuccess(data)
            }

            override fun onError(error: Throwable) {

                callback.onError(error)
            }
        })
    }

    /**
     * Always fetches, never reading the cache first; callers wanting the cache use
     * obtainPlaylistDetails.
     */
    fun getPlaylistDetails(id: UUID, callback: ResultHandler<PlaylistDetails>) {

        val tag = "Playlist :: Get details :: $id ::"
        val application = getApplication()
        val service = ContentService.createService(application) as ContentService.ContentServiceAsync

        Console.log("$tag START")

        val handler = object : ResultHandler<PlaylistDetails> {

            override fun onSuccess(data: PlaylistDetails?) {

                // Only non-null details are cached, and they replace any earlier entry for the id.
                data?.let { playlistDetailsCache[id] = it }

                Console.log("$tag END")

                callback.onSuccess(data)
            }

            override fun onError(error: Throwable) {

                callback.onError(error)
            }
        }

        Console.log("$tag Going to fetch")

        service.loadPlaylistDetails(id, handler)
    }

    /**
     * The variant comes from the onboarding data. A missing variant ends in onError, and any throw
     * also reaches onError.
     */
    fun obtainHomepageOverview(categoryId: UUID?, callback: ResultHandler<List<HomeOverview>>) {

        try {

            val configuration = OnboardingManager.obtain().getData()
            val variant = configuration?.variant

            if (variant != null) {

                getHomepageOverview(categoryId, variant, callback)
            }

            if (variant == null) {

                callback.onError(IllegalArgumentException("Configuration variant is null"))
                return
            }

        } catch (e: Throwable) {

            callback.onError(e)
        }
    }

    /**
     * Empty when the map is null or when getStoryQuizStatusesMap fails.
     */
    fun getStoryQuizStatusesList(useCache: Boolean = true): List<QuizStatus> {

        return getStoryQuizStatusesMap(useCache)?.values?.toList() ?: emptyList()
    }

    /**
     * Runs on AsyncExecutor. useCache reads the "all_default" entry of homeOverviews and answers
     * from it on a hit. With fallbackToApi the overview is fetched for all categories. If useCache
     * misses and fallbackToApi is false, no handler method is called.
     */
    fun loadHomepageOverview(
        useCache: Boolean = false,
        fallbackToApi: Boolean = true,
        callback: ResultHandler<List<HomeOverview>>? = null
    ) {

        // With no callback, results and errors are dropped.
        val handler = callback ?: object : ResultHandler<List<HomeOverview>> {

            override fun onSuccess(data: List<HomeOverview>?) {

            }

            override fun onError(error: Throwable) {

            }
        }

        val tag = "ContentManager.obtain().getHomepageOverview :: useCache=$useCache, fallbackToApi=$fallbackToApi ::"

        Console.log("$tag START")

        AsyncExecutor.execute {

            // Any throw while reading the cache is recorded, and the method goes on to the
            // fallback.
            if (useCache) {

                try {

                    val content = getData()

                    if (content != null) {

                        Console.log("$tag Got data")

                        // Always the key for no category and the default variant.
                        val key = getHomepageOverviewKey(null)

                        Console.log("$tag Got key: $key")

                        val overviews = content.homeOverviews[key]

                        Console.log("$tag Result: ${overviews != null}")

                        if (overviews != null) {

                            Console.log("$tag Size: ${overviews.items?.size}")

                            handler.onSuccess(overviews.items)
                            return@execute
                        }
                    }

                } catch (e: Throwable) {

                    recordException(e)
                    Console.error("$tag ERROR: ${e.message}")
                }
            }

            if (fallbackToApi) {

                Console.log("$tag Falling back to API")

                // The cache is cleared only on a direct API load, not after a cache miss.
                if (!useCache) {

                    Console.log("$tag Cleaning up the cache")

                    try {

                        val content = getData()

                        if (content != null) {

                            // Replaces the whole overview map, so entries for every category and
                            // variant are dropped before the new fetch.
                            content.homeOverviews = ConcurrentHashMap()
                            pushData(content)
                        }

                    } catch (e: Throwable) {

                        recordException(e)
                        Console.error("$tag ERROR: ${e.message}")
                    }
                }

                // Always for all categories; the callback passed along decides what happens with
                // the result.
                obtainHomepageOverview(null, handler)
            }
        }
    }

    /** Whether the user closed the story quiz offer instead of taking the quiz. */
    @Volatile
    private var storyQuizSkipped = false

    /**
     * Only stores the flag; nothing in this class reads it.
     */
    fun setStoryQuizSkipped(skipped: Boolean) {
        storyQuizSkipped = skipped
    }

    /** False after answers were sent again: the quiz statuses are read anew from the server. */
    fun setUpToDate(upToDate: Boolean) {
        if (!upToDate) AsyncExecutor.execute { getQuizesStatuses(false) }
    }

    /**
     * loaded is cleared before the base reset, so isLoaded() is false from then on.
     */
    override fun reset(): Boolean {

        loaded.set(false)

        return super.reset()
    }

    /**
     * Asynchronous form of selectCurrentPlaylist; the result goes straight to callback and nothing
     * is cached.
     */
    fun setCurrentPlaylist(id: UUID, callback: ResultHandler<CurrentPlaylist>) {

        val application = getApplication()
        val service = ContentService.createService(application) as ContentService.ContentServiceAsync

        service.setCurrentPlaylist2(id, callback)
    }

    /**
     * fromApi clears the overview cache and fetches; otherwise the cache is read and fetched from
     * only when it holds nothing. Returns null on failure or timeout.
     */
    fun getHomepageOverviewSync(fromApi: Boolean = false): List<HomeOverview>? {

        val latch = CountDownLatch(1)
        var result: List<HomeOverview>? = null

        val handler = object : ResultHandler<List<HomeOverview>> {

            override fun onSuccess(data: List<HomeOverview>?) {

                result = data
                latch.countDown()
            }

            override fun onError(error: Throwable) {

                Console.error(error)
                latch.countDown()
            }
        }

        // fromApi false allows a cache read and still falls back to the API on a miss.
        if (fromApi) {

            loadHomepageOverview(false, true, handler)

        } else {

            loadHomepageOverview(true, true, handler)
        }

        try {

            // A timeout is not reported, so null comes back as on an error.
            latch.await(60L, TimeUnit.SECONDS)

        } catch (e: Exception) {

        }

        return result
    }

    /**
     * The default useCache false with fallback on fetches both status lists and waits, so this
     * call blocks the thread.
     */
    fun getStoryStatus(storyId: UUID, useCache: Boolean = false): StoryStatus? {

        try {

            return getStoryStatusesWithException(useCache)[storyId]

        } catch (e: IllegalStateException) {

            Console.error(e)
            return null
        }
    }

    /**
     * The defaults read only the cache: useCache returns it whatever its size, and null comes back
     * for a missing id or a failure.
     */
    fun obtainStoryStatus(storyId: UUID?, useCache: Boolean = true, fallbackToApi: Boolean = false): StoryStatus? {

        if (storyId == null) {

            return null
        }

        try {

            return getStoryStatusesWithException(useCache, fallbackToApi)[storyId]

        } catch (e: IllegalStateException) {

            Console.error(e)

        } catch (e: InterruptedException) {

            Console.error(e)
        }

        return null
    }

    /**
     * Blocks up to 60 s and returns the variants that arrived, or an empty list on error or
     * timeout.
     */
    fun getHomepageVariantFilteredSync(categoryId: UUID?, useCache: Boolean = false): List<HomeVariant> {

        val latch = CountDownLatch(1)
        val variants = ArrayList<HomeVariant>()

        obtainHomepageVariantFiltered(categoryId, object : ResultHandler<List<HomeVariant>> {

            override fun onSuccess(data: List<HomeVariant>?) {

                // Adds into the list this method returns, so a null result leaves it empty.
                data?.let { variants.addAll(it) }
                latch.countDown()
            }

            override fun onError(error: Throwable) {

                Console.error(error)
                latch.countDown()
            }

        }, useCache)

        try {

            if (!latch.await(60L, TimeUnit.SECONDS)) {

                Console.error("ERROR: Latch timed out")
                return variants
            }

        } catch (e: Exception) {

            recordException(e)
        }

        return variants
    }

    /**
     * Cached results live per category in the onboarding configuration's variantsCache. A null
     * category is never served from or stored in it. A missing variant ends in onError.
     */
    fun obtainHomepageVariantFiltered(
        categoryId: UUID?,
        callback: ResultHandler<List<HomeVariant>>,
        useCache: Boolean = false
    ) {

        val tag = "Get homepage variant filtered ::"

        Console.log("$tag categoryId=$categoryId, useCache=$useCache")

        try {

            val configuration = OnboardingManager.obtain().getData()
            val variant = configuration?.variant

            if (variant != null) {

                if (categoryId != null) {

                    val cache = configuration?.variantsCache

                    if (useCache && cache != null) {

                        // containsKey is checked, so a cached entry whose value is null is still
                        // returned as onSuccess(null).
                        if (cache.containsKey(categoryId)) {

                            val cached = cache[categoryId]

                            Console.log("$tag categoryId=$categoryId, Data from cache = ${cached != null}")

                            callback.onSuccess(cached)
                            return
                        }
                    }
                }

                getHomepageVariantFiltered(categoryId, variant, object : ResultHandler<List<HomeVariant>> {

                    override fun onSuccess(data: List<HomeVariant>?) {

                        // Stored as a copy in a CopyOnWriteArrayList, so later changes to data do
                        // not reach the cache.
                        if (categoryId != null && data != null) {

                            configuration?.variantsCache?.put(categoryId, CopyOnWriteArrayList(data))
                        }

                        Console.log("$tag categoryId=$categoryId, Data from API = ${data != null}")

                        callback.onSuccess(data)
                    }

                    override fun onError(error: Throwable) {

                        callback.onError(error)
                    }
                })
            }

            if (variant == null) {

                callback.onError(IllegalArgumentException("Configuration variant is null"))
                return
            }

        } catch (e: IllegalStateException) {

            callback.onError(e)

        } catch (e: IOException) {

            callback.onError(e)
        }
    }

    /**
     * Null on failure; otherwise a snapshot list of the statuses, cached or fetched.
     */
    fun getStoryStatusesList(useCache: Boolean = true): List<StoryStatus>? {

        try {

            return getStoryStatusesWithException(useCache).values.toList()

        } catch (e: IllegalStateException) {

            Console.error(e)

        } catch (e: InterruptedException) {

            Console.error(e)
        }

        return null
    }

    /**
     * Passes the statuses through without caching; callers merge them themselves. The transaction
     * ends only on success.
     */
    fun obtainQuizesStatuses(newerThan: String, callback: ResultHandler<List<QuizStatus>>) {

        val application = getApplication()
        val service = ContentService.createService(application) as ContentService.ContentServiceAsync
        val transaction = startTransaction("getQuizesStatuses")

        service.loadQuizStatuses(newerThan, object : ResultHandler<List<QuizStatus>> {

            override fun onSuccess(data: List<QuizStatus>?) {

                transaction.end()
                callback.onSuccess(data)
            }

            override fun onError(error: Throwable) {

                callback.onError(error)
            }
        })
    }
}
