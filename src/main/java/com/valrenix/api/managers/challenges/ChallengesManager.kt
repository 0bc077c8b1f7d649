/*
 * Keeps a persisted ChallengesData cache and routes challenge requests through ChallengesService
 * clients built per call. Reads go through getData and writes through saveData from UserBase. The
 * cache holds today's and tomorrow's challenge lists, challenge details, pending answers per
 * challenge and quiz progress per challenge. Answers pile up locally through addAnswer until
 * submitAnswers sends them. On success the stored answers are emptied, the progress is saved and
 * registered ChallengeCallback subscribers are notified, in that order. The methods ending in 2
 * with a boolean result, and the methods ending in 3, block the caller on a CountDownLatch until
 * the asynchronous callback runs.
 */
package com.valrenix.api.managers.challenges

import android.annotation.SuppressLint
import app.async.ResultHandler
import app.callbacks.CallbackRegistry
import app.callbacks.ObserverAction
import app.challenge.Challenge
import app.challenge.ChallengeDetails
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.execCatching
import com.dalrovia.commons.extensions.randomInteger
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.loading.LoadingFailureException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.user.UserBase
import com.valrenix.api.models.content.ChallengesData
import com.valrenix.api.models.content.Question
import com.valrenix.api.services.challenges.ChallengesService
import app.factories.Loadable
import app.factories.ResettableInstance
import app.loading.Lifecycle
import app.quiz.model.QuizProgress
import app.quiz.QuestionAnswerDto
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The constructor is private, so the companion's create is the only place an instance is built.
 */
@SuppressLint("StaticFieldLeak")
class ChallengesManager private constructor() : UserBase<ChallengesData>(),
        ChallengesService.Actions, Lifecycle, Loadable, ChallengeHandler {

    /**
     * isCacheEnabled returns this constant, so caching is on for every instance.
     */
    private val persistent = true

    /**
     * Written by load and cleared by reset; isLoaded and checkLoaded only read it.
     */
    private val loaded = AtomicBoolean()

    /**
     * Subscribers added through addChallenge are handed a ChallengesQuizProgressBundle by
     * notifyProgress each time saveProgress stores progress.
     */
    private val progressNotifier = CallbackRegistry<ChallengeCallback>("ChallengeQuizProgress")

    /**
     * fetchChallengeAsync passes the callback straight to the service, so fetched details are not
     * written into challengeDetailsMap, the only map getChallenge3 reads.
     */
    override fun getChallenge2(challengeId: UUID, callback: ResultHandler<ChallengeDetails>) {

        exec {

            fetchChallengeAsync(this@ChallengesManager, challengeId, callback)
        }
    }

    /**
     * The questions go from the service to the callback unchanged; nothing here is cached.
     */
    override fun getAnswers2(challengeId: UUID, callback: ResultHandler<List<Question>>) {

        exec {

            fetchChallengeContentAsync(challengeId, callback)
        }
    }

    override fun submitAnswers(
        challengeId: UUID,
        answers: List<QuestionAnswerDto>,
        callback: ResultHandler<QuizProgress>
    ) {

        Console.log("Challenge Quiz :: Manager :: Submit answers :: ASYNC :: START")

        // A throw while starting the submission reaches callback.onError here. Service results
        // arrive through the wrapper built in submitAnswersExecute.
        execCatching({ e1 ->

            callback.onError(e1)

        }, {
            submitAnswersExecute("Challenge Quiz :: Manager :: Submit answers :: ASYNC ::",
                challengeId, answers, this@ChallengesManager, callback)
        })
    }

    /**
     * Blocking form of submitAnswers that returns true only if onSuccess ran before the wait
     * ended.
     */
    fun submitAnswers2(challengeId: UUID, answers: List<QuestionAnswerDto>): Boolean {

        Console.log("Challenge Quiz :: Manager :: Submit answers :: START")

        // Both objects are shared with the callback, which may run on another thread; either
        // branch counts the latch down once.
        val result = AtomicBoolean()
        val latch = CountDownLatch(1)

        Console.log("Challenge Quiz :: Manager :: Submit answers :: Calling ASYNC")

        submitAnswers(challengeId, answers, object : ResultHandler<QuizProgress> {

            override fun onError(error: Throwable) {

                result.set(false)

                recordException(error)

                Console.error("Challenge Quiz :: Manager :: Submit answers :: END :: onFailure = '${error.message}'")

                latch.countDown()
            }

            override fun onSuccess(response: QuizProgress?) {

                result.set(true)

                Console.log("Challenge Quiz :: Manager :: Submit answers :: onCompleted")

                latch.countDown()
            }
        })

        try {

            Console.log("Challenge Quiz :: Manager :: Submit answers :: Waiting :: START")

            // Waits at most 60 seconds. On timeout the result is forced to false, even though the
            // request may still finish later and clear answers or save progress.
            if (!latch.await(60L, TimeUnit.SECONDS)) {

                val timeout = TimeoutException("Async call timed out")

                Console.error("Challenge Quiz :: Manager :: Submit answers :: END :: Error = '${timeout.message}'")

                recordException(timeout)

                result.set(false)
            }

        } catch (e: Throwable) {

            // An interrupted or failing wait is logged and recorded, and the call reports false.
            Console.error("Challenge Quiz :: Manager :: Submit answers :: END :: Error = '${e.message}'")

            recordException(e)

            result.set(false)
        }

        if (result.get()) {

            Console.log("Challenge Quiz :: Manager :: Submit answers :: END")

        } else {

            Console.error("Challenge Quiz :: Manager :: Submit answers :: FAILED")
        }

        return result.get()
    }

    /**
     * Appends one answer to the challenge's pending list, saves, and returns the list size. For
     * example, the first call for a new challengeId creates the list and returns 1, and a third
     * call returns 3. It returns 0 when the data is null or anything throws.
     */
    fun addAnswer(challengeId: UUID, answer: QuestionAnswerDto): Int {

        val answersSize = answer.answers?.size ?: 0

        Console.log("Challenge quiz :: Answers :: Add :: START :: $challengeId: Size=$answersSize")

        val result = AtomicInteger()

        try {

            val quizzesData = getData()

            // A null data object is only logged, not thrown, so the let block below is skipped and
            // 0 is returned.
            if (quizzesData == null) {

                Console.error(IllegalStateException("Quizzes data is null"))
            }

            quizzesData?.let { questionsData ->

                val quizzesAnswers = questionsData.quizAnswersMap
                val quizzesAnswersSize = quizzesAnswers?.size ?: 0

                Console.log("Challenge quiz :: Answers :: Add :: quizzesAnswers.size: $quizzesAnswersSize")

                // A missing map is replaced by a new ConcurrentHashMap and attached to the data,
                // so the save below includes it.
                val quizzesAnswersUpdated = quizzesAnswers ?: ConcurrentHashMap()

                if (quizzesAnswers == null) {

                    questionsData.quizAnswersMap = quizzesAnswersUpdated
                }

                var answers = quizzesAnswersUpdated[challengeId]
                val preAnswersSize = answers?.size ?: 0

                Console.log("Challenge quiz :: Answers :: Add :: pre answers.size :: $challengeId :: $preAnswersSize")

                // The first answer for a challenge creates its CopyOnWriteArrayList, which is
                // stored in the map before the append.
                if (answers == null) {

                    answers = CopyOnWriteArrayList()
                    quizzesAnswersUpdated[challengeId] = answers
                }

                val preDtoSize = answer.answers?.size ?: 0

                Console.log("Challenge quiz :: Answers :: Add :: pre answerDTO.answers.size :: $challengeId :: $preDtoSize")

                answers.add(answer)

                val postAnswersSize = answers.size

                Console.log("Challenge quiz :: Answers :: Add :: post answers.size :: $challengeId :: $postAnswersSize")

                // Persists the whole ChallengesData, not just this challenge's entry.
                saveData(questionsData)

                result.set(answers.size)
            }

        } catch (e: Throwable) {

            // Every Throwable is logged and swallowed; result keeps its initial 0.
            Console.error("Challenge quiz :: Answers :: Add :: ERROR :: Error = '${e.message}'")
        }

        Console.log("Challenge quiz :: Answers :: Add :: END :: Count = ${result.get()}")

        return result.get()
    }

    override fun isCacheEnabled() = persistent

    override fun getStorageKey(): String = Companion.storageKey

    /**
     * hashCode is included so log lines from different instances can be told apart.
     */
    override fun getLogPrefix() = "ChallengesManager :: ${hashCode()} ::"

    /**
     * Runs a readiness Callable on Executor.MAIN and waits up to 60 seconds for it. A true result
     * marks the manager as loaded; any other outcome throws LoadingFailureException.
     */
    @Throws(LoadingFailureException::class)
    override fun load() {

        val taskId = randomInteger()

        val loadTask = Callable {

            val logPrefix = "Callable :: Load :: $taskId ::"

            Console.log("$logPrefix START")
            Console.log("$logPrefix MANAGER READY")

            // An interrupted worker thread makes the task report false, which makes load throw.
            if (Thread.currentThread().isInterrupted) {

                Console.warning("$logPrefix MANAGER INTERRUPTED")

                return@Callable false
            }

            try {

                Console.log("$logPrefix END")

                return@Callable true

            } catch (e: IllegalStateException) {

                Console.error(e)

            } catch (e: InterruptedException) {

                Console.error(e)
            }

            return@Callable false
        }

        // execute may return null; then task?.get gives null, the == true check fails and loaded
        // stays false.
        val task = Executor.MAIN.execute(loadTask)

        try {

            loaded.set(task?.get(60L, TimeUnit.SECONDS) == true)

        } catch (e: RejectedExecutionException) {

            Console.error(e)

        } catch (e: InterruptedException) {

            Console.error(e)

        } catch (e: ExecutionException) {

            Console.error(e)

        } catch (e: TimeoutException) {

            // On timeout the task is cancelled with interruption before the exception is recorded.
            task?.cancel(true)

            recordException(e)
        }

        // Rejected, interrupted, failed and timed-out cases fall through to here with loaded false
        // and end in the throw.
        if (!loaded.get()) {

            loaded.set(false)

            throw LoadingFailureException()
        }
    }

    override fun isLoaded() = checkLoaded()

    fun checkLoaded() = loaded.get()

    /**
     * The flag is cleared before the base reset runs, so isLoaded reports false from then on.
     */
    override fun reset(): Boolean {

        loaded.set(false)

        return super.reset()
    }

    /**
     * The three subscriber methods forward to the registry's matches, receive and accept
     * respectively.
     */
    override fun containsChallenge(subscriber: ChallengeCallback) = progressNotifier.matches(subscriber)

    override fun addChallenge(subscriber: ChallengeCallback) {

        progressNotifier.receive(subscriber)
    }

    override fun removeChallenge(subscriber: ChallengeCallback) {

        progressNotifier.accept(subscriber)
    }

    /**
     * The service result passes through wrapAnswersCallbackHelper with todayDate true, which
     * copies it into todayChallenges before calling back.
     */
    override fun getChallengesToday2(callback: ResultHandler<List<Challenge>>) {

        exec {

            fetchQuizProgressAsync(this@ChallengesManager, callback)
        }
    }

    /**
     * Same path as the method above, but the wrapper gets todayDate false and fills
     * tomorrowChallenges.
     */
    override fun getChallengesTomorrow2(callback: ResultHandler<List<Challenge>>) {

        exec {

            fetchQuizAnswersAsync(this@ChallengesManager, callback)
        }
    }

    private fun removeAnswers(challengeId: UUID, callback: ResultHandler<Boolean>) {

        Console.log("Challenge Quiz :: Manager :: Remove answers :: ASYNC START")

        // A throw while starting the removal goes to the callback through propagateError.
        execCatching({ e1 -> propagateError(callback, e1) }, {

            removeAnswersExecute("Challenge Quiz :: Manager :: Remove answers :: ASYNC", this, callback, challengeId)
        })
    }

    /**
     * Blocking form of removeAnswers, used by the submit flow. onError leaves result at its
     * default false, and the wait is capped at 5 seconds.
     */
    private fun removeAnswers2(challengeId: UUID): Boolean {

        Console.log("Challenge Quiz :: Manager :: Remove answers :: START")

        val result = AtomicBoolean()
        val latch = CountDownLatch(1)

        Console.log("Challenge Quiz :: Manager :: Remove answers :: Calling async")

        removeAnswers(challengeId, object : ResultHandler<Boolean> {

            override fun onError(error: Throwable) {

                Console.error("Challenge Quiz :: Manager :: Remove answers :: onFailure :: Error='$error'")

                latch.countDown()
            }

            override fun onSuccess(response: Boolean?) {

                val removeResult = response ?: false

                if (removeResult) {

                    Console.log("Challenge Quiz :: Manager :: Remove answers :: onCompleted")

                } else {

                    Console.error("Challenge Quiz :: Manager :: Remove answers :: onCompleted :: Failed")
                }

                result.set(removeResult)

                latch.countDown()
            }
        })

        Console.log("Challenge Quiz :: Manager :: Remove answers :: Waiting :: START")

        try {

            // A timeout is only logged; result then holds whatever the callback set, false if it
            // never ran.
            if (latch.await(5L, TimeUnit.SECONDS)) {

                Console.log("Challenge Quiz :: Manager :: Remove answers :: Waiting :: END")

            } else {

                Console.log("Challenge Quiz :: Manager :: Remove answers :: Waiting :: Timed out")
            }

        } catch (e: Throwable) {

            Console.log("Challenge Quiz :: Manager :: Remove answers :: Waiting :: FAILED :: Error='${e.message}'")
        }

        if (result.get()) {

            Console.log("Challenge Quiz :: Manager :: Remove answers :: END")

        } else {

            Console.error("Challenge Quiz :: Manager :: Remove answers :: END :: Failure")
        }

        return result.get()
    }

    /**
     * Returns cached challenges for today or tomorrow, falling back to the server only when asked.
     * For example, useCache=false with syncWithServer=true always fetches; both false gives an
     * empty list.
     */
    fun getAnswers3(
        forToday: Boolean,
        useCache: Boolean = true,
        syncWithServer: Boolean = false
    ): CopyOnWriteArrayList<Challenge> {

        val result = CopyOnWriteArrayList<Challenge>()

        if (useCache) {

            try {

                val data = getData()

                if (data != null) {

                    if (forToday) {

                        // A null cached list counts as empty.
                        result.addAll(data.todayChallenges ?: emptyList())

                    } else {

                        result.addAll(data.tomorrowChallenges ?: emptyList())
                    }
                }

            } catch (e: IllegalStateException) {

                Console.error(e)
            }
        }

        // The server is consulted only when the cache produced nothing, so a non-empty cached list
        // is returned as is.
        if (result.isEmpty() && syncWithServer) {

            val latch = CountDownLatch(1)

            val callback = object : ResultHandler<List<Challenge>> {

                override fun onError(error: Throwable) {

                    Console.error(error)

                    latch.countDown()
                }

                override fun onSuccess(answersList: List<Challenge>?) {

                    if (answersList != null) {

                        result.addAll(answersList)
                    }

                    latch.countDown()
                }
            }

            if (forToday) {

                getChallengesToday2(callback)

            } else {

                getChallengesTomorrow2(callback)
            }

            // No timeout is set here: the caller blocks until the callback counts the latch down.
            latch.await()
        }

        return result
    }

    /**
     * A cache hit returns at once. Otherwise the method fetches only when syncWithServer is true,
     * else it returns null.
     */
    fun getChallenge3(
        challengeId: UUID,
        useCache: Boolean = true,
        syncWithServer: Boolean = false
    ): ChallengeDetails? {

        var result: ChallengeDetails? = null

        if (useCache) {

            try {

                val data = getData()

                if (data != null) {

                    // A null challengeDetailsMap yields null, the same as a miss.
                    result = data.challengeDetailsMap?.get(challengeId)
                }

            } catch (e: IllegalStateException) {

                Console.error(e)
            }
        }

        if (result != null) {

            return result
        }

        if (syncWithServer) {

            val latch = CountDownLatch(1)

            getChallenge2(challengeId, object : ResultHandler<ChallengeDetails> {

                override fun onError(error: Throwable) {

                    Console.error(error)

                    latch.countDown()
                }

                override fun onSuccess(response: ChallengeDetails?) {

                    if (response != null) {

                        // result is written on the callback's thread and read after await; the
                        // latch makes that write visible to the waiting thread.
                        result = response
                    }

                    latch.countDown()
                }
            })

            latch.await()
        }

        return result
    }

    override fun createEmptyData() = ChallengesData()

    /**
     * Each subscriber gets its own new bundle carrying the challenge id and progress.
     */
    private fun notifyProgress(challengeId: UUID, quizProgress: QuizProgress) {

        val notifyCount = progressNotifier.size()

        Console.log("Notify on challenge quiz progress: $challengeId :: $notifyCount")

        progressNotifier.performOperation(object : ObserverAction<ChallengeCallback> {

            override fun perform(callback: ChallengeCallback) {

                callback.onSuccess(ChallengesQuizProgressBundle(challengeId, quizProgress))
            }

        }, "OnChallengeQuizProgress")
    }

    /**
     * Stores the progress under challengeId, saves, then notifies subscribers. It returns true
     * only when getData returned data; a null data object or an IllegalStateException gives false.
     */
    private fun saveProgress(challengeId: UUID, quizProgress: QuizProgress): Boolean {

        try {

            getData()?.let { questionsData ->

                val quizzesProgressUpdated = questionsData.quizProgressesMap ?: ConcurrentHashMap()

                quizzesProgressUpdated[challengeId] = quizProgress

                questionsData.quizProgressesMap = quizzesProgressUpdated

                saveData(questionsData)

                notifyProgress(challengeId, quizProgress)

                return true
            }

        } catch (e: IllegalStateException) {

            Console.error(e)
        }

        return false
    }

    companion object : ResettableInstance<ChallengesManager>() {

        /**
         * Key that getStorageKey hands to UserBase for the persisted data.
         */
        private const val storageKey = "challenges2"

        override fun create(vararg params: Any?) = ChallengesManager()

        private fun propagateSubmitError(callback: ResultHandler<QuizProgress>, e1: Throwable) {

            callback.onError(e1)
        }

        // Caches the fetched challenges before passing them on to the wrapped callback
        private fun wrapAnswersCallbackHelper(
            manager: ChallengesManager,
            answersCallback: ResultHandler<List<Challenge>>,
            todayDate: Boolean
        ) =
            object : ResultHandler<List<Challenge>> {

                // A null response skips caching and is forwarded unchanged.
                override fun onSuccess(response: List<Challenge>?) {

                    response?.let {

                        try {

                            manager.getData()?.let {

                                if (todayDate) {

                                    // If the stored list is null, ?. skips the copy, but the data
                                    // is still saved.
                                    it.todayChallenges?.clear()
                                    it.todayChallenges?.addAll(response)

                                } else {

                                    it.tomorrowChallenges?.clear()
                                    it.tomorrowChallenges?.addAll(response)
                                }

                                manager.saveData(it)
                            }

                        } catch (e: IllegalStateException) {

                            // When caching fails, the wrapped callback gets the error and the
                            // return stops onSuccess from also being delivered.
                            onError(e)

                            return
                        }
                    }

                    answersCallback.onSuccess(response)
                }

                override fun onError(error: Throwable) {

                    answersCallback.onError(error)
                }

            }

        /**
         * Empties the pending answers for one challenge and reports the outcome through callback.
         * Null data gives onError; a missing answers map gives onSuccess(false).
         */
        private fun removeAnswersExecute(
            logPrefix: String,
            challengesManager: ChallengesManager,
            callback: ResultHandler<Boolean>,
            challengeId: UUID
        ) {

            Console.log("$logPrefix Executing")

            try {

                val data = challengesManager.getData()

                if (data == null) {

                    callback.onError(IllegalStateException("Quizzes data is null"))
                    return
                }

                val quizzesAnswers = data.quizAnswersMap

                quizzesAnswers?.let { answers ->

                    Console.log("$logPrefix Removing")

                    // Puts a new empty list in place instead of clearing the old one, so earlier
                    // holders of the old list keep their contents.
                    answers[challengeId] = CopyOnWriteArrayList()

                    data.quizAnswersMap = answers

                    // Success means the entry now reads as empty; only then is the data saved.
                    val result = data.quizAnswersMap?.get(challengeId)?.isEmpty() ?: false

                    if (result) {

                        Console.debug("${challengesManager.getLogPrefix()} Answers have been removed for challenge Id: '$challengeId'")

                        challengesManager.saveData(data)

                        Console.log("$logPrefix END")

                    } else {

                        Console.error("${challengesManager.getLogPrefix()} END :: Answers were not removed for challenge Id: '$challengeId'")
                    }

                    callback.onSuccess(result)
                }

                // This reaches removeAnswers2 as false, and the submit flow turns that into an
                // error.
                if (quizzesAnswers == null) {

                    Console.error("$logPrefix END :: Null quizzes answers")

                    callback.onSuccess(false)
                }

            } catch (e: IllegalStateException) {

                Console.error("$logPrefix END :: Error='${e.message}'")

                callback.onError(e)
            }
        }

        /**
         * Sends the answers through a new service client. The service callback runs the follow-up
         * steps in order: it clears the local answers, then saves and broadcasts progress. Only
         * after both succeed does it forward the response.
         */
        private fun submitAnswersExecute(
            logPrefix: String,
            challengeId: UUID,
            answers: List<QuestionAnswerDto>,
            challengesManager: ChallengesManager,
            callback: ResultHandler<QuizProgress>
        ) {

            Console.log("$logPrefix Executing")

            // The application comes from ContentManager here, not from challengesManager as in the
            // fetch helpers.
            val application = ContentManager.obtain().getApplication()
            val service = ChallengesService.createClient(application) as ChallengesService.Actions
            val serviceCallback = object : ResultHandler<QuizProgress> {

                override fun onSuccess(response: QuizProgress?) {

                    Console.log("$logPrefix onCompleted :: Removing answers")

                    // This blocks inside the service callback for up to 5 seconds while
                    // removeAnswers2 waits on its own asynchronous removal.
                    val removeResult = removeChallengeAnswers(challengesManager, challengeId)

                    if (removeResult) {

                        Console.log("$logPrefix onCompleted :: Removed answers")

                        // A null response makes the let yield null, and null == true is false. So
                        // a successful call with no body still reports "Failed to save challenge
                        // quiz progress".
                        if (response?.let {

                                saveQuizProgress(challengesManager, challengeId, response)

                            } == true) {

                            Console.log("$logPrefix END")

                            callback.onSuccess(response)

                        } else {

                            propagateSubmitError(callback, IllegalStateException("Failed to save challenge quiz progress"))
                        }

                    } else {

                        // By this point the server has the answers, but they are still stored
                        // locally.
                        propagateSubmitError(callback, IllegalStateException("Failed remove challenge quiz data after sending"))
                    }
                }

                override fun onError(error: Throwable) {

                    Console.error("$logPrefix onFailure :: Error = '$error'")

                    propagateSubmitError(callback, error)
                }
            }

            Console.log("$logPrefix Calling API")

            service.submitAnswers(challengeId, answers, serviceCallback)
        }

        /**
         * Requests tomorrow's challenges and caches them into tomorrowChallenges through the
         * wrapper.
         */
        private fun fetchQuizAnswersAsync(
            challengesManager: ChallengesManager,
            callback: ResultHandler<List<Challenge>>
        ) {

            val application = challengesManager.getApplication()
            val service = ChallengesService.createClient(application) as ChallengesService.Actions

            service.getChallengesTomorrow2(wrapAnswersCallbackHelper(challengesManager, callback, false))
        }

        /**
         * Requests today's challenges and caches them into todayChallenges through the wrapper.
         */
        private fun fetchQuizProgressAsync(
            challengesManager: ChallengesManager,
            callback: ResultHandler<List<Challenge>>
        ) {

            val application = challengesManager.getApplication()
            val service = ChallengesService.createClient(application) as ChallengesService.Actions

            service.getChallengesToday2(wrapAnswersCallbackHelper(challengesManager, callback, true))
        }

        private fun propagateError(callback: ResultHandler<Boolean>, e1: Throwable) {

            callback.onError(e1)
        }

        /**
         * Blocks the calling thread; see removeAnswers2 for the 5-second cap.
         */
        private fun removeChallengeAnswers(
            challengesManager: ChallengesManager,
            challengeId: UUID
        ) = challengesManager.removeAnswers2(challengeId)

        /**
         * Returns saveProgress's result, which also triggers subscriber notification on success.
         */
        private fun saveQuizProgress(
            challengesManager: ChallengesManager,
            challengeId: UUID,
            response: QuizProgress
        ) = challengesManager.saveProgress(challengeId, response)

        /**
         * Uses the ContentManager application, and nothing from the result is cached.
         */
        private fun fetchChallengeContentAsync(
            challengeId: UUID,
            callback: ResultHandler<List<Question>>
        ) {

            val application = ContentManager.obtain().getApplication()
            val service = ChallengesService.createClient(application) as ChallengesService.Actions

            service.getAnswers2(challengeId, callback)
        }

        /**
         * Builds the client from challengesManager's application and passes the callback through
         * unwrapped.
         */
        private fun fetchChallengeAsync(
            challengesManager: ChallengesManager,
            challengeId: UUID,
            callback: ResultHandler<ChallengeDetails>
        ) {

            val application = challengesManager.getApplication()
            val service = ChallengesService.createClient(application) as ChallengesService.Actions

            service.getChallenge2(challengeId, callback)
        }
    }
}
