/*
 * Keeps a single persisted LearnData record of quiz answers, progress and question counts per
 * bucket, and routes quiz service calls through it so that their results land in that record.
 * Question counts pass through ResultCachingCallback into bucketData. Submitted answers pass
 * through SaveProgressCallback, which empties the stored answers, stores the returned progress and
 * then notifies the registered LearnCallback observers. The blocking getters read the cache first
 * and otherwise wait on a CountDownLatch for the async service call. load() runs LoadTask on
 * TaskExecutor.MAIN to set the loaded flag, and reset() clears that flag again.
 */
package com.valrenix.api.managers.learn

import android.annotation.SuppressLint
import app.async.ResultHandler
import com.valrenix.api.models.content.BucketData
import app.callbacks.CallbackRegistry
import app.callbacks.ObserverAction
import app.factories.Loadable
import app.factories.ResettableInstance
import app.loading.Lifecycle
import app.quiz.QuestionAnswerDto
import app.quiz.model.QuizProgress
import com.dalrovia.commons.execution.TaskExecutor
import com.dalrovia.commons.extensions.executeAsync
import com.dalrovia.commons.extensions.executeBlocking
import com.dalrovia.commons.extensions.executeSafely
import com.dalrovia.commons.extensions.isOnMainThread
import com.dalrovia.commons.extensions.randomInt
import com.dalrovia.commons.extensions.reportError
import com.dalrovia.commons.loading.LoadingFailureException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.user.UserBase
import com.valrenix.api.models.content.LearnData
import com.valrenix.api.models.content.QuizQuestions
import com.valrenix.api.services.learn.LearnService
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Instances come from the companion's create(). UserBase holds the LearnData under getCacheKey()
 * and is told it is persistent through isPersistent().
 */
@SuppressLint("StaticFieldLeak")
class LearnManager private constructor() : UserBase<LearnData>(),

    Lifecycle, Loadable, LearnService.LearnServiceCallbacks, LearnHandler {

    /**
     * Set once in init and returned unchanged by getCacheKey().
     */
    private val cacheKey: String
    private val persistent: Boolean

    /**
     * Only load() sets this, from the LoadTask result, and reset() clears it; isLoaded() and
     * isLoadedState() both read it.
     */
    private val loaded = AtomicBoolean()
    /**
     * Observers added through addLesson; notifyProgressObservers runs a ProgressNotifier against
     * this registry for each saved progress.
     */
    private val progressObservers = CallbackRegistry<LearnCallback>(
        "LearnQuizProgress"
    )

    init {

        cacheKey = "learn2"
        persistent = true
    }

    /**
     * addLesson, containsLesson and removeLesson pass straight to the registry's accept, matches
     * and receive.
     */
    override fun addLesson(subscriber: LearnCallback) {

        progressObservers.accept(subscriber)
    }

    override fun containsLesson(subscriber: LearnCallback) = progressObservers.matches(subscriber)

    override fun removeLesson(subscriber: LearnCallback) {

        progressObservers.receive(subscriber)
    }

    /**
     * Adds a single answer to the locally stored answers list.
     *
     * @return Current number of answers
     */
    fun addAnswer(answer: QuestionAnswerDto): Int {

        // Size of the inner answers of this one answer, used only in the log line.
        val answersCount = answer.answers?.size ?: 0

        Console.log("Learn quiz answers :: Add :: START :: Size=$answersCount")

        // Stays 0 unless the data exists and pushData returns normally, so a return of 0 means the
        // answer was not persisted.
        val currentCount = AtomicInteger()

        try {
            val d: LearnData? = getQuizzes()

            if (d == null) {
                Console.error(IllegalStateException("Quizzes data is null"))
            }

            d?.let { data ->

                val answers = data.quizAnswers

                Console.log("Learn quiz answers :: Add :: quizzesAnswers.size: ${answers?.size ?: 0}")

                // With no list stored yet, a new CopyOnWriteArrayList is attached to data before
                // adding, so the first answer returns a count of 1.
                val localAnswers = answers ?: CopyOnWriteArrayList<QuestionAnswerDto>().also {

                    data.quizAnswers = it
                }

                localAnswers.add(answer)

                Console.log("Learn quiz answers :: Add :: post answers.size :: ${localAnswers.size}")

                // If pushData throws IllegalStateException, the in-memory list already holds the
                // answer but the method returns 0.
                pushData(data)

                currentCount.set(localAnswers.size)
            }

        } catch (e: IllegalStateException) {
            Console.error(e)
        }

        Console.log("Learn quiz answers :: Add :: END: ${currentCount.get()}")

        return currentCount.get()
    }

    override fun createEmptyData(): LearnData {

        return LearnData()
    }

    override fun isPersistent(): Boolean {

        return persistent
    }

    override fun getLogTag(): String {

        return "LearnManager :: ${hashCode()} ::"
    }

    override fun getCacheKey(): String {

        return cacheKey
    }

    override fun isLoadedState(): Boolean {

        return loaded.get()
    }

    @Throws(LoadingFailureException::class)
    override fun load() {

        // The id only tags LoadTask's log lines.
        val id = randomInt()

        // A null Future leaves task?.get() as null, so loaded becomes false and the method throws
        // below.
        val task: Future<Boolean>? = TaskExecutor.MAIN.execute(LoadTask(id))

        try {
            // Waits at most 60 seconds, and only an explicit true marks the manager loaded.
            loaded.set(task?.get(60, TimeUnit.SECONDS) == true)

        } catch (e: RejectedExecutionException) {
            Console.error(e)

        } catch (e: InterruptedException) {
            Console.error(e)

        } catch (e: ExecutionException) {
            Console.error(e)

        } catch (e: TimeoutException) {

            // Cancelling with interrupt lets LoadTask see the interrupt flag and return false.
            task?.cancel(true)

            e.reportError()
        }

        if (!loaded.get()) {

            // A failed load leaves the manager unloaded before throwing, so isLoaded() reports
            // false and a later load() tries again.
            loaded.set(false)

            throw LoadingFailureException()
        }
    }

    override fun isLoaded(): Boolean {

        return loaded.get()
    }

    /**
     * A ClassCastException while reading replaces the stored data with a fresh LearnData and
     * returns it, even if overwriting fails. Any other exception returns null.
     */
    override fun getQuizzes(): LearnData? {

        Console.log("Obtain data :: Learn :: START")

        return try {

            val result = super.getQuizzes()

            Console.log("Obtain data :: Learn :: END :: Result = ${result?.hashCode() ?: 0}")

            result

        } catch (e: ClassCastException) {

            Console.error("Obtain data :: Learn :: ERROR :: ${e.message}")

            e.reportError()

            val result = createEmptyData()

            try {
                overwriteData(result)

            } catch (e: Exception) {

                e.reportError()

                Console.error("Obtain data :: Learn :: ERROR (2) :: ${e.message}")
            }

            Console.log("Obtain data :: Learn :: END :: Reset result = ${result.hashCode()}")

            result

        } catch (e: Exception) {

            e.reportError()

            Console.log("Obtain data :: Learn :: END :: Null data")

            null
        }
    }

    /**
     * The flag is cleared before super.reset(), so isLoaded() reads false whatever the parent
     * returns.
     */
    override fun reset(): Boolean {

        loaded.set(false)

        return super.reset()
    }

    /**
     * Only this method and submitAnswers2 pass start-up errors to the callback through
     * executeSafely. The executeAsync variants give no error path.
     */
    override fun fetchQuestionCounts(callback: ResultHandler<BucketData?>) {

        executeSafely({ err -> forwardError(callback, err) }) {

            fetchQuestionsPerBucketOnService(callback)
        }
    }

    override fun fetchProgress(callback: ResultHandler<QuizProgress?>) {

        executeAsync {

            fetchProgressOnService(callback)
        }
    }

    override fun fetchQuestions(callback: ResultHandler<List<QuizQuestions>>) {

        executeAsync {

            fetchItemsOnService(callback)
        }
    }

    /**
     * The service result is wrapped in SaveProgressCallback, so the caller hears back only after
     * the progress is stored.
     */
    override fun submitAnswers2(answers: List<QuestionAnswerDto>, callback: ResultHandler<QuizProgress?>) {

        executeSafely({ e -> forwardSubmitError(callback, e) }) {

            submitAnswersOnService(answers, callback)
        }
    }

    override fun cancelProgress2(callback: ResultHandler<Unit>) {

        executeAsync {

            refreshOnService(callback)
        }
    }

    /**
     * Reads the cache first and otherwise calls the service, waiting up to 60 seconds. Example:
     * useCache=true with a null bucketData and fallbackToApi=true makes the service call, whose
     * non-null result is cached by ResultCachingCallback and also returned here.
     */
    fun getQuestionsPerBucket(
        useCache: Boolean,
        fallbackToApi: Boolean,
    ): BucketData? {

        Console.log("Get number of questions per bucket :: START: useCache = $useCache, fallbackToApi = $fallbackToApi")

        // The blocking service path on the main thread is reported, not thrown, and execution
        // continues.
        if (!useCache && fallbackToApi && isOnMainThread()) {

            IllegalStateException("RUNNING ON MAIN THREAD :: getNumberOfQuestionsPerBucket()").reportError()
        }

        var result: BucketData? = null

        if (useCache) {

            val d = getQuizzes()

            if (d != null) {

                result = d.bucketData
            }
        }

        result?.let {

            Console.log("Get number of questions per bucket :: END From cache: $it")

            return it
        }

        if (fallbackToApi) {

            val latch = CountDownLatch(1)

            // The error handler counts the latch down so the wait below ends at once if the call
            // could not start.
            executeSafely(

                { e ->

                    latch.countDown()
                    e.reportError()
                },

                {

                    fetchQuestionCounts(object : ResultHandler<BucketData?> {

                        override fun onSuccess(data: BucketData?) {

                            if (data != null) {

                                result = data

                                Console.log("Get number of questions per bucket :: END Obtained: $data")
                            }

                            latch.countDown()
                        }

                        override fun onError(error: Throwable) {

                            Console.log("Get number of questions per bucket :: ERROR", error)

                            latch.countDown()
                        }
                    })
                }
            )

            try {

                // On timeout, result keeps whatever the callback wrote so far, usually null.
                if (!latch.await(60, TimeUnit.SECONDS)) {

                    Console.error("Get number of questions per bucket :: ERROR: Timeout")
                }

            } catch (e: Exception) {

                Console.error("Get number of questions per bucket :: ERROR: ${e.message}")

                e.reportError()
            }
        }

        if (result == null) {

            Console.warning("Get number of questions per bucket :: END No data")
        }

        return result
    }

    /**
     * Same cache-then-service order as getQuestionsPerBucket, but the wait has no timeout.
     * fetchProgress does not write the fetched progress into the cache.
     */
    fun getQuizProgress(
        useCache: Boolean,
        fallbackToApi: Boolean,
    ): QuizProgress? {

        var result: QuizProgress? = null

        if (useCache) {

            val d = getQuizzes()

            if (d != null) {

                result = d.quizProgress
            }
        }

        result?.let {

            return it
        }

        if (fallbackToApi) {

            val latch = CountDownLatch(1)

            fetchProgress(object : ResultHandler<QuizProgress?> {

                override fun onSuccess(data: QuizProgress?) {

                    if (data != null) {

                        result = data
                    }

                    latch.countDown()
                }

                override fun onError(error: Throwable) {

                    Console.error(error)

                    latch.countDown()
                }
            })

            latch.await()
        }

        return result
    }

    /**
     * Stores the progress in the local data and notifies the progress observers.
     *
     * @return Whether the progress was stored
     */
    private fun saveProgress(progress: QuizProgress): Boolean {

        // Returns true only when data exists and pushData returns; observers are notified after
        // the progress is persisted.
        try {
            getQuizzes()?.let { quizzesData ->

                quizzesData.quizProgress = progress

                pushData(quizzesData)

                notifyProgressObservers(progress)

                return true
            }

        } catch (e: IllegalStateException) {

            Console.error(e)
        }

        return false
    }

    /**
     * Each observer gets the progress wrapped in a LearnQuizProgressBundle under the operation
     * name "OnLearnQuizProgress".
     */
    private fun notifyProgressObservers(progress: QuizProgress) {

        Console.log("Notify on learn quiz progress: :: ${progressObservers.size()}")

        progressObservers.performOperation(

            ProgressNotifier(progress), "OnLearnQuizProgress"
        )
    }

    /**
     * Each service method builds a new LearnService from takeApplication() and calls it through
     * the LearnServiceCallbacks interface.
     */
    private fun refreshOnService(callback: ResultHandler<Unit>) {

        (LearnService.create(takeApplication()) as LearnService.LearnServiceCallbacks)
            .cancelProgress2(callback)
    }

    /**
     * Fetches the number of questions per bucket from the service and caches the result.
     */
    private fun fetchQuestionsPerBucketOnService(callback: ResultHandler<BucketData?>) {

        (LearnService.create(takeApplication()) as LearnService.LearnServiceCallbacks)
            .fetchQuestionCounts(ResultCachingCallback(this, callback))
    }

    private fun fetchProgressOnService(callback: ResultHandler<QuizProgress?>) {

        (LearnService.create(takeApplication()) as LearnService.LearnServiceCallbacks)
            .fetchProgress(callback)
    }

    private fun fetchItemsOnService(callback: ResultHandler<List<QuizQuestions>>) {

        (LearnService.create(takeApplication()) as LearnService.LearnServiceCallbacks)
            .fetchQuestions(callback)
    }

    /**
     * Runs loadQuizzes off the calling thread; loadQuizzesSync blocks on the result.
     */
    private fun loadQuizzesAsync(callback: ResultHandler<Boolean>) {

        executeAsync { loadQuizzes(callback) }
    }

    /**
     * Returns true only when loadQuizzes reports success. BooleanCallback's onError releases the
     * latch without setting done, so errors give false.
     */
    private fun loadQuizzesSync(): Boolean {

        val done = AtomicBoolean()
        val latch = CountDownLatch(1)
        val callback = BooleanCallback(done, latch)

        loadQuizzesAsync(callback)

        latch.await()

        return done.get()
    }

    /**
     * Clears the stored quiz answers and persists the data.
     *
     * @param result Receives true on success or the error
     */
    private fun loadQuizzes(result: ResultHandler<Boolean>) {

        // Replaces quizAnswers with an empty list and persists it. Null data is reported through
        // onError rather than thrown.
        try {

            val progress = getQuizzes() ?: run {

                result.onError(IllegalStateException("Quizzes data is null"))

                return
            }

            progress.quizAnswers = CopyOnWriteArrayList()

            pushData(progress)

            result.onSuccess(true)

        } catch (e: IllegalStateException) {

            result.onError(e)
        }
    }

    /**
     * Goes through the public submitAnswers2 so the answers are stored with the same
     * SaveProgressCallback handling.
     */
    private fun submitAnswersInternal(answers: List<QuestionAnswerDto>, callback: ResultHandler<QuizProgress?>) {

        submitAnswers2(answers, callback)
    }

    /**
     * Submits the answers to the service; the returned progress gets stored locally.
     *
     * @param callback Callback for the progress or the error
     */
    private fun submitAnswersOnService(
        answers: List<QuestionAnswerDto>,
        callback: ResultHandler<QuizProgress?>
    ) {
        (LearnService.create(takeApplication()) as LearnService.LearnServiceCallbacks)
            .submitAnswers2(
                answers,
                SaveProgressCallback(this, callback)
            )
    }

    private fun forwardSubmitError(callback: ResultHandler<QuizProgress?>, e: Throwable) {

        callback.onError(e)
    }

    /**
     * create() returns a new LearnManager on each call.
     */
    companion object : ResettableInstance<LearnManager>() {

        override fun create(vararg params: Any?): LearnManager {

            return LearnManager()
        }
    }

    /**
     * Submits the answers and blocks until the service responds.
     *
     * @param answers Answers to send
     * @return Whether progress was obtained
     */
    fun submitAnswersBlocking(answers: List<QuestionAnswerDto>): Boolean {

        // executeBlocking supplies the callback passed to submitAnswersInternal. A null result,
        // from an error or a null progress, makes this return false.
        val result: QuizProgress? = executeBlocking("${getIdentifier()}.submitAnswers") { callback ->

            submitAnswersInternal(answers, callback)
        }

        return result != null
    }

    /*
    Internal Callbacks Classes
     */

    private class LoadTask(private val id: Int) : Callable<Boolean> {

        /**
         * Does no loading work: it returns true unless the thread's interrupt flag is already set.
         */
        override fun call(): Boolean {

            val tag = "Callable :: Load :: $id ::"

            Console.log("$tag START")

            Console.log("$tag MANAGER READY")

            if (Thread.currentThread().isInterrupted) {

                Console.warning("$tag MANAGER INTERRUPTED")

                return false
            }

            try {

                Console.log("$tag END")

                return true

            } catch (e: IllegalStateException) {

                Console.error(e)

            } catch (e: InterruptedException) {

                Console.error(e)
            }

            return false
        }
    }

    private class ProgressNotifier(private val progress: QuizProgress) : ObserverAction<LearnCallback> {

        override fun perform(callback: LearnCallback) {

            callback.onSuccess(

                LearnQuizProgressBundle(

                    progress
                )
            )
        }
    }

    /**
     * Lets loadQuizzesSync block on the async loadQuizzes: each outcome counts the latch down
     * once, and only onSuccess writes the result.
     */
    private class BooleanCallback(

        private val result: AtomicBoolean,
        private val latch: CountDownLatch

    ) : ResultHandler<Boolean> {

        override fun onSuccess(data: Boolean) {

            complete(data)
        }

        override fun onError(error: Throwable) {

            Console.error(error)

            latch.countDown()
        }

        private fun complete(value: Boolean) {

            result.set(value)

            latch.countDown()
        }
    }

    private class SaveProgressCallback(

        private val manager: LearnManager,
        private val callback: ResultHandler<QuizProgress?>

    ) : ResultHandler<QuizProgress?> {

        /**
         * Moves to another thread because persistAndCallback blocks in loadQuizzesSync until the
         * answers are cleared.
         */
        override fun onSuccess(progress: QuizProgress?) {

            executeAsync { persistAndCallback(progress) }
        }

        override fun onError(error: Throwable) {

            Console.error(error)

            callback.onError(error)
        }

        private fun persistAndCallback(progress: QuizProgress?) {

            // Stored answers are cleared before the new progress is saved
            manager.loadQuizzesSync()

            // A null progress or a failed save turns a successful service call into onError for
            // the caller.
            val saved = progress != null && manager.saveProgress(progress)

            if (saved) {

                callback.onSuccess(progress)

            } else {

                callback.onError(IllegalStateException("Failed to save learn quiz progress"))
            }
        }
    }

    /**
     * Caches only non-null bucket data, and forwards the data to the caller even when no LearnData
     * is available.
     */
    private class ResultCachingCallback(
        private val manager: LearnManager,
        private val callback: ResultHandler<BucketData?>,
    ) : ResultHandler<BucketData?> {

        override fun onSuccess(data: BucketData?) {

            manager.getQuizzes()?.let {

                if (data != null) {

                    it.bucketData = data

                    manager.pushData(it)
                }
            }

            callback.onSuccess(data)
        }

        override fun onError(error: Throwable) {

            callback.onError(error)
        }
    }

    private fun forwardError(callback: ResultHandler<BucketData?>, e: Throwable) {

        callback.onError(e)
    }
}
