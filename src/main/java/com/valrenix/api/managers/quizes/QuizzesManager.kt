/*
 * Tracks a user's quiz answers and quiz progress, and answers completion questions about quizzes,
 * stories and playlists. Answers are first staged in the stored QuizzesData by addQuestionAnswer
 * or addStoryQuestionAnswer, then sent with submitQuizAnswerAsync or submitStoryAnswerAsync. When
 * the server replies, that quiz's staged answers are cleared, the returned progress is stored and
 * pushed, and the registered listeners are notified. Completion checks read statuses from
 * ContentManager; each async variant runs the same check on AsyncExecutor and passes the result to
 * a ResultHandler. Blocking variants wait on a CountDownLatch for the async path, and the reset
 * flag and two session-only maps are in-memory state kept beside the stored data.
 */
package com.valrenix.api.managers.quizes

import android.annotation.SuppressLint
import app.async.ResultHandler
import app.callbacks.CallbackRegistry
import app.callbacks.ObserverAction
import app.factories.Loadable
import app.factories.ResettableInstance
import app.loading.Lifecycle
import app.quiz.QuestionAnswerDto
import app.quiz.QuestionResult
import app.quiz.model.QuizProgress
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.user.UserBase
import com.valrenix.api.models.content.Question
import com.valrenix.api.models.content.Quiz
import com.valrenix.api.models.content.QuizzesData
import com.valrenix.api.services.quizes.QuizesService
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The companion builds the single instance. The class gives UserBase its storage settings and
 * implements the quiz interfaces on top of ContentManager statuses and QuizesService calls.
 */
@SuppressLint("StaticFieldLeak")
class QuizzesManager private constructor() : UserBase<QuizzesData>(), Lifecycle, QuizRepository,
    Loadable, QuizRegistry {

    /**
     * Instances are made through ResettableInstance, and create ignores any params it is given.
     */
    companion object : ResettableInstance<QuizzesManager>() {

        override fun create(vararg params: Any?) = QuizzesManager()
    }

    /**
     * Subscribers to plain quiz progress; putQuizProgress notifies them each time it stores a
     * progress.
     */
    private val quizProgressNotifier = CallbackRegistry<QuizListener>("QuizProgress")
    /**
     * Subscribers to story quiz progress; putStoryQuizProgress notifies them each time it stores a
     * progress.
     */
    private val storyProgressNotifier = CallbackRegistry<QuizResultCallback>("StoryQuizProgress")
    /**
     * Set by requestReset and cleared by reset; the base class reads it through isResetPending.
     */
    private val resetPending = AtomicBoolean(false)
    /**
     * These fixed values reach the base class only through isCacheEnabled, getStorageKey and
     * isSyncEnabled.
     */
    private val cacheEnabled = true
    private val storageKey = "quizzes2"
    private val syncEnabled = true
    /**
     * Session-only maps keyed by quiz id. The shown code never passes them to pushData, so they
     * are not part of the stored QuizzesData.
     */
    private val sessionResults = ConcurrentHashMap<UUID, CopyOnWriteArrayList<QuestionResult>>()
    private val sessionProgress = ConcurrentHashMap<UUID, CopyOnWriteArrayList<QuizProgress>>()

    /**
     * Keeps the per-answer results of a replayed (already completed) quiz for this app session.
     */
    fun addResult(quizId: UUID, result: QuestionResult) {

        // Kotlin's getOrPut for a ConcurrentMap uses putIfAbsent, so two callers racing on a new
        // id end up adding to the same list.
        sessionResults.getOrPut(quizId) { CopyOnWriteArrayList() }.add(result)
    }

    /**
     * Keeps the per-answer progress of a replayed (already completed) playlist quiz for this app
     * session.
     */
    fun addProgress(quizId: UUID, progress: QuizProgress) {

        sessionProgress.getOrPut(quizId) { CopyOnWriteArrayList() }.add(progress)
    }

    /**
     * Reads story statuses without the status cache and lets ContentManager fall back to the API;
     * see checkPlaylistStories for how empty and missing playlists are handled.
     */
    override fun isCompleted(playlistId: UUID): Boolean {

        return checkPlaylistStories(

            playlistId,
            false,
            true
        )
    }

    /**
     * Uses the status cache path of updateQuizCompletion. An id that findStory cannot resolve
     * gives false.
     */
    override fun isUnlocked(playlistId: UUID): Boolean {

        return updateQuizCompletion(

            playlistId,
            true
        )
    }

    /**
     * anyUnlocked runs on AsyncExecutor, and its result is delivered only through onSuccess.
     */
    override fun checkAnyCompleted(storyIds: List<UUID>, callback: ResultHandler<Boolean>) {

        AsyncExecutor.execute { checkStoriesCompletedInternal(storyIds, callback) }
    }

    /**
     * The send runs on AsyncExecutor. On success the returned progress is stored and passed to the
     * callback; a service or storage failure goes to onError.
     */
    fun submitQuizAnswerAsync(
        quizId: UUID,
        answers: List<QuestionAnswerDto>,
        callback: ResultHandler<QuizProgress?>
    ) {

        AsyncExecutor.execute { submitQuizAnswerInternal(quizId, answers, callback) }
    }

    /**
     * Stages one answer for a quiz in the stored data and pushes the change. Returns whether the
     * data was available, not whether the answer was kept.
     */
    fun addQuestionAnswer(
        quizId: UUID,

        answer: QuestionAnswerDto
    ): Boolean {

        // Stays false when the data is null or an IllegalStateException is caught.
        val result = AtomicBoolean(false)

        try {

            val data = obtainData()

            // Null data is logged rather than thrown. The apply block below is then skipped, so
            // the method returns false.
            if (data == null) {

                Console.error(IllegalStateException("Quizzes data is null"))
            }

            data?.apply {

                // The answer map and the per-quiz list are created on first use and attached to
                // the data, so later calls find them in place.
                var quizzesAnswers = quizAnswers

                if (quizzesAnswers == null) {

                    quizzesAnswers = ConcurrentHashMap()

                    quizAnswers = quizzesAnswers
                }

                var answers = quizzesAnswers[quizId]

                if (answers == null) {

                    answers = CopyOnWriteArrayList()

                    quizzesAnswers[quizId] = answers
                }

                // A null or empty answers payload is not staged.
                if (!answer.answers.isNullOrEmpty()) {

                    answers.add(answer)

                    pushData(this)

                } else {

                    Console.warning(
                        "Quiz quiz :: Submit :: Prepare :: Answer :: Add :: " +
                                "Skipping empty answers payload for questionId=${answer.questionId}"
                    )

                    // The list may have just been created above. Removing it keeps an empty entry
                    // out of the stored data: a first call with an empty payload leaves the map
                    // without this quiz id.
                    if (answers.isEmpty()) {

                        quizzesAnswers.remove(quizId)

                        quizAnswers = quizzesAnswers

                        pushData(this)
                    }
                }

                // Also reached when the payload was skipped, so true only means that data was
                // present.
                result.set(true)
            }

        } catch (e: IllegalStateException) {

            Console.error(e)
        }

        return result.get()
    }

    /**
     * Stages one answer for a story quiz and returns how many answers are staged for that story
     * afterward.
     */
    fun addStoryQuestionAnswer(
        storyId: UUID,

        answer: QuestionAnswerDto
    ): Int {

        val answersPayloadSize = answer.answers?.size ?: 0

        Console.log(

            "Story quiz :: Submit :: Prepare :: Answer :: Add :: START :: $storyId: Size=$answersPayloadSize"
        )

        // Stays 0 when the data is null or an IllegalStateException is caught.
        val result = AtomicInteger(0)

        try {

            val allDataView = obtainData()

            if (allDataView == null) {

                Console.error(IllegalStateException("Quizzes data is null"))
            }

            allDataView?.apply {

                val quizzesAnswers = storyQuizAnswers

                Console.log(

                    "Story quiz :: Submit :: Prepare :: Answer :: Add :: quizzesAnswers.size: " +
                            "${quizzesAnswers?.size ?: 0}"
                )

                // Keeps the existing map, or makes a new one that is attached to the data only
                // when none existed.
                val targetQuizzesAnswers = quizzesAnswers ?: ConcurrentHashMap()

                if (quizzesAnswers == null) {

                    storyQuizAnswers = targetQuizzesAnswers
                }

                val storyAnswers = targetQuizzesAnswers[storyId]

                Console.log(
                    "Story quiz :: Submit :: Prepare :: Answer :: Add :: pre answers.size :: " +
                            "$storyId :: ${storyAnswers?.size ?: 0}"
                )

                // The same rule applies to the per-story list: a new list is stored under storyId
                // only when none was there.
                val answers = storyAnswers ?: CopyOnWriteArrayList()

                if (storyAnswers == null) {

                    targetQuizzesAnswers[storyId] = answers
                }

                Console.log(

                    "Story quiz :: Submit :: Prepare :: Answer :: Add :: pre answerDTO.answers.size :: " +
                            "$storyId :: ${answer.answers?.size ?: 0}"
                )

                // Only a non-empty payload is added and pushed.
                if (!answer.answers.isNullOrEmpty()) {

                    answers.add(answer)

                    Console.log(

                        "Story quiz :: Submit :: Prepare :: Answer :: Add :: post answers.size :: " +
                                "$storyId :: ${answers.size}"
                    )

                    pushData(this)

                } else {

                    Console.warning(
                        "Story quiz :: Submit :: Prepare :: Answer :: Add :: " +
                                "Skipping empty answers payload for questionId=${answer.questionId}"
                    )

                    // Drops the list just created for a story that still has no answers, then
                    // pushes the map without it.
                    if (answers.isEmpty()) {

                        targetQuizzesAnswers.remove(storyId)

                        storyQuizAnswers = targetQuizzesAnswers

                        pushData(this)
                    }
                }


                // With two answers already staged, a non-empty answer gives 3 and an empty one
                // gives 2. A story without earlier answers gives 0 for an empty payload.
                result.set(answers.size)
            }

        } catch (e: IllegalStateException) {

            Console.error(e)
        }

        Console.log(

            "Story quiz :: Submit :: Prepare :: Answer :: Add :: END: ${result.get()}"
        )

        return result.get()
    }

    // True when every story of the playlist that holds this playlist quiz has its story quiz finished.
    fun areAllStoryQuizzesFinished(playlistQuizId: UUID): Boolean =
        ContentManager.supplyInstance().getPlaylistByQuizId(playlistQuizId)?.stories?.all {
            // A story with exactly 0 questions passes without a status lookup. A null count is not
            // equal to 0L, so such a story needs a finished status. A missing playlist or story
            // list gives false, while an empty list gives true through all.
            it.numberOfStoryQuizQuestions == 0L || ContentManager.supplyInstance().getStoryQuizStatusesMap()?.get(it.id)?.isFinished() == true
        } ?: false

    /**
     * Uses the status cache; see checkQuizzesCompleted.
     */
    override fun areAllCompleted(quizIds: List<UUID>): Boolean {

        return checkQuizzesCompleted(

            quizIds,
            true
        )
    }

    /**
     * Reads the stored progress for a quiz, and returns null when nothing applies or the data is
     * unavailable.
     */
    fun getQuizProgress(
        quizId: UUID,
        canUsePersistentProgress: Boolean = true,
        allowRemoteFetch: Boolean = false
    ): QuizProgress? {

        try {

            val quizzesData = obtainData()

            if (quizzesData != null) {

                quizzesData.apply {

                    val progress = quizProgresses?.get(quizId)

                    // The stored entry is returned only when the caller allows persistent
                    // progress.
                    if (progress != null && canUsePersistentProgress) {

                        return progress

                    } else if (allowRemoteFetch || !canUsePersistentProgress) {

                        // The nested call runs with the defaults (true, false), so it returns the
                        // stored entry or null and does not recurse further. For example,
                        // canUsePersistentProgress=false with a stored entry still ends up
                        // returning that entry.
                        return getQuizProgress(quizId)
                    }
                }
            }

        } catch (e: IllegalStateException) {

            // The error is reported through AsyncExecutor.report, and the method falls through to
            // null.
            AsyncExecutor.report(e)
        }

        return null
    }

    override fun reset(): Boolean {

        // The pending flag is cleared before the base reset runs, so isResetPending is false from
        // then on.
        resetPending.set(false)

        return super.reset()
    }

    override fun isPending(playlistId: UUID): Boolean {

        // Both checks must pass; isCompleted runs only when isUnlocked is true.
        return isUnlocked(playlistId) && isCompleted(playlistId)
    }

    override fun containsAll(quizIds: List<UUID>, storyIds: List<UUID>): Boolean {

        // Uses the status cache; see areQuizzesAndStoriesCompleted.
        return areQuizzesAndStoriesCompleted(

            quizIds,
            storyIds,

            true
        )
    }

    /**
     * Each id is resolved with getStory(id, true), and its status is read with the resolved item's
     * id. A missing item or status fails the whole check, and an empty list gives true.
     */
    fun checkQuizzesCompleted(quizIds: List<UUID>, useStatusCache: Boolean): Boolean {

        return quizIds.all { quizId ->

            val story = ContentManager.supplyInstance().getStory(quizId, true)

            val quizStatus = story?.let { quiz ->

                ContentManager.supplyInstance().getQuizStatus(useStatusCache, quiz.id)
            }

            quizStatus != null && quizStatus.isFinished()
        }
    }

    /**
     * Checks that every story of the playlist found by quiz id has a done status. A null id gives
     * false.
     */
    fun checkPlaylistStories(
        playlistId: UUID?,
        useStatusCache: Boolean = false,
        fallbackToApi: Boolean = true
    ): Boolean {

        return playlistId?.let { id ->

            val logPrefix = "Stories completed :: Playlist ID = $id :: useCache = $useStatusCache" +
                    " :: fallbackToApi = $fallbackToApi ::"

            Console.log("$logPrefix START")

            val playlist = ContentManager.supplyInstance()
                .getPlaylistByQuizId(id)

            var allCompleted = true

            // Every story is checked without stopping early, so each incomplete one is logged.
            playlist?.stories?.forEach { story ->

                val storyStatus = ContentManager.supplyInstance()
                    .obtainStoryStatus(story.id, useStatusCache, fallbackToApi)

                if (storyStatus == null || !storyStatus.isDone) {

                    Console.log("$logPrefix Not completed")

                    allCompleted = false
                }
            }

            // An empty story list passes as true here, but a missing playlist or a null story list
            // gives false.
            val result = allCompleted && playlist != null && playlist.stories != null

            Console.log("$logPrefix END: $result")

            result

        } ?: false
    }

    /**
     * Unlike checkPlaylistStories, this looks the playlist up by its own id and treats an empty
     * story list as not complete.
     */
    fun verifyPlaylistCompletion(playlistId: UUID): Boolean {

        val logPrefix = "Playlist :: Stories Completion Check :: $playlistId ::"

        val playlist = ContentManager.supplyInstance().getPlaylistById(playlistId)

        val stories = playlist?.stories

        if (stories.isNullOrEmpty()) {

            Console.log("$logPrefix Playlist has no stories - cannot be complete")

            return false
        }

        var completedCount = 0

        var allComplete = true

        stories.forEach { story ->

            val storyId = story.id

            // A story with a null id counts as incomplete. Completed stories are counted only for
            // the log line, e.g. 3/4.
            if (storyId == null || !ContentManager.supplyInstance().isStoryCompleted(storyId, true)) {

                Console.log("$logPrefix Story ${story.id} (${story.title}) NOT complete")

                allComplete = false

            } else {

                completedCount++
            }
        }

        Console.log(
            "$logPrefix RESULT: $completedCount/${stories.size} stories complete, allComplete=$allComplete"
        )

        return allComplete
    }

    /**
     * The quiz for a playlist is available when every story that has quiz questions has a finished
     * quiz status. A null question count is treated as 0, so that story is skipped.
     */
    override fun isQuizAvailable(playlistQuizId: UUID): Boolean {

        val playlist = ContentManager.supplyInstance().getPlaylistByQuizId(playlistQuizId)

        var quizAvailable = true

        playlist?.stories?.forEach { story ->

            if ((story.numberOfStoryQuizQuestions ?: 0L) > 0L) {

                val storyId = story.id

                val quizCompleted = isQuizCompleted(storyId)

                if (!quizCompleted) {

                    quizAvailable = false
                }
            }
        }

        // A playlist that is missing or has a null story list gives false; an empty list gives
        // true.
        return quizAvailable && playlist != null && playlist.stories != null
    }

    /**
     * The check runs on AsyncExecutor without the status cache, and its result is delivered
     * through onSuccess.
     */
    override fun checkUnlocked(playlistId: UUID, callback: ResultHandler<Boolean>) {

        AsyncExecutor.execute {

            callback.onSuccess(

                updateQuizCompletion(

                    playlistId,
                    false
                )
            )
        }
    }

    /**
     * Resolves the id with findStory and returns that item's story quiz status. If the item or its
     * id is missing, the result is false.
     */
    private fun updateQuizCompletion(
        playlistId: UUID,
        supportsLatestQuizId: Boolean
    ): Boolean {

        val playlist =
            ContentManager.supplyInstance().findStory(playlistId)
        return playlist?.id?.let { storyId ->
            ContentManager.supplyInstance()
                .isStoryQuizCompleted(storyId)
        } ?: false
    }

    fun areQuizzesAndStoriesCompleted(
        quizIds: List<UUID>,

        storyIds: List<UUID>,

        useStatusCache: Boolean
    ): Boolean {

        // The quiz check runs first; anyUnlocked runs only if it passed.
        val quizCompleted =

            checkQuizzesCompleted(
                quizIds,
                useStatusCache
            )

        return quizCompleted &&

                anyUnlocked(
                    storyIds
                )
    }

    /**
     * Both checks run on AsyncExecutor without the status cache.
     */
    override fun checkAllUnlocked(quizIds: List<UUID>, storyIds: List<UUID>, callback: ResultHandler<Boolean>) {

        AsyncExecutor.execute {

            callback.onSuccess(

                areQuizzesAndStoriesCompleted(

                    quizIds,
                    storyIds,
                    false
                )
            )
        }
    }

    /**
     * Blocks the caller until the staged answers for this quiz have been cleared on AsyncExecutor.
     */
    private fun ensureQuizAnswers(quizId: UUID): Boolean {

        return ensureQuizAnswersBlocking(quizId)
    }

    /**
     * Same as ensureQuizAnswers, for a story's staged answers.
     */
    private fun ensureStoryAnswers(storyId: UUID): Boolean {

        return ensureStoryAnswersBlocking(storyId)
    }

    /**
     * Stores the progress and notifies quiz listeners; returns false when the data is unavailable.
     */
    private fun storeQuizProgress(
        quizId: UUID,
        progress: QuizProgress
    ): Boolean {

        return putQuizProgress(quizId, progress)
    }

    private fun storeStoryQuizProgress(
        storyId: UUID,
        progress: QuizProgress
    ): Boolean {

        return putStoryQuizProgress(storyId, progress)
    }

    /**
     * Looks the id up in the map from getQuizesStatuses(true, false). A null id, a missing map or
     * a missing entry gives false.
     */
    private fun isQuizCompleted(quizId: UUID?): Boolean {

        val finished =

            quizId?.let { resolvedQuizId ->

                val map =

                    ContentManager.supplyInstance()
                        .getQuizesStatuses(true, false)

                val status = map?.get(resolvedQuizId)

                status?.isFinished()
            }

        return finished ?: false
    }

    /**
     * The tag includes hashCode, so log lines from separate instances, for example after a reset,
     * can be told apart.
     */
    protected override fun getLogTag() = "QuizzesManager :: ${hashCode()} ::"

    /**
     * Registration goes straight to the registry: accept adds, receive removes and matches reports
     * membership.
     */
    override fun registerQuizListener(subscriber: QuizListener) {

        quizProgressNotifier.accept(subscriber)
    }

    override fun unregisterQuizListener(subscriber: QuizListener) {

        quizProgressNotifier.receive(subscriber)
    }

    override fun hasQuizListener(subscriber: QuizListener): Boolean {

        return quizProgressNotifier.matches(subscriber)
    }

    /**
     * Story quiz callbacks use their own registry, so story and plain quiz subscribers are
     * notified separately.
     */
    override fun registerQuizCallback(subscriber: QuizResultCallback) {

        storyProgressNotifier.accept(subscriber)
    }

    override fun unregisterQuizCallback(subscriber: QuizResultCallback) {

        storyProgressNotifier.receive(subscriber)
    }

    override fun hasQuizCallback(subscriber: QuizResultCallback): Boolean {

        return storyProgressNotifier.matches(subscriber)
    }

    /**
     * Only sets the flag. It is cleared when reset runs.
     */
    fun requestReset() {

        resetPending.set(true)
    }

    fun hasResetPending(): Boolean {

        return isResetPending()
    }

    protected override fun isResetPending(): Boolean {

        return resetPending.get()
    }

    protected override fun isCacheEnabled() = cacheEnabled

    protected override fun getStorageKey() = storageKey

    protected override fun isSyncEnabled() = syncEnabled

    /**
     * Used by the base class when no stored data exists; every map inside starts as the
     * QuizzesData default.
     */
    protected override fun createData() = QuizzesData()

    /**
     * A new async API is built from the application for each request, and the fetched questions go
     * straight to the caller's callback.
     */
    private fun requestQuiz(quizId: UUID, callback: ResultHandler<List<Question>>) {

        val quizzesService = QuizesService.createApi(
            ContentManager.supplyInstance().getApplication()
        ) as QuizesService.QuizesAsyncApi

        quizzesService.fetchQuizAnswers(

            quizId,

            callback
        )
    }

    private fun requestStory(storyId: UUID, callback: ResultHandler<List<Question>>) {

        val quizzesService = QuizesService.createApi(
            ContentManager.supplyInstance().getApplication()
        ) as QuizesService.QuizesAsyncApi

        quizzesService.fetchStoryAnswers(

            storyId,

            callback
        )
    }

    /**
     * Wraps the id and progress in a QuizProgressBundle and passes it to each registered listener.
     * The subscriber count is logged first.
     */
    private fun dispatchQuizProgress(quizId: UUID, progress: QuizProgress) {

        val size = quizProgressNotifier.size()

        Console.log(

            "Notify on quiz progress: $quizId :: $size"
        )

        quizProgressNotifier.performOperation(

            ObserverAction { listener ->

                listener.onSuccess(

                    QuizProgressBundle(

                        quizId,

                        progress
                    )
                )
            },

            "OnQuizProgress"
        )
    }

    /**
     * Same as dispatchQuizProgress, using StoryQuizProgressBundle and the story registry.
     */
    private fun dispatchStoryQuizProgress(storyId: UUID, progress: QuizProgress) {

        val size = storyProgressNotifier.size()

        Console.log(

            "Notify on story quiz progress: $storyId :: $size"
        )

        storyProgressNotifier.performOperation(

            ObserverAction { listener ->

                listener.onSuccess(

                    StoryQuizProgressBundle(

                        storyId,

                        progress
                    )
                )
            },

            "OnStoryQuizProgress"
        )
    }

    /**
     * Lets other code notify quiz listeners without storing anything.
     */
    fun notifyQuizProgress(quizId: UUID, progress: QuizProgress) {

        dispatchQuizProgress(

            quizId,
            progress
        )
    }

    fun notifyStoryQuizProgress(storyId: UUID, progress: QuizProgress) {

        dispatchStoryQuizProgress(

            storyId,
            progress
        )
    }

    /**
     * These internal helpers run the synchronous checks and hand each result to onSuccess. Their
     * callers schedule them on AsyncExecutor.
     */
    private fun checkQuizzesCompletedInternal(quizIds: List<UUID>, callback: ResultHandler<Boolean>) {

        callback.onSuccess(checkQuizzesCompleted(quizIds, false))
    }

    private fun checkPlaylistStoriesInternal(playlistId: UUID, callback: ResultHandler<Boolean>) {

        callback.onSuccess(isCompleted(playlistId))
    }

    /**
     * Both checks must pass, with isCompleted evaluated only when updateQuizCompletion gives true.
     */
    private fun isPlaylistCompleteInternal(playlistId: UUID, callback: ResultHandler<Boolean>) {

        callback.onSuccess(

            updateQuizCompletion(

                playlistId,
                false
            ) && isCompleted(

                playlistId
            )
        )
    }

    private fun checkStoriesCompletedInternal(storyIds: List<UUID>, callback: ResultHandler<Boolean>) {

        callback.onSuccess(anyUnlocked(storyIds))
    }

    private fun ensureQuizAnswersAsync(quizId: UUID, callback: ResultHandler<Boolean>) {

        AsyncExecutor.execute { ensureQuizAnswersInternal(callback, quizId) }
    }

    /**
     * Waits until either callback fires; onError leaves the result false. latch.await has no
     * timeout, so the caller stays blocked until the executor task reports.
     */
    private fun ensureQuizAnswersBlocking(quizId: UUID): Boolean {

        val result = AtomicBoolean(false)
        val latch = CountDownLatch(1)

        val callback = object : ResultHandler<Boolean> {

            override fun onSuccess(value: Boolean) {

                result.set(value)

                latch.countDown()
            }

            override fun onError(error: Throwable) {

                Console.error(error)

                latch.countDown()
            }
        }

        ensureQuizAnswersAsync(quizId, callback)

        latch.await()

        return result.get()
    }

    /**
     * Replaces this quiz's staged answers with a fresh empty list, clearing them once progress is
     * about to be stored. If no answer map exists, nothing changes and it still reports true.
     */
    private fun ensureQuizAnswersInternal(callback: ResultHandler<Boolean>, quizId: UUID) {

        try {

            val quizzesData = obtainData()

            if (quizzesData != null) {

                var changed = false

                quizzesData.apply {

                    val answersView = quizAnswers

                    if (answersView != null) {

                        answersView[quizId] = CopyOnWriteArrayList()

                        changed = true

                        quizAnswers = answersView
                    }
                }

                if (changed) {

                    pushData(quizzesData)
                }

                callback.onSuccess(true)

            } else {

                callback.onError(IllegalStateException("Quizzes data is null"))
            }

        } catch (e: IllegalStateException) {

            callback.onError(e)
        }
    }

    private fun ensureStoryAnswersAsync(storyId: UUID, callback: ResultHandler<Boolean>) {

        AsyncExecutor.execute { ensureStoryAnswersInternal(callback, storyId) }
    }

    /**
     * Blocking wrapper for the story path, following the same latch pattern as
     * ensureQuizAnswersBlocking.
     */
    private fun ensureStoryAnswersBlocking(storyId: UUID): Boolean {

        val result = AtomicBoolean(false)
        val latch = CountDownLatch(1)

        val callback = object : ResultHandler<Boolean> {

            override fun onSuccess(value: Boolean) {

                result.set(value)

                latch.countDown()
            }

            override fun onError(error: Throwable) {

                Console.error(error)

                latch.countDown()
            }
        }

        ensureStoryAnswersAsync(storyId, callback)

        latch.await()

        return result.get()
    }

    /**
     * Same clearing as ensureQuizAnswersInternal, applied to storyQuizAnswers.
     */
    private fun ensureStoryAnswersInternal(callback: ResultHandler<Boolean>, storyId: UUID) {

        try {

            val quizzesData = obtainData()

            if (quizzesData != null) {

                var changed = false

                quizzesData.apply {

                    val answersView = storyQuizAnswers

                    if (answersView != null) {

                        answersView[storyId] = CopyOnWriteArrayList()

                        changed = true

                        storyQuizAnswers = answersView
                    }
                }

                if (changed) {

                    pushData(quizzesData)
                }

                callback.onSuccess(true)

            } else {

                callback.onError(IllegalStateException("Quizzes data is null"))
            }

        } catch (e: IllegalStateException) {

            callback.onError(e)
        }
    }

    /**
     * Creates the progress map if needed, stores the entry, then pushes the data. True means the
     * data was present; false means it was null or an IllegalStateException was caught.
     */
    private fun putQuizProgress(quizId: UUID, progress: QuizProgress): Boolean {

        try {

            val quizzesData = obtainData()

            if (quizzesData != null) {

                quizzesData.apply {

                    var progressesView = quizProgresses

                    if (progressesView == null) {

                        progressesView = ConcurrentHashMap()
                    }

                    progressesView[quizId] = progress

                    quizProgresses = progressesView

                    pushData(quizzesData)

                    // Listeners are notified only after pushData, and only when the data was
                    // present.
                    dispatchQuizProgress(quizId, progress)
                }

                return true
            }

        } catch (e: IllegalStateException) {

            Console.error(e)
        }

        return false
    }

    /**
     * Same as putQuizProgress, using storyQuizProgresses and the story listeners.
     */
    private fun putStoryQuizProgress(storyId: UUID, progress: QuizProgress): Boolean {

        try {

            val quizzesData = obtainData()

            if (quizzesData != null) {

                quizzesData.apply {

                    var progressesView = storyQuizProgresses

                    if (progressesView == null) {

                        progressesView = ConcurrentHashMap()
                    }

                    progressesView[storyId] = progress

                    storyQuizProgresses = progressesView

                    pushData(quizzesData)

                    dispatchStoryQuizProgress(storyId, progress)
                }

                return true
            }

        } catch (e: IllegalStateException) {

            Console.error(e)
        }

        return false
    }

    /**
     * Clears the staged answers first, then stores the progress. A null progress or a failed store
     * gives onError. The result of the clearing step does not change the outcome.
     */
    private fun persistQuizProgress(
        quizId: UUID,
        progress: QuizProgress?,
        callback: ResultHandler<QuizProgress?>
    ) {

        ensureQuizAnswers(quizId)

        if (progress != null && storeQuizProgress(quizId, progress)) {

            callback.onSuccess(progress)

        } else {

            callback.onError(

                IllegalStateException("Failed to save quiz progress")
            )
        }
    }

    /**
     * Same as persistQuizProgress, for a story: clear the staged answers, store the progress, then
     * report.
     */
    private fun persistStoryQuizProgress(
        storyId: UUID,
        progress: QuizProgress?,
        callback: ResultHandler<QuizProgress?>
    ) {

        ensureStoryAnswers(storyId)

        if (progress != null && storeStoryQuizProgress(storyId, progress)) {

            callback.onSuccess(progress)

        } else {

            callback.onError(

                IllegalStateException("Failed to save story quiz progress")
            )
        }
    }

    /**
     * Sends the answers through a newly built async API. A service error is logged and forwarded
     * to the caller unchanged.
     */
    private fun submitQuizAnswerInternal(
        quizId: UUID,
        answers: List<QuestionAnswerDto>,
        callback: ResultHandler<QuizProgress?>
    ) {

        val quizzesService = QuizesService.createApi(
            ContentManager.supplyInstance().getApplication()
        ) as QuizesService.QuizesAsyncApi

        quizzesService.sendQuizAnswers(

            quizId,

            answers,

            object : ResultHandler<QuizProgress> {

                override fun onError(error: Throwable) {

                    Console.error(error)

                    callback.onError(error)
                }

                override fun onSuccess(value: QuizProgress) {

                    // Persisting is moved to an executor task, so its blocking clear step does not
                    // run on the thread that delivered the reply.
                    AsyncExecutor.execute {

                        persistQuizProgress(quizId, value, callback)
                    }
                }
            }
        )
    }

    /**
     * Same flow as submitQuizAnswerInternal, using the story endpoint and story storage.
     */
    private fun submitStoryAnswerInternal(
        storyId: UUID,
        answers: List<QuestionAnswerDto>,
        callback: ResultHandler<QuizProgress?>
    ) {

        val quizzesService = QuizesService.createApi(
            ContentManager.supplyInstance().getApplication()
        ) as QuizesService.QuizesAsyncApi

        quizzesService.sendStoryAnswers(

            storyId,

            answers,

            object : ResultHandler<QuizProgress> {

                override fun onError(error: Throwable) {

                    Console.error(error)

                    callback.onError(error)
                }

                override fun onSuccess(value: QuizProgress) {

                    AsyncExecutor.execute {

                        persistStoryQuizProgress(storyId, value, callback)
                    }
                }
            }
        )
    }

    /**
     * The result comes only from the quiz status found by quiz.id. A null id or a missing status
     * gives false.
     */
    fun isQuizContentCompleted(
        quiz: Quiz,
        storyQuizCompleted: Boolean
    ): Boolean {

        val status = quiz.id?.let { ContentManager.supplyInstance().getQuizStatusById(it) }

        return status?.isFinished() ?: false
    }

    /**
     * isPlaylistCompleteInternal runs on AsyncExecutor.
     */
    override fun checkPending(playlistId: UUID, callback: ResultHandler<Boolean>) {

        AsyncExecutor.execute { isPlaylistCompleteInternal(playlistId, callback) }
    }

    /**
     * Uses checkQuizzesCompleted without the status cache.
     */
    override fun checkAllCompleted(quizIds: List<UUID>, callback: ResultHandler<Boolean>) {

        AsyncExecutor.execute { checkQuizzesCompletedInternal(quizIds, callback) }
    }

    /**
     * Runs isCompleted on AsyncExecutor and reports through onSuccess.
     */
    override fun checkCompleted(playlistId: UUID, callback: ResultHandler<Boolean>) {

        AsyncExecutor.execute { checkPlaylistStoriesInternal(playlistId, callback) }
    }

    /**
     * Returns false at the first id whose status is missing or not done. An empty list, or one
     * where every story is done, gives true.
     */
    override fun anyUnlocked(storyIds: List<UUID>): Boolean {

        storyIds.forEach { storyId ->

            val storyStatus = ContentManager.supplyInstance().getStoryStatus(storyId)

            if (storyStatus == null || !storyStatus.isDone) {

                return false
            }
        }

        return true
    }

    /**
     * Fetches the quiz's questions on AsyncExecutor; the result goes to the callback.
     */
    fun getQuiz(quizId: UUID, callback: ResultHandler<List<Question>>) {

        AsyncExecutor.execute { requestQuiz(quizId, callback) }
    }

    /**
     * Blocks until the answers are sent and the progress is stored. Returns true when onSuccess
     * fired, whatever progress value it carried, and false after any error.
     */
    fun submitQuizAnswerBlocking(quizId: UUID, answers: List<QuestionAnswerDto>): Boolean {

        val result = AtomicBoolean(false)
        val latch = CountDownLatch(1)

        submitQuizAnswerAsync(

            quizId,

            answers,

            object : ResultHandler<QuizProgress?> {

                override fun onSuccess(value: QuizProgress?) {

                    result.set(true)

                    latch.countDown()
                }

                override fun onError(error: Throwable) {

                    Console.error(error)

                    latch.countDown()
                }
            }
        )

        latch.await()

        return result.get()
    }

    /**
     * Fetches the story's questions on AsyncExecutor; the result goes to the callback.
     */
    fun getStory(storyId: UUID, callback: ResultHandler<List<Question>>) {

        AsyncExecutor.execute { requestStory(storyId, callback) }
    }

    /**
     * Story counterpart of submitQuizAnswerBlocking, with the same latch and true/false rules.
     */
    fun submitStoryAnswerBlocking(storyId: UUID, answers: List<QuestionAnswerDto>): Boolean {

        val result = AtomicBoolean(false)
        val latch = CountDownLatch(1)

        submitStoryAnswerAsync(

            storyId,

            answers,

            object : ResultHandler<QuizProgress?> {

                override fun onSuccess(value: QuizProgress?) {

                    result.set(true)

                    latch.countDown()
                }

                override fun onError(error: Throwable) {

                    Console.error(error)

                    latch.countDown()
                }
            }
        )

        latch.await()

        return result.get()
    }

    /**
     * Sends the story answers on AsyncExecutor. On success the returned progress is stored and
     * story callbacks are notified; a failure goes to onError.
     */
    fun submitStoryAnswerAsync(

        storyId: UUID,

        answers: List<QuestionAnswerDto>,

        callback: ResultHandler<QuizProgress?>
    ) {

        AsyncExecutor.execute { submitStoryAnswerInternal(storyId, answers, callback) }
    }
}
