/*
 * Serves as the base activity for the home screens. It connects the shared player's broadcast
 * events and two optional player views to overridable hooks. It also wraps content, user,
 * progress, quiz and challenge loads from singleton managers and repositories. Results reach
 * subclasses in one of two ways: through fixed ResultHandler fields that forward to protected
 * hooks, or through callbacks the caller supplies. Lifecycle calls pair up: the broadcast receiver
 * is registered in onCreate, the view listeners are attached in onPostCreate, and both are undone
 * in onDestroy. Coroutine loads launch on the main dispatcher in a scope created per call, while
 * saving completed playlists and the stories check run as tasks on Executor.MAIN.
 */
package com.valrenix.screens.main

import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.account.User
import app.async.ResultHandler
import app.challenge.ChallengeDetails
import app.onboarding.OnboardingCategory
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.runOnUi
import com.dalrovia.commons.extensions.safeExec
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.media.player.base.PlayerBase
import com.valrenix.api.managers.accessToken.AccessTokenUnavailableException
import com.valrenix.api.managers.challenges.ChallengesManager
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.content.HomeRepository
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.api.managers.quizes.QuizzesManager
import com.valrenix.api.managers.user.UserRepository
import com.valrenix.api.models.content.CurrentPlaylist
import com.valrenix.api.models.content.Playlist
import com.valrenix.api.models.content.PlaylistDetails
import com.valrenix.api.models.content.Progress
import com.valrenix.api.models.content.Quiz
import com.valrenix.api.models.content.QuizStatus
import com.valrenix.api.models.content.StoryStatus
import com.valrenix.api.services.content.ContentService
import com.valrenix.api.services.home.HomeService
import com.valrenix.core.settings.SettingsManager
import com.valrenix.player.PlayBroadcastEvents
import com.valrenix.player.PlayEventsReceiver
import com.valrenix.player.PlayerService
import com.valrenix.player.PlayerSessionCallback
import com.valrenix.player.view.PlayerView
import com.valrenix.player.view.PlayerViewListener
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.adapter.home.QuizItem
import home.HomeOverview
import home.HomeVariant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.analytics.areNotificationsAllowed
import app.playlist.PlaylistStatus
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Subclasses change behaviour by overriding the open hooks. The hook defaults here only log,
 * except onUserError, which records most errors.
 */
abstract class HomeBaseActivity : YunoActivity() {

    /**
     * Checked once in onPostCreate. Returning false skips the homepage overview request that would
     * end in onCategoryStatsLoaded.
     */
    open fun shouldLoadStats(): Boolean = true

    /**
     * Set by the first handleNotificationsPermission call with allow true and never cleared here,
     * so every later call takes the analytics branch.
     */
    private val notificationsRequested = AtomicBoolean()
    /**
     * Atomic, so a compareAndSet from any thread claims the save before its task is queued.
     */
    private val isSavingPlaylists = AtomicBoolean()

    /**
     * Shared handler for getHomepageVariantFiltered when no post action is given. A null list
     * becomes an empty one. loadUserFromRepository only launches its coroutine, so onHomeFiltered
     * does not wait for the current user to be set.
     */
    private val homeFilterCallback = object : ResultHandler<List<HomeVariant>> {

        override fun onSuccess(data: List<HomeVariant>?) {

            exec {

                loadUserFromRepository()

                runOnUi {

                    onHomeFiltered(data ?: emptyList())
                }
            }
        }

        override fun onError(error: Throwable) {

            onHomeFilterFailed(error)
        }
    }

    /**
     * Used by loadQuizData. A successful result with a null quiz is turned into an
     * IllegalArgumentException for onPlaylistQuizError, so exactly one of the two hooks runs per
     * result.
     */
    private val playlistQuizCallback = object : ResultHandler<Quiz> {

        override fun onSuccess(data: Quiz?) {

            data?.let {

                onPlaylistQuizLoaded(it)
            }

            if (data == null) {

                onPlaylistQuizError(IllegalArgumentException("Quiz data received as null"))
            }
        }

        override fun onError(error: Throwable) {

            onPlaylistQuizError(error)
        }
    }

    /**
     * Used by loadChallengeDetails, with the same null handling: a null success goes to
     * onChallengeDetailsError instead of onChallengeDetailsLoaded.
     */
    private val challengeDetailsCallback = object : ResultHandler<ChallengeDetails> {

        override fun onSuccess(data: ChallengeDetails?) {

            data?.let {

                onChallengeDetailsLoaded(it)
            }

            if (data == null) {

                onChallengeDetailsError(IllegalArgumentException("Challenge details data received as null"))
            }
        }

        override fun onError(error: Throwable) {

            onChallengeDetailsError(error)
        }
    }

    /**
     * Used by loadStoryQuizData. A null quiz in a success result goes to onStoryQuizError.
     */
    private val storyQuizCallback = object : ResultHandler<Quiz> {

        override fun onSuccess(data: Quiz?) {

            data?.let {

                onStoryQuizLoaded(it)
            }

            if (data == null) {

                onStoryQuizError(IllegalArgumentException("Quiz data received as null"))
            }
        }

        override fun onError(error: Throwable) {

            onStoryQuizError(error)
        }
    }

    /**
     * Player events of the shared session reach the hooks below while the screen exists.
     */
    private val playbackCallback = object : PlayerSessionCallback {

        // Only the old source reaches the hook; the session id is dropped.
        override fun onSourceChanged(id: UUID?, oldSource: String) = this@HomeBaseActivity.onSourceChanged(oldSource)

        override fun onTagsChanged(id: UUID?, tags: List<String>) = Console.log("${getLogTag()} Player tags :: $id = $tags")

        override fun onPlay(id: UUID?) = this@HomeBaseActivity.onPlay(id)

        override fun onSeek(id: UUID?, timeMs: Long) = this@HomeBaseActivity.onSeek(id, timeMs)

        override fun onPause(id: UUID?) = onPaused(id)

        // A stopped story is no longer playing, as for a pause.
        override fun onStop(id: UUID?) = onPaused(id)

        override fun onReady(id: UUID?) = this@HomeBaseActivity.onReady(id)

        // Player errors are only logged and reach no overridable hook.
        override fun onError(id: UUID?, throwable: Throwable?) = Console.error("${getLogTag()} Player error :: $id :: ${throwable?.message}")

        override fun onComplete(id: UUID?) = this@HomeBaseActivity.onComplete(id)
    }

    /**
     * Listens for broadcasts of the shared type. Its filter is used when registering in onCreate.
     */
    private val playEventsReceiver = PlayEventsReceiver(PlayBroadcastEvents(PlayBroadcastEvents.TYPE_SHARED), playbackCallback, javaClass)

    // PlayerView reports a click as attached, a close as ready and an open as detached.
    private val primaryPlayerListener = object : PlayerViewListener {

        override fun onPlayerViewReady(view: PlayerView) = onPrimaryPlayerClose(view)

        override fun onPlayerViewAttached(view: PlayerView) = Console.log("${getLogTag()} Primary player clicked")

        override fun onPlayerViewDetached(view: PlayerView) = onPrimaryPlayerOpen(view)
    }

    /**
     * Unlike the primary listener, a click here reaches a hook, while a close is only logged.
     */
    private val secondaryPlayerListener = object : PlayerViewListener {

        override fun onPlayerViewReady(view: PlayerView) = Console.log("${getLogTag()} Secondary player closed")

        override fun onPlayerViewAttached(view: PlayerView) = onSecondaryPlayerClick(view)

        override fun onPlayerViewDetached(view: PlayerView) = onSecondaryPlayerOpen(view)
    }

    /**
     * The full player of the screen's layout, or null when the layout has none.
     */
    val primaryPlayerView: PlayerView? get() = findViewById(R.id.primary_player)

    /**
     * Looked up on every access, so it follows the current layout. It is null when the layout has
     * no such view.
     */
    val secondaryPlayerView: PlayerView? get() = findViewById(R.id.secondary_player)

    /**
     * Written only through setCurrentPlayer. While it is non-null, currentPlayer returns it and
     * never asks the player service.
     */
    private var startedPlayer: PlayerBase? = null

    /**
     * The player this screen started, else the one of the running player service, or null while
     * the service is not running.
     */
    val currentPlayer: PlayerBase?
        get() = startedPlayer ?: try {

            PlayerService.getServiceOrNull()?.getOrCreatePlayer()

        } catch (e: IllegalArgumentException) {

            // An IllegalArgumentException from the service lookup is logged as a warning and
            // treated as having no player.
            Console.warning(e.message)
            null
        }

    /**
     * Passing null makes the next currentPlayer read fall back to the running player service.
     */
    fun setCurrentPlayer(player: PlayerBase?) {

        startedPlayer = player
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The same receiver instance is unregistered in onDestroy, so these two calls must stay
        // paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(playEventsReceiver, playEventsReceiver.getFilter())
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {

        super.onPostCreate(savedInstanceState)

        // Attached in onPostCreate, after subclasses have set their layout in onCreate. A layout
        // without the view is skipped by the safe call.
        primaryPlayerView?.accept(primaryPlayerListener)
        secondaryPlayerView?.accept(secondaryPlayerListener)

        if (shouldLoadStats()) {

            // Both filter and variant are null. getHomepageOverview does not pass them on anyway,
            // and the overview list is discarded; only success or failure matters here.
            getHomepageOverview(null, null, object : ResultHandler<List<HomeOverview>?> {

                override fun onSuccess(data: List<HomeOverview>?) = onCategoryStatsLoaded()

                override fun onError(error: Throwable) = Console.error("${getLogTag()} Category stats :: FAILED", error)
            })
        }
    }

    override fun onDestroy() {

        // Hands back the same listener instances that were given to accept in onPostCreate. This
        // happens before the receiver is unregistered and super runs.
        primaryPlayerView?.receive(primaryPlayerListener)
        secondaryPlayerView?.receive(secondaryPlayerListener)

        LocalBroadcastManager.getInstance(this).unregisterReceiver(playEventsReceiver)

        super.onDestroy()
    }

    /**
     * Player event hooks reached from playbackCallback. A stop also arrives as onPaused.
     */
    open fun onPlay(uuid: UUID?) = Console.log("${getLogTag()} Playing :: $uuid")

    open fun onPaused(uuid: UUID?) = Console.log("${getLogTag()} Paused :: $uuid")

    open fun onSourceChanged(from: String) = Console.log("${getLogTag()} Source changed :: $from")

    open fun onSeek(uuid: UUID?, position: Long) = Console.debug("${getLogTag()} Position :: $uuid = $position")

    open fun onReady(uuid: UUID?) = Console.log("${getLogTag()} Ready :: $uuid")

    open fun onComplete(contentId: UUID?) = Console.log("${getLogTag()} Completed :: $contentId")

    protected open fun onPrimaryPlayerOpen(view: PlayerView) = Console.log("${getLogTag()} Primary player open")

    protected open fun onPrimaryPlayerClose(view: PlayerView) = Console.log("${getLogTag()} Primary player closed")

    protected open fun onSecondaryPlayerOpen(playerView: PlayerView) = Console.log("${getLogTag()} Secondary player open")

    protected open fun onSecondaryPlayerClick(playerView: PlayerView) = Console.log("${getLogTag()} Secondary player clicked")

    protected open fun onCategoryStatsLoaded() = Console.log("${getLogTag()} Category stats loaded")

    /**
     * Reads the progress again and, for reloadCurrentStories, the home variants; onFinish runs
     * once the progress was asked for.
     */
    open fun reloadDataFrom(from: String, reloadCurrentStories: Boolean = false, force: Boolean = false, onFinish: Runnable? = null) {

        // The force flag is only logged here.
        Console.log("${getLogTag()} Reload :: From = '$from', Stories = $reloadCurrentStories, Force = $force")

        // getProgress returns as soon as its coroutine is launched. onProgressLoaded is therefore
        // not awaited before onProgressObtained2 and onFinish run.
        getProgress("$from.reloadDataFrom")

        // With reloadCurrentStories, the variants go to onHomeLoaded rather than onHomeFiltered,
        // and a failure goes to onHomeFilterFailed.
        if (reloadCurrentStories) {

            getHomepageVariants(object : ResultHandler<List<HomeVariant>?> {

                override fun onSuccess(data: List<HomeVariant>?) = onHomeLoaded(data ?: emptyList())

                override fun onError(error: Throwable) = onHomeFilterFailed(error)
            })
        }

        // Runs without waiting for the progress or variant results. The from tag is passed
        // unchanged.
        onProgressObtained2(from)

        onFinish?.run()
    }

    protected open fun onStoryStatusesAvailable(statuses: List<StoryStatus>) = Console.log("${getLogTag()} Story statuses :: ${statuses.size}")

    protected open fun onQuizStatusesAvailable(statuses: List<QuizStatus>) = Console.log("${getLogTag()} Quiz statuses :: ${statuses.size}")

    protected open fun onPlaylistQuizStatusesAvailable(statuses: List<QuizStatus>) = Console.log("${getLogTag()} Playlist quiz statuses :: ${statuses.size}")

    protected open fun onProgressObtained2(from: String) = Console.log("${getLogTag()} Progress obtained :: $from")

    protected open fun onDismissedNoHearts(submitted: Boolean) = Console.log("${getLogTag()} No hearts dismissed :: $submitted")

    protected open fun onHeartsValueSet() = Console.log("${getLogTag()} Hearts set")

    protected open fun onQuizDataSent() = Console.log("${getLogTag()} Quiz data sent")

    protected open fun onUserSet() = Console.log("${getLogTag()} User set")

    protected open fun onLoadCompleted() = Console.log("${getLogTag()} Load completed")

    protected open fun onFavoriteCategoriesSaved() = Console.log("${getLogTag()} Favourite categories saved")

    protected open fun onSourceChanged2(from: String) = Console.log("${getLogTag()} Source changed :: $from")

    protected open fun isToolbarShown(): Boolean = true

    protected open fun isTabsShown(): Boolean = true

    protected open fun isSearchShown(): Boolean = false

    /**
     * Reads the signed-in user and hands it over on the main thread; a failed read is passed to
     * onUserError.
     */
    protected open fun fetchUser(onResult: (User) -> Unit) {

        CoroutineScope(Dispatchers.Main).launch {
            try {
                // A null user skips onResult without calling onUserError, so the caller hears
                // nothing back.
                UserRepository.getUser()?.let(onResult)
            } catch (e: Exception) {
                // onUserError records every error except offline and missing-token errors.
                onUserError(e)
            }
        }
    }

    /**
     * Per category id, the stories and questions progress in percent.
     */
    fun getOnboardingCategoriesStats(useCache: Boolean, from: String): Map<UUID, Pair<Int, Int>> {

        Console.log("${getLogTag()} Category stats :: From = '$from'")

        // A direct call on the caller's thread. useCache is passed through to the manager
        // unchanged.
        return OnboardingManager.supply().getCategoryProgress(useCache)
    }

    /**
     * The user's favourite category among the onboarding categories; an error when the user has
     * none or it is not among them.
     */
    fun fetchFavoriteCategory(callback: ResultHandler<OnboardingCategory>) {

        CoroutineScope(Dispatchers.Main).launch {
            try {
                // A favourite string that is not a valid UUID makes UUID.fromString throw
                // IllegalArgumentException, which reaches callback.onError through the catch.
                val id = UserRepository.getUser()?.yunoFavoriteCategory?.let { UUID.fromString(it) }
                // If ids repeat, firstOrNull picks the first matching category in list order.
                val category = OnboardingManager.supply().getOnboardingCategories2().firstOrNull { it.id == id }

                if (category != null) {

                    callback.onSuccess(category)

                } else {

                    callback.onError(IllegalStateException("No favourite category: $id"))
                }
            } catch (e: Exception) {
                callback.onError(e)
            }
        }
    }

    @Throws(IllegalStateException::class)
    fun getHomepageOverviewFiltered(filterById: UUID?, variant: String?): List<HomeOverview>? {

        val cm = ContentManager.supply()

        // For example, (null, null) looks up the key built from null and "main". The result is
        // null when obtain gives null, the key is absent, or the entry has no items.
        return cm.obtain()?.homeOverviews?.get(cm.getHomepageOverviewKey(filterById, variant ?: "main"))?.items
    }

    /**
     * Without post, the shared homeFilterCallback handles the result. With post, a one-off handler
     * does the same work and then runs post. Errors reach onHomeFilterFailed either way.
     */
    fun getHomepageVariantFiltered(filterById: UUID?, post: Runnable? = null) {

        if (post != null) {

            fetchHomepageVariantsFor(filterById, object : ResultHandler<List<HomeVariant>> {

                override fun onSuccess(data: List<HomeVariant>?) {

                    exec {

                        loadUserFromRepository()

                        runOnUi {

                            onHomeFiltered(data ?: emptyList())
                            // post runs after onHomeFiltered and is skipped on error.
                            post.run()
                        }
                    }
                }

                override fun onError(error: Throwable) {

                    homeFilterCallback.onError(error)
                }
            })

        } else {

            fetchHomepageVariantsFor(filterById, homeFilterCallback)
        }
    }

    private fun fetchHomepageVariantsFor(filterById: UUID?, resultHandler: ResultHandler<List<HomeVariant>>) {

        val cm = ContentManager.supply()
        cm.obtainHomepageVariantFiltered(filterById, resultHandler)
    }

    /**
     * Results go to onPlaylistQuizLoaded or onPlaylistQuizError through playlistQuizCallback.
     * loadPlaylistQuiz makes the same manager call but uses the caller's handler.
     */
    fun loadQuizData(id: UUID) {

        ContentManager.supply().loadPlaylistQuiz(id, playlistQuizCallback)
    }

    /**
     * Fetches the user progress in a main-dispatcher coroutine and hands it to onProgressLoaded.
     * Failures are recorded and logged, and no hook hears of them.
     */
    fun getProgress(from: String) {

        val pid = getLogTag()
        val m = " Get progress :: From = '$from' ::"
        val msgStart = "$pid$m START"
        val msgEnd = "$pid$m END"

        Console.log(msgStart)

        val scope = CoroutineScope(Dispatchers.Main)

        scope.launch {
            try {
                val progress = UserRepository.getUserProgress()
                // The tag grows along the path. For example, reloadDataFrom("tab") reaches the
                // hook as "tab.reloadDataFrom.getProgress.2.progressCallback".
                onProgressLoaded("$from.getProgress.2.progressCallback", progress)
                // END is logged only after the hook returns. If the hook throws, the catch logs
                // END with the error instead.
                Console.log(msgEnd)
            } catch (e: Exception) {
                recordException(e)
                Console.error("$msgEnd :: Error = '${e.message}'")
            }
        }
    }

    /**
     * Results go to onStoryQuizLoaded or onStoryQuizError through storyQuizCallback.
     */
    fun loadStoryQuizData(id: UUID) {

        ContentManager.supply().loadStoryQuiz(id, storyQuizCallback)
    }

    /**
     * A direct lookup on the caller's thread. The nullable result is returned as the manager gives
     * it.
     */
    fun getQuizById(quizId: UUID): QuizStatus? {

        return ContentManager.supply().getQuizStatusById(quizId)
    }

    /**
     * Results go to onChallengeDetailsLoaded or onChallengeDetailsError through
     * challengeDetailsCallback.
     */
    fun loadChallengeDetails(challengeId: UUID) {

        ChallengesManager.supply().getChallenge2(challengeId, challengeDetailsCallback)
    }

    protected open fun onChallengeDetailsError(error: Throwable) {

        Console.error(error)
    }

    protected open fun onChallengeDetailsLoaded(data: ChallengeDetails) {

        Console.debug("Challenge details: $data")
    }

    protected open fun onPlaylistQuizError(error: Throwable) {

        Console.error(error)
    }

    protected open fun onStoryQuizError(error: Throwable) {

        Console.error(error)
    }

    protected open fun onHomeFiltered(data: List<HomeVariant>) {

        Console.debug("Filtering home :: END: Data size = ${data.size}")
    }

    protected open fun onHomeFilterFailed(error: Throwable) {

        Console.error("Filtering home ::" + " FAILED", error)
    }

    protected open fun onHomeLoaded(data: List<HomeVariant>) {

        Console.debug("Home loaded :: Data size = ${data.size}")
    }

    protected open fun onPlaylistQuizLoaded(data: Quiz) {

        Console.debug("Playlist quiz: $data")
    }

    protected open fun onProgressLoaded(from: String, progress: Progress?) {

        Console.debug("On progress :: Data = $progress, From = $from")
    }

    protected open fun onStoryQuizLoaded(data: Quiz) {

        Console.debug("Story quiz: $data")
    }

    protected open fun onUserError(error: Throwable) {

        // These two error types are dropped silently; every other error is recorded. fetchUser
        // routes its failures here.
        if (error !is OfflineException &&
            error !is AccessTokenUnavailableException) {

            recordException(error)
        }
    }

    /**
     * Stores the fetched user as the current user, even when it is null, and then calls onUserSet.
     * On failure the exception is recorded and the previous current user stays. canRefillFree
     * reads the value set here.
     */
    fun loadUserFromRepository() {

        CoroutineScope(Dispatchers.Main).launch {
            try {
                val user = UserRepository.getUser()
                YunoActivity.setCurrentUser(user)
                onUserSet()
            } catch (e: Exception) {
                recordException(e)
            }
        }
    }

    protected fun saveCompletedPlaylistsAsync(from: String) {

        // Log prefixes nest. For example, a call from shouldShowPlaylistCompleted with from "home"
        // logs "home Should show playlist completed :: Save completed playlists :: START".
        val m = "$from Save completed playlists ::"

        Console.log("$m START")

        // Overlapping saves are skipped while the flag is set. The flag is set before the task is
        // queued and cleared at its end, whether saving succeeded or a caught exception occurred.
        if (isSavingPlaylists.compareAndSet(false, true)) {

            Executor.MAIN.execute {

                Console.log("$m Saving")

                isSavingPlaylists.set(true)

                try {
                    // Starts from the ids already stored, so earlier completions are kept and new
                    // ones are appended.
                    val cp = CopyOnWriteArrayList<String>()
                    cp.addAll(getCompletedPlaylists())
                    val cm = ContentManager.supply()
                    // This is the content manager's getHomepageVariants(true), not this class's
                    // coroutine method of the same name.
                    val hvs = cm.getHomepageVariants(true)
                    // Each variant counts the latch down once in the loop below, so the await
                    // after the loop passes only once every variant was visited.
                    val latch = CountDownLatch(hvs.size)

                    val settingsManager = SettingsManager.supply()
                    val settings = settingsManager.obtain()
                    // The settings changes below happen between startTransaction and
                    // completion.end. end is reached only when nothing throws before it.
                    val completion = settingsManager.startTransaction("saveCompletedPlaylists")
                    val all = mutableListOf<HomeVariant>()
                    all.addAll(hvs)

                    all.forEach { hv ->

                        val playlistsList = mutableListOf<Playlist>()
                        playlistsList.addAll(hv.playlists ?: emptyList())

                        playlistsList.forEach { p ->

                            if (allStoriesListened(playlist = p, from = from)) {

                                // Ids are compared in uppercase, matching the lookup in
                                // shouldShowPlaylistCompleted. A UUID's lowercase toString is
                                // stored once, as its uppercase form.
                                if (!cp.contains(p.id.toString().uppercase())) {

                                    cp.add(p.id.toString().uppercase())
                                }
                            }
                        }

                        latch.countDown()
                    }

                    latch.await()

                    // The stored list is replaced only when at least one id exists and settings
                    // were read. With no ids, or no stored list, the settings stay as they were.
                    if (cp.size > 0 && settings != null) {

                        settings.completedPlaylists?.clear()
                        settings.completedPlaylists?.addAll(cp)
                    }

                    completion.end()

                    Console.log("$m Saved")

                } catch (error: Exception) {

                    Console.error("$m Error: ${error.message}")

                    // Offline errors are logged but not recorded.
                    if (error !is OfflineException) {

                        recordException(error)
                    }
                }

                isSavingPlaylists.set(false)
            }

        } else {

            Console.warning("$m Already saving")
        }
    }

    /**
     * Yields an empty list when settings are missing, the stored list is null, or reading throws;
     * only the last case is logged.
     */
    private fun getCompletedPlaylists(): CopyOnWriteArrayList<String> {

        try {

            val settings = SettingsManager.supply().obtain()

            return settings?.completedPlaylists ?: CopyOnWriteArrayList()

        } catch (error: Exception) {

            Console.error(error)
        }

        return CopyOnWriteArrayList()
    }

    /**
     * Returns true while the playlist's uppercase id is not in the stored list, and then starts
     * saveCompletedPlaylistsAsync. That save stores the id only if allStoriesListened holds for
     * the playlist at that time. Because the save runs later, an immediate repeat call can still
     * return true.
     */
    protected fun shouldShowPlaylistCompleted(
        playlist: Playlist,
        from: String,
        currentStoryIndex: Int = -1
    ): Boolean {

        val m = "$from Should show playlist completed ::"

        Console.log("$m START: ${playlist.id}")

        val shown = getCompletedPlaylists()
        val displayed = shown.contains(playlist.id.toString().uppercase())

        Console.log("$m Shown = $displayed")

        val result = !displayed

        if (!displayed) {

            saveCompletedPlaylistsAsync(m)
        }

        return result
    }

    override fun onPostResume() {

        super.onPostResume()

        // Runs the notifications check with allow true on every resume.
        checkNotificationsPermission()
    }

    /**
     * On the first call with allow true, only the flag is set and nothing is tracked. Later calls,
     * and any call with allow false, send the analytics event when areNotificationsAllowed is
     * true.
     */
    @Suppress("AutoBoxing")
    private fun handleNotificationsPermission(allow: Boolean) {

        if (!notificationsRequested.get() && allow) {

            notificationsRequested.set(true)

        } else if (areNotificationsAllowed()) {

            trackAnalyticsEvent("allowed_push_notifications_at")
        }
    }

    /**
     * The check runs inside a task queued on Executor.MAIN. Its answer always comes through
     * callback.onSuccess, with false for a missing playlist.
     */
    protected fun allStoriesFinished(
        quiz: QuizItem,
        callback: ResultHandler<Boolean>,
        shouldTryAgain: Boolean = true
    ) {

        Executor.MAIN.execute {

            checkAllStoriesFinished(
                quiz = quiz,
                callback = callback,
                shouldTryAgain = shouldTryAgain
            )
        }
    }

    /**
     * Tries the quizzes manager first, possibly twice, and then falls back to the stories' done
     * and pending states. The result is true only when one of these finds every story finished.
     */
    private fun checkAllStoriesFinished(
        quiz: QuizItem,
        callback: ResultHandler<Boolean>,
        shouldTryAgain: Boolean
    ) {

        var result = false
        val m = "All stories finished ::"

        Console.log("$m START: ${quiz.quiz}")

        val cm = ContentManager.supply()
        val playlistQuizId = quiz.quiz.id

        val playlist = cm.getPlaylistByQuizId(playlistQuizId)

        if (playlist != null) {

            // retry is false only when shouldTryAgain is true and the playlist already counts as
            // listened; otherwise it equals shouldTryAgain.
            val retry = if (shouldTryAgain && allStoriesListened(playlist, "allStoriesFinished")) {

                false

            } else {

                shouldTryAgain
            }

            val quizzes = QuizzesManager.supply()
            var allFinished = quizzes.checkPlaylistStories(playlistQuizId, shouldTryAgain, true)

            // A second check without retry happens only when the two flags differ. For example,
            // with shouldTryAgain true and all stories listened, retry is false, so a failed first
            // check is repeated with false.
            if (!allFinished && shouldTryAgain != retry) {

                allFinished = quizzes.checkPlaylistStories(playlistQuizId, false, true)
            }

            // If the direct check fails, check if all stories have synthetic completion status
            if (!allFinished) {

                val storiesList = playlist.storiesList

                if (storiesList != null) {

                    var allStoriesComplete = true

                    for (story in storiesList) {

                        val storyId = story.storyId

                        // A story without an id stops the scan and counts the playlist as
                        // incomplete.
                        if (storyId == null) {

                            allStoriesComplete = false

                            break
                        }

                        val statusObj = cm.obtainStoryStatus(storyId)
                        val synthetic = statusObj?.isDone == true
                        val pending = cm.isStoryPending(storyId)

                        // A story counts as finished when its status is done or the manager holds
                        // it as pending.
                        if (!synthetic && !pending) {

                            allStoriesComplete = false

                            break
                        }
                    }

                    if (allStoriesComplete) {

                        Console.log("$m All stories have synthetic done status - treating as complete")

                        allFinished = true
                    }
                }
            }

            Console.log("$m Completed=$allFinished")

            if (allFinished) {

                result = true
            }
        }

        // A missing playlist is recorded as an exception, and result stays false.
        playlist ?: run {

            recordException(
                IllegalArgumentException(
                    "Playlist has not be found" +
                            " for playlist quiz id: $playlistQuizId"
                )
            )
        }

        Console.log("$m Not completed")

        // Every path reaching here calls onSuccess. false covers both a missing playlist and
        // unfinished stories.
        callback.onSuccess(result)
    }

    /**
     * Walks the stories in order. Each must be done by status or pending, except the one at
     * currentStoryIndex, which is skipped. The first other unfinished story, or any exception,
     * gives false; a null or empty story list gives true. For example, with three stories, index 1
     * and only the second one unfinished, the result is true.
     */
    @Suppress("ComplexCondition")
    protected fun allStoriesListened(
        playlist: Playlist,
        from: String,
        currentStoryIndex: Int = -1
    ): Boolean {

        var result: Boolean
        val m = "$from All stories listened :: Playlist Id = ${playlist.id}, Title = ${playlist.title} ::"

        Console.log("$m START")

        val cm = ContentManager.supply()

        var playlistStories = 0

        Console.log("$m Stories count = ${playlist.storiesList?.size ?: 0}")

        playlist.storiesList?.forEach {

            playlistStories++

            try {

                // playlistStories is already incremented, so subtracting one gives the zero-based
                // position. The default index of -1 matches no story.
                val currentStory = (currentStoryIndex == playlistStories - 1)
                val statusObj = cm.obtainStoryStatus(it.storyId)
                val synthetic = statusObj?.isDone == true
                val storyId = it.storyId
                // A null story id counts as not pending.
                val isPending = if (storyId != null) cm.isStoryPending(storyId) else false

                if (!synthetic && !isPending) {

                    if (!currentStory) {

                        result = false

                        Console.log(
                            "$m END: Not completed yet: ${it.storyId}, Pos. = $playlistStories /" +
                                    " ${playlist.storiesList?.size}, Title = ${it.title}" +
                                    if (statusObj == null) ", NULL STATUS, synthetic=$isPending"
                                    else ", Status = ${statusObj.progressState} / ${statusObj.progress}, synthetic=$isPending"
                        )

                        return result

                    } else {

                        Console.log(
                            "$m END: Not completed yet: ${it.storyId}," +
                                    " Pos. = $playlistStories / ${playlist.storiesList?.size}" +
                                    " SKIPPING"
                        )
                    }
                }

            } catch (error: Exception) {

                // Offline errors are not recorded, but the playlist still counts as not listened.
                if (error !is OfflineException) {

                    recordException(error)
                }

                result = false

                Console.error("$m ERROR: ${error.message}")

                return result
            }
        }

        result = true

        Console.log("$m END: OK")

        return result
    }

    /**
     * True only when a current user exists, isFreeRefillUsed is non-null and false, and the user
     * is newly registered. No user, or a null flag, gives false.
     */
    fun canRefillFree(): Boolean {

        val user: User? = YunoActivity.getCurrentUser()

        Console.log("Can refill :: Free :: isFreeRefillUsed = ${user?.isFreeRefillUsed}, isFreshlyRegistered = ${user?.isNewlyRegistered()}")

        return user?.isFreeRefillUsed?.let { refillUsed ->

            if (!refillUsed) {

                val newUser = user.isNewlyRegistered()

                return@let newUser

            } else {

                return@let false
            }

        } ?: false
    }

    protected fun checkNotificationsPermission(allow: Boolean = true) {

        // The first lambda logs whatever error safeExec hands it.
        safeExec({ e ->

            Console.error(e)

        }, {

            handleNotificationsPermission(allow = allow)
        })
    }

    fun loadQuizStatuses(
        playlistId: UUID,
        callback: ResultHandler<List<QuizStatus>>
    ) {

        ContentManager.supply().getPlaylistQuizStatuses(playlistId, callback)
    }

    fun loadPlaylists(callback: ResultHandler<List<PlaylistStatus>>) {

        ContentManager.supply().getAllPlaylistsStatuses(callback)
    }

    fun loadPlaylistStatus(playlistId: UUID, callback: ResultHandler<PlaylistStatus>) {

        ContentManager.supply().getPlaylistStatus(playlistId, callback)
    }

    /**
     * Loads the recap by making the playlist current, the same manager call that resetPlaylist
     * uses.
     */
    fun loadRecapPlaylistFor(id: UUID, callback: ResultHandler<CurrentPlaylist>) {

        ContentManager.supply().setCurrentPlaylist(id, callback)
    }

    fun loadPlaylistDetails(id: UUID, callback: ResultHandler<PlaylistDetails>) {

        ContentManager.supply().getPlaylistDetails(id, callback)
    }

    fun loadQuiz(id: UUID, callback: ResultHandler<Quiz>) {

        ContentManager.supply().getQuiz(id, callback)
    }

    /**
     * filterById and variant are not passed to the repository, so every call fetches the same
     * overview. The result or the error reaches the callback from a main-dispatcher coroutine.
     */
    fun getHomepageOverview(
        filterById: UUID?,
        variant: String?,
        callback: ResultHandler<List<HomeOverview>?>
    ) {

        CoroutineScope(Dispatchers.Main).launch {
            try {
                val homeOverviews = HomeRepository.fetchHomepageOverview()
                callback.onSuccess(homeOverviews)
            } catch (e: Exception) {
                callback.onError(e)
            }
        }
    }

    fun loadStoryStatusNewerThan(
        newerThan: String,
        callback: ResultHandler<List<StoryStatus>>
    ) {

        ContentManager.supply().getStoryStatuses(newerThan, callback)
    }

    fun loadPlaylistStatusNewerThan(
        newerThan: String,
        callback: ResultHandler<List<PlaylistStatus>>
    ) {

        ContentManager.supply().getPlaylistsStatuses(newerThan, callback)
    }

    fun loadPlaylistQuiz(id: UUID, callback: ResultHandler<Quiz>) {

        ContentManager.supply().loadPlaylistQuiz(id, callback)
    }

    fun loadStoryQuiz(id: UUID, callback: ResultHandler<Quiz>) {

        ContentManager.supply().loadStoryQuiz(id, callback)
    }

    /**
     * A null list from the repository is passed through to onSuccess as is.
     */
    fun getHomepageVariants(callback: ResultHandler<List<HomeVariant>?>) {

        CoroutineScope(Dispatchers.Main).launch {
            try {
                val homeVariants = HomeRepository.fetchHomepageVariants()
                callback.onSuccess(homeVariants)
            } catch (e: Exception) {
                callback.onError(e)
            }
        }
    }

    fun loadHomepageVariant(
        filterById: UUID?,
        variant: String,
        callback: ResultHandler<List<HomeVariant>>
    ) {

        // Exceptions thrown synchronously by the manager are routed to the callback instead of
        // propagating. The variants of a category are the same for every variant name.
        try {

            ContentManager.supply().obtainHomepageVariantFiltered(filterById, callback)

        } catch (e: Exception) {

            callback.onError(e)
        }
    }

    fun loadQuizStatusNewerThan(
        newerThan: String,
        callback: ResultHandler<List<QuizStatus>>
    ) {

        // Despite the shared naming pattern, this reads story quiz statuses, while the playlist
        // quiz variant below calls obtainQuizesStatuses.
        ContentManager.supply().getStoryQuizStatuses(newerThan, callback)
    }

    fun loadPlaylistQuizStatusNewerThan(
        newerThan: String,
        callback: ResultHandler<List<QuizStatus>>
    ) {

        ContentManager.supply().obtainQuizesStatuses(newerThan, callback)
    }

    fun loadCurrentPlaylist(callback: ResultHandler<CurrentPlaylist>) {

        ContentManager.supply().getCurrentPlaylist(callback)
    }

    fun resetPlaylist(playlistId: UUID, callback: ResultHandler<Unit?>) {

        // The playlist starts over by becoming the current one again.
        ContentManager.supply().setCurrentPlaylist(playlistId, object : ResultHandler<CurrentPlaylist> {

            // The CurrentPlaylist result is discarded; the caller only learns of success.
            override fun onSuccess(result: CurrentPlaylist?) = callback.onSuccess(Unit)

            override fun onError(error: Throwable) = callback.onError(error)
        })
    }

    fun resetStory(
        playlistId: UUID,
        storyId: UUID,
        callback: ResultHandler<Unit>
    ) {

        // The caller's callback is passed to the manager unchanged.
        ContentManager.supply().setPlaylistStory(playlistId, storyId, callback)
    }

    fun resetQuiz(playlistId: UUID, callback: ResultHandler<Unit?>) {

        // The server keeps the quiz state; this reads the playlist's quiz statuses again.
        ContentManager.supply().getPlaylistQuizStatuses(playlistId, object : ResultHandler<List<QuizStatus>> {

            // The statuses are discarded; the caller only gets Unit on success.
            override fun onSuccess(result: List<QuizStatus>?) = callback.onSuccess(Unit)

            override fun onError(error: Throwable) = callback.onError(error)
        })
    }

    fun updatePlaylist(playlistId: UUID, callback: ResultHandler<Unit?>) {

        // checkPlaylistFinished blocks on its requests, so it runs off the main thread.
        exec({ callback.onError(it) }) {

            ContentManager.supply().checkPlaylistFinished(playlistId)
            // onSuccess is reached only when checkPlaylistFinished returns normally.
            callback.onSuccess(Unit)
        }
    }

    fun getProgress(
        from: String,
        callback: ResultHandler<Progress>,
        calledFromProgressScreen: Boolean
    ) {

        try {

            // The from tag gains ".getProgress". Because Throwable is caught, Errors thrown
            // synchronously by the manager also reach callback.onError.
            ContentManager.supply().getProgress(
                "$from.getProgress",
                callback,
                calledFromProgressScreen
            )

        } catch (t: Throwable) {

            callback.onError(t)
        }
    }

    fun updateStoryProgress(
        storyId: UUID,
        playlistId: UUID,
        progress: Float,
        calledFromProgressScreen: Boolean,
        callback: ResultHandler<Unit>
    ) {

        // Every call records this exception and then still forwards the progress to the manager,
        // so each direct use shows up among the recorded exceptions.
        recordException(
            IllegalStateException(
                "We should not directly set the progress." +
                        " It is automatically delegated by the player!"
            )
        )

        ContentManager.supply().setStoryProgress(
            storyId,
            playlistId,
            progress,
            calledFromProgressScreen,
            callback
        )
    }
}
