/*
 * Runs the common quiz flow for its subclasses. readIntentData takes the quiz id and completed
 * flag from the intent, setupQuestions fills questionQueue and bonusQueue, and showNextQuestion
 * polls the queue and commits a fragment chosen by question type. Fragments answer through
 * onAnswerSubmitted, which charges a non-premium user one heart for a wrong first-run answer,
 * re-queues the question and stores the answer while answerWritten is held false. An empty queue
 * leads to submit, which waits for that flag, sends under the submitting guard and opens the score
 * popup. Meanwhile popupVisible keeps finishActivity from closing the screen, and heartsOverride
 * holds the local hearts count.
 */
package com.valrenix.screens.main

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.quiz.QuestionAnswerDto
import app.quiz.AnswerDto as QuizAnswerDto
import app.R
import app.async.Callback
import com.android.billingclient.api.Purchase
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.execAsync
import com.dalrovia.commons.extensions.execDelayed
import com.dalrovia.commons.extensions.execWithTimeout
import com.dalrovia.commons.extensions.isEmpty
import com.dalrovia.commons.extensions.isNotEmpty
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.runOnMain
import com.dalrovia.commons.extensions.runOnUiSafe
import com.dalrovia.commons.extensions.toast
import com.dalrovia.commons.extensions.yieldWhile
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.challenges.ChallengeCallback
import com.valrenix.api.managers.challenges.ChallengesManager
import com.valrenix.api.managers.challenges.ChallengesQuizProgressBundle
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.learn.LearnManager
import com.valrenix.api.managers.progress.ProgressRefreshManager
import com.valrenix.api.managers.quizes.QuizResultCallback
import com.valrenix.api.managers.quizes.QuizzesManager
import com.valrenix.api.managers.quizes.StoryQuizProgressBundle
import com.valrenix.api.managers.subscriptions.Subscriptions
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.models.content.Quiz
import com.valrenix.api.models.content.QuizQuestions
import com.valrenix.core.transmission.YunoTransmissionManager
import com.valrenix.design.R as DesignR
import com.valrenix.navigation.AppNavigator
import com.valrenix.player.PlayerService
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.popup.fragments.PopupNoHearts
import com.valrenix.screens.main.quiz.fragments.FillInBlankFragment
import com.valrenix.screens.main.quiz.fragments.FragmentQuizSelectObject
import com.valrenix.screens.main.quiz.fragments.QuizAudioFragment
import com.valrenix.screens.main.quiz.fragments.QuizFragmentView
import com.valrenix.screens.main.quiz.fragments.QuizGeneralFragment
import com.valrenix.screens.main.quiz.fragments.QuizImageFragment
import com.valrenix.screens.main.quiz.fragments.QuizNextFragment
import com.valrenix.screens.main.quiz.fragments.QuizOrderItemsFragment
import com.valrenix.screens.main.quiz.fragments.QuizPairsFragment
import com.valrenix.screens.main.quiz.fragments.QuizYesNoFragment
import connectivity.R as ConnectivityR
import app.events.LoadCallback
import messages.R as MessagesR
import app.quiz.QuestionResult
import app.quiz2.QuizType
import app.account.User
import java.util.LinkedList
import java.util.Queue
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import app.async.ResultHandler
import com.dalrovia.commons.extensions.onUiThread as c0
import com.dalrovia.commons.extensions.recordException as q0

/**
 * Reloads the user from the backend and reports whether it now holds an active subscription.
 */
internal fun UserManager.checkSubscription(from: String, callback: Callback<Boolean>) =
    getMe2(from, object : Callback<User?> {

        // Reports true only for a non-null user whose isPremium holds; errors pass through to the
        // callback unchanged.
        override fun onSuccess(result: User?) = callback.onSuccess(result?.isPremium() == true)

        override fun onError(error: Throwable) = callback.onError(error)
    }, false)

/**
 * T is the type of the payload kept in extraData. Fragments report back through the
 * QuizFragmentView methods, and the LoadCallback entry loadAsync leads into submit.
 */
abstract class GenericQuizActivity<T> : HomeBaseActivity(), QuizFragmentView, LoadCallback {

    companion object {

        /**
         * Broadcast through the application context after a successful end-of-quiz submission, or
         * on close when submit reports success.
         */
        const val QUIZ_DATA_SENT = "Quiz.Data.Sent"
        const val TITLE_EXTRA = "TITLE_KEY"
        const val IMAGE_EXTRA = "IMAGE_KEY"
        const val SLOGAN_EXTRA = "SLOGAN_KEY"
        /**
         * These extra keys are read by readIntentData; a missing completed flag counts as false,
         * and a missing id becomes the empty string, which finishes the screen.
         */
        const val QUIZ_UUID_EXTRA = "QUIZ_UUID_KEY"
        const val QUIZ_COMPLETED_EXTRA = "QUIZ_COMPLETED_KEY"

        /**
         * The refreshed count becomes the local hearts value; the callback hears whether any heart
         * is left. A failed refresh arrives here as 0.
         */
        private fun handleHeartsRefresh(
            callback: (Boolean) -> Unit,
            logTag: String,
            activity: GenericQuizActivity<*>,
            firstFlag: Boolean,
            secondFlag: Boolean,
            count: Long
        ) {

            Console.log("$logTag Hearts refreshed = $count :: Flags = $firstFlag, $secondFlag")

            activity.heartsOverride = count

            callback(count > 0)
        }
    }

    /**
     * UI references and state
     */
    private var heartsText: TextView? = null
    // Shown while busy is set; setBusy and onResume keep its visibility in step with that flag.
    private var loadingView: View? = null
    private var refillPopup: PopupNoHearts? = null
    private var successPopup: DialogFragment? = null
    private var closeButton: LinearLayout? = null
    // The question on screen, set by showNextQuestion; handleWrongAnswer and reAddCurrentQuestion
    // put this same object back into questionQueue.
    private var currentQuestion: QuizQuestions? = null
    private var previousQuestion: QuizQuestions? = null

    /**
     * Progress and hearts
     */
    private var progressIndicator: LinearProgressIndicator? = null
    // Local hearts count. Once set, updateProgress shows it instead of fetching the count, and a
    // wrong answer subtracts from it. It survives recreation through the saved instance state and
    // becomes null when the user has unlimited hearts.
    private var heartsOverride: Long? = null

    /**
     * Bonus flow and correctness
     */
    protected var bonusUnlocked = AtomicBoolean()
    // Seeded from hasBonusAvailable when the story quiz loads; together with popupShown it decides
    // whether showNextQuestion unlocks the bonus.
    protected var noMistakes = AtomicBoolean()
    // Set once the bonus questions have been merged into questionQueue; hasNextQuestion returns
    // it, and only then do progress and the question total include the bonus count.
    protected var bonusShown = false
    // Set by the first wrong answer given before the bonus is shown, which then keeps
    // showNextQuestion from unlocking the bonus.
    protected var popupShown = false
    // Read only through isBonusEnabled; while it is false, a correct answer removes its question
    // id from wrongAnswers and a wrong one is recorded there only on a completed quiz.
    private var bonusEnabled = false

    /**
     * Score results/answers count
     */
    private val scoreResults = CopyOnWriteArrayList<QuestionResult>()
    // Counts every submitted answer, right or wrong, and is the divisor in getSuccessRate.
    protected var attempts = 0
        private set

    /**
     * Extra payload for specific quizzes
     */
    protected var extraData: T? = null

    protected var quizTitle = ""
    protected var quizImage = ""
    protected var quizSlogan = ""
    // True marks a replay of a completed quiz: no hearts are taken, onAnswerSubmitted stores
    // nothing through countAnswers, the start event is not tracked and submit skips sending.
    // readIntentData replaces this default with the intent value.
    protected var quizCompleted = true
    // Parsed as a UUID wherever it is used; an empty value means no quiz and ends the screen in
    // readIntentData.
    protected var quizId = ""

    /**
     * Internal flags
     */
    protected val popupVisible = AtomicBoolean()
    private val busy = AtomicBoolean()
    // Guard that makes a second submit report false while one is running; submit sets it back to
    // false before it reports a result.
    private val submitting = AtomicBoolean()
    // Starts true. onAnswerSubmitted sets it to quizCompleted, so on a first run it stays false
    // until the answer has been stored, and submit waits for it, within 60 seconds, before
    // sending.
    private val answerWritten = AtomicBoolean(true)

    /**
     * Queues
     */
    protected val questionQueue: Queue<QuizQuestions?> = LinkedList()
    // Bonus questions wait here until showBonusQuestionsQueued moves them to the end of
    // questionQueue.
    protected val bonusQueue: Queue<QuizQuestions?> = LinkedList()

    /**
     * Answers
     */
    private val answeredIds = CopyOnWriteArraySet<UUID>()
    // Set once the start event has been tracked, so canLogQuizStart refuses every later attempt.
    protected val answersLogged = AtomicBoolean()

    /**
     * Correctness maps
     */
    protected var wrongAnswers: MutableSet<String> = LinkedHashSet()
    // Both sets hold question id strings, and a missing id is stored as the empty string.
    protected var correctAnswers: MutableSet<String> = LinkedHashSet()

    /**
     * Logging and tags
     */
    private val logTag: String = "Quiz Activity ::"

    protected val bonusTag = "BNS ::"

    /**
     * Layout id for the concrete quiz screen
     */
    private val layout = R.layout.activity_quiz

    // Registered with Subscriptions in onCreate and handed back in onDestroy. Both outcomes only
    // schedule checkForSubscription after 3000 ms; the purchase list is used just for its size in
    // the log.
    private val subscriptionsCallback = object : Callback<List<Purchase>> {

        private fun scheduleSubscriptionCheck() {

            execDelayed(3000L) {

                checkForSubscription()
            }
        }

        override fun onError(error: Throwable) {

            Console.error("$logTag On subscriptions :: ERROR :: ${error.message}")
            scheduleSubscriptionCheck()
        }

        override fun onSuccess(data: List<Purchase>) {

            Console.log("$logTag On subscriptions :: Count = ${data.size}")
            scheduleSubscriptionCheck()
        }
    }

    /**
     * Progress the server returned after the answers were sent, forwarded from the managers.
     */
    private val storyProgressCallback = object : QuizResultCallback {

        override fun onSuccess(result: StoryQuizProgressBundle) = onStoryQuizProgress(result)

        override fun onError(error: Throwable) = Console.error(error)
    }

    // Forwards challenge progress to onChallengesQuizProgressAvailable; it is added to
    // ChallengesManager in onCreate and removed in onDestroy, like the story callback.
    private val challengeProgressCallback = object : ChallengeCallback {

        override fun onSuccess(result: ChallengesQuizProgressBundle) = onChallengesQuizProgressAvailable(result)

        override fun onError(error: Throwable) = Console.error(error)
    }

    // Both hooks only log here; subclasses override them to react to the progress the managers
    // report.
    protected open fun onStoryQuizProgress(data: StoryQuizProgressBundle) {

        Console.log("$logTag Story quiz progress :: ${data.storyId}")
    }

    protected open fun onChallengesQuizProgressAvailable(data: ChallengesQuizProgressBundle) {

        Console.log("$logTag Challenge quiz progress :: ${data.challengeId}")
    }

    // Subclasses supply the question lists and counts, and setupQuestions must load the quiz and
    // fill the queues. countAnswers stores one answer and returns the stored count, and
    // submitBonus sends what was stored and reports success through its callback.
    abstract fun getQuestions(): List<QuizQuestions>
    abstract fun getQuestionCount(): Int
    abstract fun getBonusQuestionCount(): Int
    abstract fun setupQuestions()
    abstract fun createSuccessPopup(successText: String): DialogFragment
    abstract fun countAnswers(questionAnswer: QuestionAnswerDto): Int
    abstract fun hasBonusAvailable(data: Quiz): Boolean
    abstract fun isBonusRequired(data: Quiz): Boolean
    abstract fun canShowBonus(): Boolean
    abstract fun submitBonus(onSuccess: (Boolean) -> Unit)

    // getQuizTypeIdString tags the ContentManager calls and the log prefix; onPositiveSubmit runs
    // just before a positive submission.
    protected abstract fun getQuizStartEvent(): String
    protected abstract fun getQuizTypeIdString(): String
    protected abstract fun onPositiveSubmit()

    // readIntentData must set quizId before setupQuestions uses it. The views must be bound before
    // setupQuestions, whose load results call updateProgress. Any playing audio is stopped first,
    // and a failure there is ignored so the quiz still opens.
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(getLayout())

        try {

            val service = PlayerService.getServiceOrNull()

            if (service != null) {

                val player = service.getOrCreatePlayer()

                if (player != null && player.isPlaying()) {

                    player.stop()
                }
            }
        } catch (e: Exception) {
        }

        readIntentData()

        closeButton = findViewById(R.id.close_button)
        progressIndicator = findViewById(R.id.progress)
        heartsText = findViewById(R.id.hearts)
        loadingView = findViewById(DesignR.id.loading)

        // Submits without the positive flag and finishes. When MainActivity is not alive, it also
        // reopens the Learn or Challenges screen for those two quiz kinds, with REORDER_TO_FRONT
        // bringing an existing instance forward, and otherwise the main screen.
        closeButton?.setOnClickListener {

            Console.log("MAIN_ACT :: ALIVE: ${MainActivity.isAlive().get()}")

            doClose("Close button")

            // doClose finishes only after its submission reports back, so this navigation starts
            // before the quiz screen closes.
            if (MainActivity.isAlive().get().not()) {

                if (this is LearnQuizActivity) {

                    val intent = Intent(this, LearnActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(intent)
                    return@setOnClickListener
                }

                if (this is ChallengeQuizActivity) {

                    val intent = Intent(this, ChallengesActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(intent)
                    return@setOnClickListener
                }

                AppNavigator.navigateToMain(this)
            }
        }

        setupQuestions()

        // onDestroy unregisters these same field instances.
        Subscriptions.accept(subscriptionsCallback)
        QuizzesManager.supply().registerQuizCallback(storyProgressCallback)
        ChallengesManager.supply().addChallenge(challengeProgressCallback)
    }

    // Brings the loading view back in line with busy, which may have changed while the screen was
    // not resumed.
    override fun onResume() {

        super.onResume()

        if (isBusy()) {

            Console.log("$logTag onViewCreated :: Busy, showing loading view")
            loadingView?.visibility = View.VISIBLE

        } else {

            Console.log("$logTag onViewCreated :: Not busy, hiding loading view")
            loadingView?.visibility = View.GONE
        }
    }

    // Rechecks the subscription on every resume; the result is only logged.
    override fun onPostResume() {

        super.onPostResume()
        checkForSubscription()
    }

    // The override is saved under HEARTS_OVERRIDE only when set and restored only when that key
    // exists, so a null override stays null across recreation.
    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)

        heartsOverride?.let {

            outState.putLong("HEARTS_OVERRIDE", it)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {

        super.onRestoreInstanceState(savedInstanceState)

        if (savedInstanceState.containsKey("HEARTS_OVERRIDE")) {

            val restored = savedInstanceState.getLong("HEARTS_OVERRIDE")
            heartsOverride = restored
            Console.log("$logTag Restored heartsOverride = $restored")
        }
    }

    override fun onDestroy() {

        val base = "$logTag TERMINATE ::  DESTROY ::"
        Console.log("$base START")

        Subscriptions.receive(subscriptionsCallback)
        QuizzesManager.supply().unregisterQuizCallback(storyProgressCallback)
        ChallengesManager.supply().removeChallenge(challengeProgressCallback)

        super.onDestroy()

        // Pairs cached by QuizPairsFragment are dropped only after the activity itself is
        // destroyed.
        QuizPairsFragment.clearCachedPairs()

        Console.log("$base END")
    }

    override fun finish() {

        val base = "$logTag TERMINATE :: FINISH ::"
        Console.log("$base START")
        super.finish()
        Console.log("$base END")
    }

    // Subclasses may return another layout; onCreate looks up its ids, and question fragments are
    // placed in quiz_container.
    protected open fun getLayout(): Int {

        return layout
    }

    // An empty id calls finishActivity, but reading goes on. The hearts count is then fetched in
    // the background. A non-premium first run with 0 hearts finishes the screen, and a failed
    // fetch counts as 0, so a fetch error for a free user on a new quiz also closes it.
    protected open fun readIntentData() {

        quizId = intent.getStringExtra(QUIZ_UUID_EXTRA) ?: ""
        quizCompleted = intent.getBooleanExtra(QUIZ_COMPLETED_EXTRA, false)

        if (isEmpty(quizId)) {

            Console.error("Quiz UUID not found")
            finishActivity("Quiz UUID not found")
        }

        Console.log("Is quiz completed: $quizCompleted")

        quizImage = intent.getStringExtra(IMAGE_EXTRA) ?: ""
        quizTitle = intent.getStringExtra(TITLE_EXTRA) ?: ""
        quizSlogan = intent.getStringExtra(SLOGAN_EXTRA) ?: ""

        Console.log("ID: $quizId")

        fun checkHearts(hearts: Long) {

            if (hearts == 0L && !hasUnlimitedHearts() && !quizCompleted) {

                Console.warning("No hearts")
                finishActivity("No hearts")
            }
        }

        MainActivity.runOnBackground(object : Callback<Long> {

            override fun onError(error: Throwable) {

                recordException(error)
                checkHearts(0L)
            }

            override fun onSuccess(data: Long) {

                checkHearts(data)
            }
        })
    }

    // Polls and shows the next question, or ends the quiz when the queue is empty. The end path
    // unlocks the bonus on a first run with bonus questions waiting, no wrong answer before the
    // bonus (popupShown) and noMistakes set. It then shows the bonus if canShowBonus allows, and
    // otherwise submits with the positive flag.
    @SuppressLint("CommitTransaction")
    protected fun showNextQuestion() {

        Console.log("Show next question :: ${questionQueue.size}")

        previousQuestion = currentQuestion
        val question = questionQueue.poll()
        currentQuestion = question

        if (question == null) {

            if (!quizCompleted && bonusQueue.isNotEmpty() && !popupShown && noMistakes.get()) {

                Console.log("Show next question :: $bonusTag Unlocking bonus questions (base finished without mistakes)")
                bonusUnlocked.set(true)
            }

            if (bonusQueue.isNotEmpty() && canShowBonus()) {

                Console.log("Show next question :: $bonusTag Bonus queue is not empty and can show bonus questions, Size = ${bonusQueue.size}")
                showBonusQuestions()
                return
            }

            Console.log("Show next question :: No more questions, finishing")

            Console.log("Show next question :: $bonusTag Bonus queue is empty or cannot show bonus questions")
            // On success QUIZ_DATA_SENT is broadcast. On failure a first run shows the
            // connectivity toast and finishActivity is called, which does nothing while the score
            // popup or error dialog is visible.
            submitAnswers(true) { success ->

                if (success) {

                    sendDataBroadcast()
                } else {

                    if (quizCompleted.not()) {

                        onConnectivityFailed("showNextQuestion")
                    }

                    finishActivity("showNextQuestion.submit.failed")
                }
            }
            return
        }

        // A question without a type shows nothing and leaves the previous fragment in place.
        val type = question.type

        if (type != null) {

            if (bonusQueue.contains(currentQuestion)) {

                Console.log("Show next question :: $bonusTag Show next question, currentQuestion = '${currentQuestion?.payload?.id}', Title = ${currentQuestion?.payload?.text}")
            }

            // All four pairs variants share QuizPairsFragment. An unknown type is logged and
            // skipped by recursing to the next question, and its null result means no transaction
            // here.
            val fragment: Fragment? = when (QuizType.fromType(type)) {
                QuizType.PAIRS, QuizType.PAIRS_AUDIO_TEXT, QuizType.PAIRS_IMAGE_AUDIO, QuizType.PAIRS_IMAGE_TEXT -> {

                    QuizPairsFragment.newInstance()
                }

                QuizType.YES_NO -> QuizYesNoFragment()
                QuizType.GENERAL -> QuizGeneralFragment()
                QuizType.FILL_IN_BLANK -> FillInBlankFragment()
                QuizType.SELECT_OBJECT -> FragmentQuizSelectObject()
                QuizType.IMAGE -> QuizImageFragment()
                QuizType.ORDER_ITEMS -> QuizOrderItemsFragment()
                QuizType.AUDIO -> QuizAudioFragment()
                else -> {
                    Console.error("Show next question :: Unknown quiz type: $type")
                    showNextQuestion()
                    null
                }
            }

            // Committing after the state is saved would throw IllegalStateException, so the
            // fragment is not shown then; replace removes the previous question's fragment.
            if (fragment != null && !supportFragmentManager.isDestroyed && !stateSaved.get()) {

                try {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.quiz_container, fragment)
                        .commit()
                } catch (e: Exception) {

                    Console.error(e)
                }
            }
        }
    }

    private fun setHasPopup(from: String, value: Boolean) {

        Console.log("Set has popup to $value from $from")
        popupVisible.set(value)
    }

    fun isBusy(): Boolean {
        return busy.get()
    }

    // The flag changes at once on the calling thread, while the view update is posted to the main
    // thread and reads the flag when it runs, so the last value set wins.
    fun setBusy(busy: Boolean) {

        Console.log("$logTag Set busy = $busy")
        this.busy.set(busy)

        runOnMain {

            if (isBusy()) {

                Console.log("$logTag onViewCreated :: Busy, showing loading view")
                loadingView?.visibility = View.VISIBLE
            } else {

                Console.log("$logTag onViewCreated :: Not busy, hiding loading view")
                loadingView?.visibility = View.GONE
            }
        }
    }

    // onAnswerSubmitted passes the question id here. The quiz id and any non-empty answer id are
    // parsed as UUIDs; if a parse fails, the exception is recorded and nothing is tracked, because
    // trackAnswer comes after the parse.
    protected fun trackAnswerId(answerId: String) {

        val base = quizLogPrefix() + " Track ::"

        Console.log("$base START")

        if (hasQuizId()) {

            try {

                val actualId = UUID.fromString(getQuizIdentifier())

                if (isNotEmpty(answerId)) {

                    answeredIds.add(UUID.fromString(answerId))
                }

                Console.log("$base Quiz Id = '$actualId'")
                trackAnswer(actualId, answerId)

            } catch (e: Exception) {

                Console.error("$base ERROR: ${e.message}")
                recordException(e)
            }

        } else {

            Console.error("$base ERROR: No quiz Id")
        }
    }

    // logQuizStart runs first, so the start event is decided before the answer reaches
    // ContentManager with the type string, quiz UUID and id; failures are only logged.
    private fun trackAnswer(identifier: UUID, answerId: String) {

        val base = quizLogPrefix() + " Track :: with UUID ::"
        Console.log("$base START")

        logQuizStart {

            try {

                Console.log("$base TRACK")
                ContentManager.obtain().setStoryAnswer(
                    getQuizTypeIdString(),
                    identifier,
                    answerId,
                    object : Callback<Boolean> {

                        override fun onError(error: Throwable) {

                            Console.error("$base ERROR: ${error.message}")
                            Console.error(error)
                        }

                        override fun onSuccess(data: Boolean) {

                            Console.log("$base END")
                        }
                    }
                )

            } catch (e: Exception) {

                Console.error("$base ERROR: ${e.message}")
                Console.error(e)
            }
        }
    }

    private fun quizLogPrefix(): String {

        return "Singular :: Quiz start :: ${getQuizTypeIdString()} ::"
    }

    // Asks canLogQuizStart whether to track the start event, then runs callback after either
    // success branch and after a reported error.
    private fun logQuizStart(callback: Runnable) {

        val base = quizLogPrefix() + " Log quiz start ::"
        Console.log("$base START")

        val canLogCallback = object : Callback<Boolean> {

            override fun onError(error: Throwable) {

                Console.error("$base ERROR: ${error.message}")
                Console.error(error)
                callback.run()
            }

            // Only a first run with a positive check tracks the event; answersLogged is then set
            // so later answers skip it.
            override fun onSuccess(data: Boolean) {

                if (quizCompleted.not() && data) {

                    trackEvent(getQuizStartEvent())
                    answersLogged.set(true)
                    Console.log("$base END")

                } else {

                    Console.log("$base SKIPPED")
                }

                callback.run()
            }
        }

        Console.log("$base Check conditions")
        canLogQuizStart(canLogCallback)
    }

    // Reports true only when the start event is not yet logged, at least one answer id has been
    // tracked locally and the server's history count for this quiz is 0. Example: after the first
    // answer, answered is 1, and a history count of 0 gives true while 3 gives false.
    protected fun canLogQuizStart(callback: Callback<Boolean>) {

        val base = quizLogPrefix() + " Can log ::"
        Console.log("$base START")

        if (answersLogged.get()) {

            Console.log("$base Already logged")
            callback.onSuccess(false)
            return
        }

        val answered = getAnswersCount()
        Console.log("$base Answered = $answered")

        val historyCallback = object : Callback<Int> {

            override fun onError(error: Throwable) {

                Console.error("$base ERROR: ${error.message}")
                callback.onError(error)
            }

            override fun onSuccess(data: Int) {

                callback.onSuccess(answered > 0 && data == 0)
            }
        }

        Console.log("$base Get answered history count :: Quiz Id = '${getQuizIdentifier()}'")
        getAnswersHistoryCount(getQuizIdentifier(), historyCallback)
    }

    protected open fun getAnswersCount(): Int {

        val base = quizLogPrefix() + " Get answers count ::"
        val size = answeredIds.size
        Console.log("$base END :: Count = $size")
        return size
    }

    protected open fun hasQuizId(): Boolean {
        return isNotEmpty(getQuizIdentifier())
    }

    protected open fun getQuizIdentifier(): String {
        return quizId
    }

    // Everything below runs on the main thread. The hearts label shows the unlimited icon for
    // premium users, otherwise heartsOverride, otherwise a count fetched in the background, with 0
    // on error. The bar's max counts bonus questions only once they are shown.
    protected fun updateProgress() {

        val base = "$logTag Update progress ::"
        Console.log("$base START")

        runOnMain {

            heartsText?.let { tv ->

                if (hasUnlimitedHearts()) {

                    Console.log("$base Unlimited hearts")
                    resetHeartsView(tv)

                } else {

                    val local = heartsOverride

                    if (local != null) {

                        Console.log("$base Using local override = $local")
                        tv.text = local.toString()

                    } else {

                        Console.log("$base No local override, fetching from backend")
                        MainActivity.runOnBackground(object : Callback<Long> {

                            override fun onError(error: Throwable) {

                                Console.error("$base ERROR: ${error.message}")
                                Console.error(error)

                                runOnUiThread { tv.text = 0L.toString() }
                            }

                            override fun onSuccess(data: Long) {

                                // The hearts arrive on a background thread.
                                runOnUiThread { tv.text = data.toString() }
                            }
                        })
                    }
                }
            }

            val max = getQuestionCount() + if (hasNextQuestion()) {

                getBonusQuestionCount()
            } else {

                0
            }

            // Progress is max minus the questions still queued, floored at 0: 10 base and 3 shown
            // bonus questions with 4 left give 13 and 9. Wrong answers go back into the queue, so
            // progress can drop: with 5 questions, polling one leaves 4, re-queuing it makes 5
            // again, and progress returns to 0.
            val questionsLeft = questionQueue.size

            val progress = (max - questionsLeft).coerceAtLeast(0)

            Console.log("$logTag Updating progress: Max = $max, Left = $questionsLeft, Progress = $progress")

            progressIndicator?.max = max
            progressIndicator?.progress = progress
        }
    }

    // The override changes at once while the label update is posted, so the next updateProgress
    // already sees the new count.
    private fun updateHearts(count: Long) {

        runOnMain {

            heartsText?.text = count.toString()
        }

        heartsOverride = count
    }

    protected fun getQuestionQueueSize(): Int {

        return questionQueue.size
    }

    // Once the bonus is shown, bonus questions count twice: 10 base and 3 bonus give "16", and
    // "10" before.
    protected fun getTotalQuestionsText(): String {

        val count = getQuestionCount()
        val bonusCount = getBonusQuestionCount()

        return (if (hasNextQuestion()) count + bonusCount * 2 else count).toString()
    }

    /**
     * Tracks the wrong answer and re-adds a wrongly answered
     * bonus question to the queue.
     */
    protected open fun handleWrongAnswer(questionAnswer: QuestionAnswerDto) {

        // A wrong id is recorded whenever the bonus is enabled, and otherwise only on a completed
        // quiz.
        if (isBonusEnabled()) {

            wrongAnswers.add(questionAnswer.questionId.orEmpty())

        } else {

            if (quizCompleted) {

                wrongAnswers.add(questionAnswer.questionId.orEmpty())
            }
        }

        val base = "$logTag Question answered :: Handle wrong answer ::"

        // onAnswered later re-queues the current question too, so the contains check keeps a wrong
        // bonus question from entering the queue twice.
        if (!quizCompleted && isBonusQuestion(currentQuestion)) {

            // Re-add bonus question so the user can try it again later
            Console.log("$base Bonus question answered wrong, re-adding it to queue")

            if (questionQueue.contains(currentQuestion)) {

                Console.warning("$base Question already in queue: $currentQuestion")
                return
            }

            questionQueue.add(currentQuestion)
            Console.log("$base Question has been added: $currentQuestion")
        }
    }

    // The question goes behind all remaining ones, since this runs before showNextQuestion polls
    // again; a question already queued is not added twice.
    protected open fun reAddCurrentQuestion() {

        val base = "$logTag Question answered :: Re-add current question ::"
        Console.log("$base Question = $currentQuestion")

        if (questionQueue.contains(currentQuestion)) {

            Console.warning("$base Question already in queue: $currentQuestion")
            return
        }

        questionQueue.add(currentQuestion)
        Console.log("$base Question has been added: $currentQuestion")
    }

    protected open fun isBonusEnabled(): Boolean {
        return bonusEnabled
    }

    private fun setAnswerWriting(value: Boolean, from: String) {

        val base = "$logTag Toggle answer writing :: $from"

        Console.log("$base START: $value")
        answerWritten.set(value)
        Console.log("$base END: ${answerWritten.get()}")
    }

    // An empty identifier reaches the callback as IllegalArgumentException; otherwise the id is
    // parsed and the count requested remotely.
    protected open fun getAnswersHistoryCount(identifier: String, callback: Callback<Int>) {

        val base = quizLogPrefix() + " Get answers history count ::"
        Console.log("$base START")

        if (isNotEmpty(identifier)) {

            Console.log("$base Quiz Id = '$identifier'")

            try {

                val actualId = UUID.fromString(identifier)

                fetchAnswersHistoryCountRemote(actualId, callback)

            } catch (e: Exception) {

                Console.error("$base ERROR: ${e.message}")
                recordException(e)
            }

        } else {

            Console.error("$base ERROR: Empty identifier for the quiz")
            callback.onError(IllegalArgumentException("Empty identifier for the quiz"))
        }
    }

    // A synchronous exception from ContentManager goes to callback.onError, so the caller hears of
    // it the same way as an asynchronous failure.
    protected open fun fetchAnswersHistoryCountRemote(
        identifier: UUID,
        callback: Callback<Int>,
    ) {

        val base = quizLogPrefix() + " Get answers history count :: with UUID ::"
        Console.log("$base START")

        try {
            Console.log("$base Obtaining")
            ContentManager.obtain().getAnswersCount(
                getQuizTypeIdString(),
                identifier,
                callback
            )

        } catch (e: Exception) {

            Console.error("$base ERROR: ${e.message}")
            callback.onError(e)
        }
    }

    // A given user decides by its premium flag; otherwise the current user does, and no current
    // user means limited hearts.
    private fun hasUnlimitedHearts(user: User? = null): Boolean {

        if (user != null) {

            return user.isPremium()
        }

        return YunoActivity.getCurrentUser()?.isPremium() == true
    }

    // The extension reloads the user through getMe2; the subscription result is only logged here.
    private fun checkForSubscription() {

        val base = "$logTag CHECK FOR SUBSCRIPTION ::"
        Console.log("$base START")

        UserManager.obtain().checkSubscription(
            "genericQuizActivity.checkForSubscription",
            object : Callback<Boolean> {

                override fun onError(error: Throwable) {

                    Console.error("$base ERROR: ${error.message}")
                }

                override fun onSuccess(data: Boolean) {

                    Console.log("$base END :: Subscribed = $data")
                }
            }
        )
    }

    // Opens the refill popup, kept busy until the answers so far are submitted without the
    // positive flag. Success makes the popup usable, and failure shows the connectivity toast on a
    // first run and calls finishActivity. The popup's dismissal, or its error as false, goes to
    // onDismissedNoHearts.
    private fun showNoHearts() {

        Console.log("$logTag No more hearts")

        refillPopup = PopupNoHearts.newInstance(
            hasParentQuiz = true,
            canRefill = canRefillFree(),
            onDismissed = object : Callback<Boolean> {

                override fun onError(error: Throwable) {

                    recordException(error)
                    onDismissedNoHearts(false)
                }

                override fun onSuccess(data: Boolean) {

                    onDismissedNoHearts(data)
                }
            }
        )

        refillPopup?.setBusy(true)

        runOnMain {

            // Showing the dialog after the state is saved would throw, so it is skipped then,
            // while the submission below still runs.
            if (supportFragmentManager.isDestroyed.not() && stateSaved.get().not()) {

                refillPopup?.show(supportFragmentManager, "RefillHears")
            }
        }

        submitAnswers(false) { submit ->

            if (submit) {

                refillPopup?.setBusy(false)
            } else {

                if (quizCompleted.not()) {

                    runOnUiThread {

                        onConnectivityFailed("onNoMoreHearts")
                    }
                }

                finishActivity("submitFailed")
            }
        }
    }

    // The toast is posted to the UI thread, so callers on any thread can use this.
    private fun onConnectivityFailed(from: String) {

        Console.error("$logTag Connectivity failed :: From='$from'")

        runOnUiThread {

            toast(getString(ConnectivityR.string.connectivity_error))
        }
    }

    // popupVisible is set first, so finishActivity cannot close the screen while the score is
    // prepared. A completed quiz scores the share of session answers that were correct: 7 correct
    // of max 10 gives 70%. A first run uses getSuccessRate.
    private fun showScorePopup2(from: String) {

        setHasPopup("calculateAndShowPopupScore", true)

        val base = "Quiz :: Done :: Popup :: Calculate and show :: From='$from' ::"
        Console.log("$base START")

        val max = getQuestionCount() + if (hasNextQuestion()) {

            getBonusQuestionCount()
        } else {

            0
        }

        val successRate = if (quizCompleted) {

            val actualCorrect = scoreResults.count { it.reviewedQuestionInSession == 1L }
            if (max == 0) 0 else ((actualCorrect.toDouble() / max) * 100).toInt()
        } else {
            calculateSuccessRate(totalQuestions = max)
        }

        val successText = "$successRate%"

        Console.log("$base START")

        // The first block only logs and clears the popup flag. The second hides the quiz container
        // and shows the popup tagged with the quiz id, and clears the flag when the fragment
        // manager is destroyed or the state is saved so finishing works again.
        runOnUiSafe(
            {

                Console.error("$base END :: No activity")
                setHasPopup("calculateAndShowPopupScore.fallback", false)
            },
            {

                findViewById<View>(R.id.quiz_container)?.visibility = View.GONE

                successPopup = createSuccessPopup(successText)

                if (supportFragmentManager.isDestroyed) {

                    setHasPopup("supportFragmentManager.isDestroyed", false)

                } else if (stateSaved.get()) {

                    setHasPopup("instanceStateSaved", false)

                } else {

                    successPopup?.show(supportFragmentManager, "DF_StoryQuiz_Success_$quizId")
                    setHasPopup("popupSuccess.show", true)
                }
            }
        )
    }

    private fun calculateSuccessRate(totalQuestions: Int): Int {

        Console.log("Calculate success rate :: START: totalQuestions:$totalQuestions numberOfAttempts $attempts")
        return getSuccessRate(totalQuestions)
    }

    private fun calculateRepeatSuccessRate(totalQuestions: Int): Int {

        Console.log(
            "Calculate success rate repeat:: START: totalQuestions=$totalQuestions, correctAnswers=${correctAnswers.size}" +
                    ", incorrectAnswers=${totalQuestions - correctAnswers.size}"
        )

        if (totalQuestions == 0) {

            return 0
        }

        return ((totalQuestions - correctAnswers.size).coerceAtLeast(0).toDouble() / totalQuestions * 100).toInt()
    }

    // Returns 0 with no questions or while questions are still queued. Otherwise it is total
    // questions over attempts, so each extra attempt from a wrong answer lowers the score: 10
    // questions in 12 attempts give 83.
    protected open fun getSuccessRate(totalQuestions: Int): Int {

        if (totalQuestions == 0) {

            return 0
        }

        if (getQuestionQueueSize() > 0) {

            return 0
        }

        return (totalQuestions.toDouble() / attempts * 100).toInt()
    }

    private fun isBonusQuestion(question: QuizQuestions?): Boolean {

        return question?.payload?.isBonus == true
    }

    // onPositiveSubmit runs even when submit then rejects the call because another submission is
    // running.
    private fun submitAnswers(
        positive: Boolean,
        onSubmit: (Boolean) -> Unit,
    ) {
        val base = "$logTag Submit :: Positive = $positive ::"
        Console.log("$base START")

        if (positive) {
            Console.log("$base On positive submission callback triggered :: START")
            onPositiveSubmit()
            Console.log("$base On positive submission callback triggered :: END")
        }

        Console.log("$base SUBMITTING")

        submit("submit(positive=$positive)", positive, onSubmit)

        Console.log("$base SUBMITTED")
    }

    // The load callback reuses submit, with url as the log label and internal as the positive
    // flag.
    override fun loadAsync(url: String, internal: Boolean, onLoad: (Boolean) -> Unit) = submit(url, internal, onLoad)

    // Reports false at once while another submission runs. Inside exec it sets the guard, waits
    // for answerWritten, may settle an empty first-run close without sending, and then fetches
    // hearts in the background before onHeartsObtained sends or skips. A throwable from the outer
    // block reopens the guard and reports false.
    @Synchronized
    open fun submit(from: String, positive: Boolean, onSubmit: (Boolean) -> Unit) {

        val base = "$logTag Submit :: Perform ::"

        if (isSubmitting()) {

            Console.warning("$base ALREADY SUBMITTING")
            onSubmit(false)
            return
        }

        exec(
            { throwable ->

                recordException(throwable)
                setSubmitting("submit.onRejected.outer", false)
                onSubmit(false)
            }
        ) {

            setSubmitting("submit.start", true)

            // answerSent is the block's result: yieldWhile waits while the current answer is being
            // stored, and the block returns whether it was written, within 60 seconds.
            val answerSent = execWithTimeout(
                {
                    if (answerWritten.get().not()) {
                        Console.warning("$base ANSWER IS NOT WRITTEN YET")
                    }

                    yieldWhile { answerWritten.get().not() }

                    if (answerWritten.get()) {
                        Console.log("$base ANSWER IS WRITTEN")
                    } else {
                        Console.error("$base ANSWER IS NOT WRITTEN")
                    }

                    answerWritten.get()
                },
                60L,
                TimeUnit.SECONDS,
                "$base Writing answers ::"
            )

            if (!answerSent) {
                setSubmitting("submit.notSent", false)
                onSubmit(false)
                return@exec
            }

            // The flag is read again because it can change between the wait and this check.
            if (!answerWritten.get()) {

                Console.error("$base ANSWER NOT WRITTEN")
                setSubmitting("submit.notWritten", false)
                onSubmit(false)
                return@exec
            }

            // For a close or no-hearts submission on a first run with no stored answers in the
            // story, challenge or learn data, this quiz's empty story and challenge entries are
            // removed, the learn answer list is replaced with an empty one, and each set is pushed
            // back. Success is then reported without sending. Errors are recorded and the normal
            // path continues.
            if (!positive && !quizCompleted) {
                try {
                    if (hasQuizId()) {
                        val actualId = UUID.fromString(getQuizIdentifier())

                        val quizzesData = QuizzesManager.obtain().obtainData()
                        val localStory = quizzesData?.storyQuizAnswers?.get(actualId)

                        val challengesData = ChallengesManager.obtain().obtainData()
                        val localChallenge = challengesData?.quizAnswersMap?.get(actualId)

                        val learnData = LearnManager.obtain().obtainData()
                        val learnAnswers = learnData?.quizAnswers

                        if (localStory.isNullOrEmpty() && localChallenge.isNullOrEmpty() && learnAnswers.isNullOrEmpty()) {

                            Console.log("$base No answers to submit after waiting")

                            quizzesData?.storyQuizAnswers?.remove(actualId)
                            quizzesData?.let { QuizzesManager.obtain().pushData(it) }

                            challengesData?.quizAnswersMap?.remove(actualId)
                            challengesData?.let { ChallengesManager.obtain().pushData(it) }

                            learnData?.quizAnswers = CopyOnWriteArrayList()
                            learnData?.let { LearnManager.obtain().pushData(it) }

                            setSubmitting("submit.noAnswers", false)
                            onSubmit(true)
                            return@exec
                        }
                    }
                } catch (e: Exception) {
                    recordException(e)
                }
            }

            // The score popup opens only for a positive submission with hearts left or unlimited
            // hearts; otherwise popupVisible is cleared so finishActivity can close the screen.
            fun onHeartsObtained(hearts: Long) {

                Console.log("$base START")

                fun showScorePopup(from: String) {

                    Console.log("$base Show score popup :: From='$from'")

                    if (positive && (hearts != 0L || hasUnlimitedHearts())) {

                        showScorePopup2("showScorePopup(from='$from',positive=true)")
                        return
                    }

                    setHasPopup("showScorePopup.else.2", false)
                }

                try {

                    exec(
                        { _ ->

                            setSubmitting("submit.onRejected", false)
                            onSubmit(false)
                        }
                    ) {

                        // A completed quiz is not sent: the popup rule above still applies, and
                        // false is reported, so the finishActivity in showNextQuestion is skipped
                        // while that popup is visible.
                        if (quizCompleted) {

                            Console.log("$base SKIPPING")
                            showScorePopup("end.1")
                            setSubmitting("submit.isCompleted", false)
                            onSubmit(false)

                        } else {

                            Console.log("$base SENDING")

                            // popupVisible blocks finishActivity during sending, and busy shows
                            // the loading view.
                            setHasPopup("sending", true)
                            setBusy(busy = true)

                            val send: ((Boolean) -> Unit) -> Unit = { callback ->

                                try {

                                    // A pairs answer still on screen is stored first, so it is
                                    // part of what gets sent; failures there are ignored.
                                    forceFlushPendingAnswer()
                                } catch (e: Throwable) {
                                }

                                if (positive) {

                                    // Positive submissions go through submitBonus, and others
                                    // through submitOnSuccess, which by default does the same.
                                    submitBonus(callback)
                                } else {

                                    submitOnSuccess(callback)
                                }
                            }

                            // Busy is cleared first. Success refreshes progress and opens the
                            // score popup, and failure shows the error dialog that finishes the
                            // screen when dismissed. Only then is the guard reopened and the
                            // caller told.
                            send { ok ->

                                setBusy(busy = false)

                                if (ok) {

                                    Console.log("$base SENT")

                                    try {

                                        ProgressRefreshManager.obtain().refreshProgress("quiz_submitted")
                                    } catch (e: Throwable) {
                                    }

                                    showScorePopup("end.2")
                                } else {

                                    Console.error("$base NOT SENT")
                                    showFailureDialog("sendAllAnswers.result")
                                }

                                setSubmitting("submit.sent", false)
                                onSubmit(ok)
                            }
                        }

                        // Each branch reopens the submitting guard once its result is known.
                    }

                    if (!answerSent) {

                        setSubmitting("submit.isCompleted.notSent", false)
                        onSubmit(false)
                    }

                } catch (e: Throwable) {

                    recordException(e)
                    setSubmitting("submit.isCompleted.onThrowable", false)
                    onSubmit(false)
                }
            }

            // The Long is used as the hearts count; a failed fetch continues as 0 hearts, which
            // keeps a non-premium positive submission from showing the score popup.
            MainActivity.runOnBackground(object : Callback<Long> {

                override fun onError(error: Throwable) {

                    recordException(error)
                    onHeartsObtained(0L)
                }

                override fun onSuccess(data: Long) {

                    onHeartsObtained(data)
                }
            })
        }
    }

    // Synchronized on the activity like submit, so a guard change cannot interleave with the check
    // at the top of submit.
    @Synchronized
    protected fun setSubmitting(from: String, value: Boolean) {

        val base = "Submit :: Set :: From = '$from' ::"
        Console.log("$base START: ${submitting.get()} into $value")
        submitting.set(value)
        Console.log("$base END: ${submitting.get()}")
    }

    @Synchronized
    protected fun isSubmitting(): Boolean {

        val value = submitting.get()
        Console.log("Submit :: Get :: Value = $value")
        return value
    }

    // Only a QuizPairsFragment at the end of the fragment list is flushed; its collected answers,
    // when there are any, are stored through countAnswers. Any error is swallowed so sending goes
    // on.
    protected open fun forceFlushPendingAnswer() {

        try {

            Console.log("$logTag Force flush pending answer :: START")

            val fragment = supportFragmentManager.fragments.lastOrNull()

            Console.log("$logTag Force flush :: fragment=${fragment?.javaClass?.simpleName}")

            if (fragment is QuizPairsFragment) {

                val snapshot = fragment.collectAnswers()

                Console.log("$logTag Force flush :: pairs snapshot size=${snapshot.answers?.size ?: 0}")

                if (snapshot.answers?.isNotEmpty() == true) {

                    countAnswers(snapshot)
                    Console.log("$logTag Force flush :: added answer to queue")
                }
            }

            Console.log("$logTag Force flush pending answer :: END")

        } catch (e: Throwable) {
        }
    }

    // Subclasses can change how non-positive submissions are sent; by default they also use
    // submitBonus.
    protected open fun submitOnSuccess(onSuccess: (Boolean) -> Unit) {
        submitBonus(onSuccess)
    }

    // The strings are resolved before the UI step. The first block broadcasts the error to
    // MainActivity with title and message and clears the popup flag. The second shows the dialog,
    // whose dismissal clears the flag before finishActivity, which would otherwise be skipped.
    private fun showFailureDialog(from: String) {

        val base = "Failure dialog :: From='$from' ::"
        Console.log("$base START")

        val title = getString(MessagesR.string.error_title)

        val message = getString(MessagesR.string.error_message)

        runOnUiSafe(
            {

                Console.log("$base Error dialog to be presented")

                val intent = Intent("MainActivity.Broadcast.Action.Dialog.Error")
                intent.putExtra("MainActivity.Broadcast.Extra.Dialog.Title", title)
                intent.putExtra("MainActivity.Broadcast.Extra.Dialog.Message", message)

                sendBroadcast(intent)

                setHasPopup("onUI.fallback", false)
            },
            {

                Console.log("$base Error dialog presented")

                showErrorMessage(title, message) {

                    setHasPopup("errorDialog.dismiss", false)
                    finishActivity("QuizSendingFailed")
                }
            }
        )
    }

    // The answer is stored by the countAnswers call inside the log message, so removing that log
    // line would stop storing it.
    private fun prepareSingleAnswer(questionAnswer: QuestionAnswerDto) {

        val base = "$logTag Submit :: Prepare :: Question answered :: SINGLE ::"
        Console.log("$base Adding answer :: Current size = ${questionAnswer.answers?.size ?: 0}")
        Console.log("$base Added answers :: Count = ${countAnswers(questionAnswer)}")
    }

    // With more than one answer, each becomes its own QuestionAnswerDto with the same question id
    // and is stored separately: three selected answers mean three countAnswers calls. With one or
    // none it is stored as given. Here too the storing call sits inside a log message.
    private fun prepareMultipleAnswer(questionAnswer: QuestionAnswerDto) {

        val base = "$logTag Submit :: Prepare :: Question answered :: MULTIPLE ::"
        Console.log("$base Adding answer :: PRE :: Current size =${questionAnswer.answers?.size ?: 0}")

        val originalAnswers = ArrayList<QuizAnswerDto>()
        originalAnswers.addAll(
            questionAnswer.answers ?: emptyList()
        )

        Console.log("$base Adding answer :: POST :: Current size =${questionAnswer.answers?.size ?: 0}")
        if (originalAnswers.size > 1) {

            originalAnswers.forEach { single ->

                Console.log("$base Answer to process: $single of ${questionAnswer.answers?.size ?: 0}")

                val answerList: CopyOnWriteArrayList<QuizAnswerDto> =
                    CopyOnWriteArrayList()
                answerList.add(single)

                val clone = QuestionAnswerDto(questionAnswer.questionId, answerList)
                Console.log("$base Answer to add: $clone")

                Console.log("$base After add, total count: ${countAnswers(clone)}")
            }
            return
        }

        prepareSingleAnswer(questionAnswer)
    }

    protected fun sendDataBroadcast() {

        BaseApplication.takeContext().sendBroadcast(Intent(QUIZ_DATA_SENT))
    }

    // Submits without the positive flag. Then, on the main thread, it broadcasts QUIZ_DATA_SENT on
    // success or shows the connectivity toast after a failed first run, and asks to finish in both
    // cases.
    protected open fun doClose(from: String) {

        submit("doClose(from='$from')", false) { success ->

            runOnMain {

                if (success) {

                    sendDataBroadcast()
                } else if (!quizCompleted) {

                    onConnectivityFailed("doClose(from='$from')")
                }

                finishActivity("doClose :: from: $from")
            }
        }
    }

    // A fragment asking to show loading merges the bonus questions into the queue and moves on;
    // hideLoading only clears busy.
    override fun showLoading() {
        showBonusQuestionsQueued()
    }

    override fun hideLoading() {
        setBusy(false)
    }

    override fun getCurrentQuestion(): QuizQuestions? {
        return currentQuestion
    }

    override fun hasNextQuestion(): Boolean {
        return bonusShown
    }

    // Does nothing while popupVisible is set, so the score popup or error dialog keeps the screen
    // open until the flag is cleared.
    open fun finishActivity(from: String) {

        if (popupVisible.get()) {

            val base = "Finish :: Activity='${javaClass.simpleName}' :: From='$from'"
            Console.warning("$base SKIPPED")
            return
        }

        finish()
    }

    override fun onBack() = onBackPressedQuizImpl()

    // Same as the close button, except that the only navigation is to the main screen.
    protected open fun onBackPressedQuizImpl() {

        Console.log("MAIN_ACT :: ALIVE: ${MainActivity.isAlive().get()}")

        doClose("On back")

        if (MainActivity.isAlive().get().not()) {

            AppNavigator.navigateToMain(this)
        }
    }

    // Dropping the local count keeps updateProgress from showing it again, and the label switches
    // to the unlimited icon.
    override fun onUserSubscribed() {

        super.onUserSubscribed()

        heartsOverride = null

        runOnMain {

            heartsText?.let { resetHeartsView(it) }
        }
    }

    // Both flags are set from the loaded quiz inside execAsync, not on the caller's thread.
    override fun onStoryQuizLoaded(data: Quiz) {

        super.onStoryQuizLoaded(data)

        execAsync {

            bonusUnlocked.set(isBonusRequired(data))
            noMistakes.set(hasBonusAvailable(data))
        }
    }

    // Premium users lose the local count and get the icon; for other users nothing changes here.
    override fun onProgressObtained2(from: String) {

        super.onProgressObtained2(from)

        if (hasUnlimitedHearts()) {

            heartsOverride = null

            runOnMain {

                heartsText?.let { resetHeartsView(it) }
            }
        }
    }

    // After a refill, answerWritten is reopened so a waiting submit is not blocked. A completed
    // quiz resends its answers and marks content out of date, and the hearts count is fetched
    // again for the label and progress. Without a refill the no-hearts popup opens again.
    override fun onDismissedNoHearts(refilled: Boolean) {

        super.onDismissedNoHearts(refilled)

        if (refilled) {

            setAnswerWriting(true, "onDismissedNoHearts.refilled")

            try {

                if (quizCompleted && hasQuizId()) {

                    val actualId = UUID.fromString(getQuizIdentifier())

                    YunoTransmissionManager.sendQuizAnswers(true, actualId)
                    ContentManager.obtain().setUpToDate(false)
                }
            } catch (e: Exception) {
            }

            MainActivity.runOnBackground(object : Callback<Long> {

                override fun onError(error: Throwable) {

                    recordException(error)
                    updateProgress()
                }

                override fun onSuccess(data: Long) {

                    updateHearts(data)
                    updateProgress()
                }
            })
            return
        }

        showNoHearts()
    }

    // Falls back to showNextQuestion when nothing is queued or canShowBonus refuses. A completed
    // quiz merges the bonus at once, and a first run adds QuizNextFragment over the current
    // fragment instead of replacing it.
    @SuppressLint("CommitTransaction")
    protected open fun showBonusQuestions() {

        Console.log("$logTag Show bonus questions")

        if (bonusQueue.isEmpty()) {

            Console.log("$logTag $bonusTag Bonus queue is empty")

            showNextQuestion()
            return
        }

        if (canShowBonus().not()) {

            Console.log("$logTag $bonusTag Cannot show bonus questions")

            showNextQuestion()
            return
        }

        if (quizCompleted) {

            Console.log("$logTag $bonusTag Is completed")

            showBonusQuestionsQueued()
            return
        }

        val fragment = QuizNextFragment()

        if (!supportFragmentManager.isDestroyed && !stateSaved.get()) {

            try {
                supportFragmentManager.beginTransaction()
                    .add(R.id.quiz_container, fragment)
                    .commit()
            } catch (e: Exception) {

                Console.error(e)
            }
        }
    }

    // Moves every bonus question to the end of questionQueue, skipping any already there, then
    // sets bonusShown, updates progress and shows the next question; an empty bonusQueue just
    // moves on.
    @SuppressLint("CommitTransaction")
    protected open fun showBonusQuestionsQueued() {

        val base = "$logTag $bonusTag Show bonus questions ::"

        if (bonusQueue.isEmpty()) {

            Console.log("$logTag $bonusTag Bonus queue is empty (2)")
            showNextQuestion()
            return
        }

        Console.log("$base Questions queue size before adding bonus question = ${questionQueue.size}")

        previousQuestion = currentQuestion

        while (bonusQueue.isNotEmpty()) {

            Console.log("$logTag $bonusTag While bonus queue is not empty")

            val next = bonusQueue.poll()
            // Clearing isBonus makes handleWrongAnswer treat these as ordinary questions from now
            // on.
            next?.payload?.isBonus = false

            Console.log("$base $bonusTag Question to be added :: Id = '${next?.payload?.id}', Title = '${next?.payload?.text}'")

            if (questionQueue.contains(next)) {

                Console.warning("$base $bonusTag Question already in queue :: Id = '${next?.payload?.id}'")
                continue
            }

            questionQueue.add(next)
            Console.log("$base $bonusTag Question has been added :: Id = '${next?.payload?.id}'")
        }

        Console.log("$base Questions queue size after adding bonus question = ${questionQueue.size}")

        bonusShown = true

        runOnMain {

            updateProgress()
        }

        showNextQuestion()
    }

    // Called by the question fragments. It tracks the question id, counts the attempt, updates the
    // correctness sets and, on a completed quiz, records a session result. It then fetches hearts
    // in the background and continues on the UI thread: pairs answers through onPairsAnswered,
    // others through onAnswered, and both finish by storing the answer.
    override fun onAnswerSubmitted(type: QuizType, isCorrect: Boolean, questionAnswer: QuestionAnswerDto) {

        questionAnswer.questionId?.let {

            trackAnswerId(it)
        }

        val base = "$logTag Question answered ::"

        // On a first run the answer counts as unwritten until onProcessed has stored it; on a
        // completed quiz it stays true because nothing is stored.
        setAnswerWriting(quizCompleted, "onQuestionAnswered.start")

        attempts++

        Console.log("$base ${type.type}, isCorrect: $isCorrect")

        // Each answer on a completed quiz is kept as 1 for correct or 0 for wrong, locally for the
        // score popup and through QuizzesManager; errors are ignored.
        if (quizCompleted) {

            val result = QuestionResult()
            result.reviewedQuestionInSession = if (isCorrect) 1L else 0L
            scoreResults.add(result)

            try {

                if (hasQuizId()) {

                    val actualId = UUID.fromString(getQuizIdentifier())
                    QuizzesManager.obtain().addResult(actualId, result)
                }
            } catch (e: Exception) {
            }
        }

        if (isCorrect) {

            correctAnswers.add(questionAnswer.questionId ?: "")

            if (!isBonusEnabled()) {

                wrongAnswers.remove(questionAnswer.questionId)
            }
        } else {

            // Only a wrong answer before the bonus is shown blocks the bonus unlock.
            if (!bonusShown) {

                popupShown = true
            }

            handleWrongAnswer(questionAnswer)
        }

        Console.log("$base Added correct vs incorrect map")

        // Stores the answer on a first run. Several answers are split unless the type is
        // FILL_IN_BLANK or ORDER_ITEMS, where they stay one answer. answerWritten is set true
        // after storing, and also on error, so a waiting submit is released either way.
        val onProcessed: () -> Unit = {

            if (quizCompleted) {

                Console.log("$base Quiz completed already")
            } else {

                val multiple = (questionAnswer.answers?.size ?: 0) > 1 &&
                        type != QuizType.FILL_IN_BLANK && type != QuizType.ORDER_ITEMS

                exec(
                    { err ->

                        recordException(err)
                        setAnswerWriting(true, "onShowBonusQuestions.finishing.rejected")
                    }
                ) {

                    if (multiple) {

                        prepareMultipleAnswer(questionAnswer)
                    } else {

                        prepareSingleAnswer(questionAnswer)
                    }

                    setAnswerWriting(true, "onShowBonusQuestions.finishing.end")
                }
            }
        }

        // Used after a wrong pairs answer: it refreshes progress and opens the no-hearts popup
        // when the count reached 0, but does not advance, so the pairs fragment stays.
        fun onHeartsTaken(hearts: Long) {

            updateProgress()

            if (hearts <= 0L && !hasUnlimitedHearts() && !quizCompleted) {

                Console.log("$base No more hearts")
                showNoHearts()
            }

            onProcessed()
        }

        // Opens the no-hearts popup at 0 hearts but still advances to the next question.
        fun continueWithHearts(hearts: Long) {

            if (hearts == 0L && !hasUnlimitedHearts() && !quizCompleted) {

                Console.log("$base No more hearts. Finish!")
                showNoHearts()
            }

            updateProgress()
            showNextQuestion()
            onProcessed()
        }

        // A wrong pairs answer on a non-premium first run costs one heart, taken from
        // heartsOverride or, if none, from the fetched count, floored at 0: a fetched 3 becomes 2.
        // The count is written locally whether MainActivity.setHearts succeeds or not. A correct
        // answer advances unless no hearts are left, in which case the popup opens instead.
        fun onPairsAnswered(count: Long) {

            if (!isCorrect) {

                var hearts = heartsOverride ?: count

                if (!hasUnlimitedHearts() && !quizCompleted) {

                    hearts -= 1L

                    if (hearts < 0L) {

                        hearts = 0L
                    }

                    MainActivity.setHearts("GenericQuizActivity.onQuestionAnswered.1", hearts, object : Callback<Long> {

                        override fun onError(error: Throwable) {

                            recordException(error)
                            updateHearts(hearts)
                            runOnUiThread { onHeartsTaken(hearts) }
                        }

                        override fun onSuccess(data: Long) {

                            updateHearts(hearts)
                            runOnUiThread { onHeartsTaken(hearts) }
                        }
                    })
                    return
                }

                onHeartsTaken(hearts)
                return
            }

            if (count == 0L && !hasUnlimitedHearts() && !quizCompleted) {

                Console.log("$base No more hearts. Finish!")
                showNoHearts()
                onProcessed()
                return
            }

            updateProgress()
            showNextQuestion()
            onProcessed()
        }

        // A wrong first-run answer is re-queued and, without unlimited hearts, costs one heart as
        // in the pairs path; continueWithHearts then runs with the new count. Other answers
        // continue with the fetched count.
        fun onAnswered(count: Long) {

            if (!isCorrect && !quizCompleted) {

                reAddCurrentQuestion()

                if (!hasUnlimitedHearts()) {

                    var hearts = (heartsOverride ?: count) - 1L

                    if (hearts < 0L) {

                        hearts = 0L
                    }

                    MainActivity.setHearts("GenericQuizActivity.onQuestionAnswered.2", hearts, object : Callback<Long> {

                        override fun onError(error: Throwable) {

                            updateHearts(hearts)
                            runOnUiThread { continueWithHearts(hearts) }
                        }

                        override fun onSuccess(data: Long) {

                            updateHearts(hearts)
                            runOnUiThread { continueWithHearts(hearts) }
                        }
                    })
                    return
                }
            }

            continueWithHearts(count)
        }

        // A failed hearts fetch continues as 0 hearts; both branches go back to the UI thread
        // before handling the answer.
        when (type) {

            QuizType.PAIRS, QuizType.PAIRS_AUDIO_TEXT, QuizType.PAIRS_IMAGE_AUDIO, QuizType.PAIRS_IMAGE_TEXT -> {

                MainActivity.runOnBackground(object : Callback<Long> {

                    override fun onError(error: Throwable) {

                        recordException(error)
                        runOnUiThread { onPairsAnswered(0L) }
                    }

                    override fun onSuccess(data: Long) {

                        runOnUiThread { onPairsAnswered(data) }
                    }
                })
            }

            else -> {

                MainActivity.runOnBackground(object : Callback<Long> {

                    override fun onError(error: Throwable) {

                        recordException(error)
                        runOnUiThread { onAnswered(0L) }
                    }

                    override fun onSuccess(data: Long) {

                        runOnUiThread { onAnswered(data) }
                    }
                })
            }
        }
    }

    private fun resetHeartsView(view: TextView) {

        view.text = ""
        // Unlimited hearts are shown as an icon instead of a count
        view.setCompoundDrawablesWithIntrinsicBounds(
            DesignR.drawable.ic_unlimited_hearts,
            0,
            0,
            0
        )
    }

    // Both outcomes go to handleHeartsRefresh, with an error counted as 0 hearts.
    internal class HeartsRefreshCallback(

        private val logTag: String,
        private val firstFlag: Boolean,
        private val activity: GenericQuizActivity<*>,
        private val callback: (Boolean) -> Unit,
        private val secondFlag: Boolean

    ) : ResultHandler<Long> {

        override fun onSuccess(data: Long) {

            handleHeartsRefresh(
                callback = callback,
                logTag = logTag,
                activity = activity,
                firstFlag = firstFlag,
                secondFlag = secondFlag,
                count = data,
            )
        }

        override fun onError(error: Throwable) {

            error.q0()

            handleHeartsRefresh(
                callback = callback,
                logTag = logTag,
                activity = activity,
                firstFlag = firstFlag,
                secondFlag = secondFlag,
                count = 0,
            )
        }
    }

    // Writes the backend hearts count into the given view.
    internal class HeartsCountCallback(

        private val logTag: String,
        private val activity: GenericQuizActivity<*>,
        private val view: TextView

    ) : ResultHandler<Long> {

        override fun onSuccess(data: Long) {

            Console.log("$logTag Backend hearts = $data")

            activity.c0 {

                view.text = data.toString()
            }
        }

        override fun onError(error: Throwable) {

            error.q0()
        }
    }

    // For a non-premium user the local count decides first: 0 opens the no-hearts popup unless the
    // refill popup is already visible, and any other count refreshes progress. With no local
    // count, the count is requested through BackendHeartsCallback. A premium user loses the local
    // count and gets the unlimited icon.
    internal class SubscriptionCheckCallback(

        private val logTag: String,
        private val activity: GenericQuizActivity<*>

    ) : ResultHandler<User?> {

        override fun onSuccess(data: User?) {

            if (data == null || !data.isPremium()) {

                val localHearts = activity.heartsOverride

                if (localHearts != null) {

                    if (localHearts == 0L) {

                        Console.log("$logTag No more hearts (local)")

                        val popupHearts = activity.refillPopup

                        if (popupHearts == null || !popupHearts.isVisible()) {

                            activity.showNoHearts()
                        }

                    } else activity.updateProgress()

                    Console.log("$logTag END")

                } else {

                    MainActivity.requestHeartsCount(BackendHeartsCallback(logTag, activity))
                }

            } else {

                Console.log("$logTag User has unlimited hearts")

                activity.heartsOverride = null

                activity.c0 {

                    activity.heartsText?.let { activity.resetHeartsView(it) }
                }

                Console.log("$logTag END")
            }
        }

        override fun onError(error: Throwable) {

            Console.error("$logTag ERROR: ${error.message}")
        }

        /**
         * Applies the same rule to the backend count: 0 opens the no-hearts popup unless it is
         * already visible, and any other count refreshes progress.
         */
        internal class BackendHeartsCallback(

            private val logTag: String,
            private val activity: GenericQuizActivity<*>

        ) : ResultHandler<Long> {

            override fun onSuccess(data: Long) {

                handleHeartsCount(data)
            }

            override fun onError(error: Throwable) {

                Console.error("$logTag ERROR: ${error.message}")
            }

            private fun handleHeartsCount(count: Long) {

                if (count == 0L) {

                    Console.log("$logTag No more hearts (backend)")

                    val popupHearts = activity.refillPopup

                    if (popupHearts == null || !popupHearts.isVisible()) {

                        activity.showNoHearts()
                    }

                } else activity.updateProgress()

                Console.log("$logTag END")
            }
        }
    }
}
