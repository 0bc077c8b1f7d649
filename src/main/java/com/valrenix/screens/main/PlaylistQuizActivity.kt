/*
 * Runs one playlist quiz: questions are queued, shown one fragment at a time by type, and each
 * answer adjusts hearts, may re-queue the question and is then stored through QuizzesManager.
 * onCreate checks hearts before bindIntentAndViews wires the screen, and onPlaylistQuizLoaded
 * fills the queues on a background thread before showNextQuestion starts. When the main queue
 * empties, bonus questions may be merged in; otherwise submit, performSubmit, finishSubmit and
 * sendAnswersToServer show the score and send stored answers. The submitting flag rejects
 * overlapping submissions, and answerWritten makes submission wait for the answer being stored. A
 * quiz opened as completed is a review whose answers only feed a local score.
 */
package com.valrenix.screens.main

import app.account.User
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import app.async.Callback
import com.android.billingclient.api.Purchase
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.execution.UiExecutor
import com.dalrovia.commons.extensions.executeDelayed
import com.dalrovia.commons.extensions.executeInBackground
import com.dalrovia.commons.extensions.executeOrReject
import com.dalrovia.commons.extensions.executeWithTimeout
import com.dalrovia.commons.extensions.hasValue
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.presentDialog
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.toast
import com.dalrovia.commons.extensions.waitWhile
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.progress.ProgressRefreshManager
import com.valrenix.api.managers.content.CurrentItem
import home.HomeVariant
import com.valrenix.api.managers.quizes.QuizListener
import com.valrenix.api.managers.quizes.QuizProgressBundle
import com.valrenix.api.managers.quizes.QuizzesManager
import com.valrenix.api.managers.subscriptions.Subscriptions
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.models.content.Quiz
import com.valrenix.api.models.content.QuizQuestions
import com.valrenix.core.transmission.YunoTransmissionManager
import com.valrenix.design.R as DesignR
import com.valrenix.player.PlayerService
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.popup.fragments.PopupNoHearts
import com.valrenix.screens.main.popup.fragments.QuizDonePopupFragment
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
import common.R as CommonR
import app.quiz.AnswerDto
import app.quiz.QuestionAnswerDto
import app.quiz.model.QuizProgress
import app.quiz2.QuizType
import app.events.LoadCallback
import texts.R as TextsR
import ui.R
import java.util.Queue
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Question fragments talk back through QuizFragmentView: they read getCurrentQuestion, report each
 * answer through onAnswerSubmitted and query hasNextQuestion. LoadCallback's loadAsync is routed
 * straight into submit.
 */
class PlaylistQuizActivity : HomeBaseActivity(), QuizFragmentView, LoadCallback {

    /**
     * Hearts count computed here after a wrong answer. When non-null it wins over the count from
     * MainActivity.obtainHearts, both for display and as the base for the next deduction. It is
     * kept across recreation through the saved instance state and dropped when the user turns out
     * to be premium.
     */
    private var heartsOverride: Long? = null

    private var heartsView: TextView? = null
    private var progressBar: LinearProgressIndicator? = null

    private var playlistQuiz: Quiz? = null

    private var quizId: String? = null

    /**
     * Becomes true once showLoading has moved the bonus questions into questionQueue.
     * hasNextQuestion reports it, and a wrong answer given while it is still false sets
     * wrongBeforeBonus.
     */
    private var bonusQueueLoaded: Boolean = false

    private var closeView: LinearLayout? = null

    /**
     * Question whose fragment is on screen. Wrong answers re-queue this exact object, so it must
     * still point at the answered question when the hearts callbacks run.
     */
    private var currentQuestion: QuizQuestions? = null
    private var previousQuestion: QuizQuestions? = null

    private var noHeartsPopup: PopupNoHearts? = null
    private var popupScore: QuizDonePopupFragment? = null

    /**
     * Number of answers given during this quiz session, used for the success rate.
     */
    private var numberOfAttempts: Int = 0

    /**
     * Set when a question was answered wrong before the bonus questions were loaded.
     * Not unlocked bonus questions are then shown only for a completed quiz.
     */
    private var wrongBeforeBonus: Boolean = false

    @JvmField
    internal val logTag: String = "Playlist quiz ::"

    /**
     * Read from the launch intent in onCreate. True means a review of a quiz finished earlier: no
     * hearts are deducted, answers are not stored or sent, and the score comes from answers
     * instead of the attempt count.
     */
    private var quizCompleted: Boolean = true

    /**
     * Both flags are atomic because loadPlaylistQuiz sets them on a background thread while
     * canShowBonusQuestions reads them from UI callbacks. bonusUnlocked comes from the playlist's
     * stored statuses, bonusAvailable from the quiz itself.
     */
    private var bonusUnlocked = AtomicBoolean()
    private var bonusAvailable = AtomicBoolean()

    private var quizTitle = ""
    private var imageUrl = ""
    private var slogan = ""

    /**
     * Concurrent queues because they are filled on a background thread and polled on the UI
     * thread. questionQueue holds what is left to show; wrong answers are appended to its end, so
     * they come back after the remaining questions, and its size drives the progress bar.
     */
    private val bonusQueue: Queue<QuizQuestions?> = ConcurrentLinkedQueue()
    private val questionQueue: Queue<QuizQuestions?> = ConcurrentLinkedQueue()

    /**
     * True from the start of performSubmit until the send finishes, fails or is rejected, or until
     * QuizzesManager reports progress; while true, submit refuses to start another submission.
     */
    private val submitting = AtomicBoolean()

    // False while an answer is being stored; submitting waits for it
    private val answerWritten = AtomicBoolean(true)

    /**
     * Filled only in review mode and emptied again for a question later answered right; read only
     * for logging.
     */
    private var wrongQuestionIds: MutableSet<String> = mutableSetOf()

    private var correctQuestionIds: MutableSet<String> = mutableSetOf()

    /**
     * One record per review-mode answer, with reviewedQuestionInSession 1 for a correct answer and
     * 0 for a wrong one; calculateScore counts the ones.
     */
    private val answers = CopyOnWriteArrayList<QuizProgress>()

    /**
     * Fixed first argument for ContentManager's getAnswersCount and setStoryAnswer calls.
     */
    private val playlistUuid = "playlist"

    /**
     * Set once the start event has been tracked, after which canLogQuizStart answers false, so the
     * event goes out at most once per activity instance.
     */
    private val quizStarted = AtomicBoolean()

    /**
     * Set of question IDs answered in this session, so answering the same question twice counts
     * once; its size feeds canLogQuizStart.
     */
    private val answeredQuestions = CopyOnWriteArraySet<UUID>()

    private val logPrefix = "Singular :: Quiz start :: playlist ::"

    private val viewModel: UserProgressViewModel by viewModels()

    /**
     * Registered in bindIntentAndViews and removed in onDestroy. A progress result only clears the
     * submitting flag; errors are logged.
     */
    private val quizProgressListener = object : QuizListener {

        override fun onSuccess(result: QuizProgressBundle) = onPlaylistQuizProgress(result)

        override fun onError(error: Throwable) = Console.error(error)
    }

    /**
     * Both outcomes only log and then run checkForSubscription again after 3000 ms. Added through
     * Subscriptions.accept and removed through Subscriptions.receive in onDestroy.
     */
    private val subscriptionCallback = object : Callback<List<Purchase>> {

        override fun onError(error: Throwable) {

            Console.error(
                "$logTag On subscriptions :: ERROR :: ${error.message}"
            )

            scheduleSubscriptionRefresh()
        }

        override fun onSuccess(data: List<Purchase>) {

            Console.log(
                "$logTag On subscriptions :: Count = ${data.size}"
            )

            scheduleSubscriptionRefresh()
        }

        private fun scheduleSubscriptionRefresh() {

            executeDelayed(3000L) {

                checkForSubscription()
            }
        }
    }

    /**
     * Showing a DialogFragment after the fragment manager has saved its state throws
     * IllegalStateException, so the popup is shown only while neither that state nor the
     * stateSaved flag says the state is saved.
     */
    private fun showRefillDialogInner() {

        if (!supportFragmentManager.isStateSaved && !stateSaved.get()) {

            noHeartsPopup?.show(supportFragmentManager, "RefillHears")
        }
    }

    /**
     * Result of the submit started together with the no-hearts popup. The popup is always released
     * from its busy state; on failure a toast appears outside review mode and the activity closes,
     * while on success the popup stays open.
     */
    private fun onNoHeartsSubmitted(submitted: Boolean) {

        Console.log("$logTag SUBMITTED (1)")

        noHeartsPopup?.setBusy(false)

        if (!submitted) {

            if (!quizCompleted) {

                runOnUiThread {

                    val message = getString(CommonR.string.submit_failed)

                    toast(message)
                }
            }

            logDismissal("onNoMoreHearts.submit.failed")
        }
    }

    /**
     * Runs on a background thread, since the ContentManager lookups return their results directly.
     * It fills both queues, then fetches hearts before the first question is shown; a failed fetch
     * still shows it, and the fetched count itself is not used here.
     */
    private fun loadPlaylistQuiz(data: Quiz) {

        var tag = "$logTag Playlist quiz obtained ::"

        val playlist = ContentManager.FACTORY.supply().getPlaylistByQuizId(data.id)
        val playlistId = playlist?.id

        Console.log("$tag START :: Playlist ID: $playlistId")

        if (playlistId != null) {

            tag = "$tag Is bonus unlocked check ::"

            Console.log("$tag START")

            val statuses = ContentManager.FACTORY.supply().obtainPlaylistQuizStatuses(playlistId)

            Console.log("$tag Statuses :: count=${statuses?.size ?: 0}")

            if (statuses != null) {

                // A single status with bonusQuestionsUnlocked true is enough, and the flag is only
                // ever set here, never cleared.
                statuses.forEach { status ->

                    if (status.bonusQuestionsUnlocked == true) {

                        Console.log("$tag BONUS UNLOCKED")

                        bonusUnlocked.set(true)
                    }
                }

                Console.log("$tag END: bonusUnlocked=$bonusUnlocked")
            }
        }

        // A missing flag on the quiz counts as no bonus questions.
        bonusAvailable.set(data.bonusQuestionsAvailable ?: false)

        Console.log(
            "$tag START: questions=${data.questions?.size}," +
                    " bonus=${data.bonusQuestions?.size}, bonusUnlocked=$bonusUnlocked," +
                    " bonusAvailable=$bonusAvailable"
        )

        playlistQuiz = data

        // Duplicates, judged by QuizQuestions equality, are skipped so each question is queued
        // once.
        data.questions
            ?.forEach {

                Console.log("$tag Question to be added: $it")

                if (questionQueue.contains(it)) {

                    Console.warning("$tag Question already in queue: $it")

                } else {

                    questionQueue.add(it)

                    Console.log("$tag Question has been added: $it")
                }
            }

        // Bonus questions are queued as they come; showLoading skips duplicates when it merges
        // them into questionQueue.
        data.bonusQuestions
            ?.forEach {

                bonusQueue.add(it)
            }

        MainActivity.obtainHearts(object : Callback<Long> {

            override fun onError(error: Throwable) {

                recordException(error)

                updateProgressUi()
                showNextQuestion()
            }

            override fun onSuccess(data: Long) {

                updateProgressUi()
                showNextQuestion()
            }
        })
    }

    /**
     * RESULT_OK is set on every exit through logDismissal, including those that follow a failed
     * submission.
     */
    private fun finishActivity() {

        setResult(RESULT_OK)
        finish()
    }

    private fun logDismissal(from: String) {

        Console.log("$logTag Finish :: From='$from'")
        finishActivity()
    }

    /**
     * Last step of an answer, run after hearts handling. Review answers are not stored. multiple
     * is true for more than one answer unless the type is FILL_IN_BLANK or ORDER_ITEMS: a PAIRS
     * answer with 3 answers is stored as 3 entries, an ORDER_ITEMS answer with 3 as one.
     */
    private fun handleAnswerResult(
        status: String,
        questionAnswerDto: QuestionAnswerDto,
        quizType: QuizType
    ) {

        if (quizCompleted) {

            Console.log("$status Quiz completed already")

            return
        }

        val multiple = (questionAnswerDto.answers?.size ?: 0) > 1 &&
                quizType != QuizType.FILL_IN_BLANK &&
                quizType != QuizType.ORDER_ITEMS

        // A rejected save still marks the answer as written through onAnswerError, so a waiting
        // performSubmit is released instead of running into its 60 second limit.
        executeOrReject({ throwable ->

            onAnswerError(throwable)

        }) {

            saveAnswerByType(multiple, questionAnswerDto)
        }
    }

    private fun onAnswerError(throwable: Throwable) {

        recordException(throwable)

        setAnswerWriting(
            from = "onQuestionAnswered.rejected",
            value = true
        )
    }

    /**
     * answerWritten becomes true only after the store calls have returned, which is what lets a
     * waiting performSubmit go on.
     */
    private fun saveAnswerByType(
        multiple: Boolean,
        questionAnswerDto: QuestionAnswerDto
    ) {

        if (multiple) {

            saveMultiple(questionAnswerDto)

        } else {

            saveSingle(questionAnswerDto)
        }

        setAnswerWriting(
            from = "onQuestionAnswered.end",
            value = true
        )
    }

    /**
     * Both branches fetch the hearts count and treat a failed fetch as 0. Pairs types go to
     * onPairsHeartsObtained, which neither re-queues nor advances after a wrong answer; every
     * other type goes to onQuestionHeartsObtained. onDone runs after either path, so the answer is
     * stored after hearts are settled.
     */
    private fun handleHeartsForType(
        quizType: QuizType,
        status: String,
        isCorrect: Boolean,
        onDone: () -> Unit
    ) {

        when (quizType) {

            QuizType.PAIRS_AUDIO_TEXT,
            QuizType.PAIRS_IMAGE_AUDIO,
            QuizType.PAIRS_IMAGE_TEXT,
            QuizType.PAIRS -> MainActivity.obtainHearts(object : Callback<Long> {

                override fun onError(error: Throwable) {

                    recordException(error)

                    onPairsHeartsObtained(status, isCorrect, onDone, 0L)
                }

                override fun onSuccess(data: Long) {

                    onPairsHeartsObtained(status, isCorrect, onDone, data)
                }
            })

            else -> MainActivity.obtainHearts(object : Callback<Long> {

                override fun onError(error: Throwable) {

                    recordException(error)

                    onQuestionHeartsObtained(status, isCorrect, onDone, 0L)
                }

                override fun onSuccess(data: Long) {

                    onQuestionHeartsObtained(status, isCorrect, onDone, data)
                }
            })
        }
    }

    /**
     * Uses hearts <= 0, so a count at or below zero shows the no-hearts popup for a non-premium
     * user, in review mode too. The same pairs fragment stays on screen.
     */
    private fun afterPairsHeartsUpdate(status: String, onDone: () -> Unit, hearts: Long) {

        updateProgressUi()

        if (hearts <= 0L && !isUnlimitedHearts()) {

            Console.log("$status No more hearts")

            showNoHeartsPopup()
        }

        onDone()
    }

    /**
     * The popup needs exactly 0 hearts, a non-premium user and an unfinished quiz. The next
     * question is shown even when the popup opens.
     */
    private fun afterHeartsUpdate(status: String, onDone: () -> Unit, hearts: Long) {

        if (hearts == 0L && !isUnlimitedHearts() && !quizCompleted) {

            Console.log("$status LIFE :: HEARTS :: No more hearts. Finish! (2)")

            showNoHeartsPopup()
        }

        updateProgressUi()
        showNextQuestion()

        onDone()
    }

    /**
     * For a wrong answer outside review mode and without unlimited hearts, one heart is taken:
     * with no override and a count of 3 the new value is 2; with 0 it becomes -1, is clamped to 0
     * and the popup follows. Both setHearts outcomes continue with the locally computed value.
     */
    private fun onPairsHeartsObtained(
        status: String,
        isCorrect: Boolean,
        onDone: () -> Unit,
        count: Long
    ) {

        Console.log("$status LIFE :: HEARTS :: On LIFE :: HEARTS :: Count = $count (1)")

        if (!isCorrect) {

            // The local override is preferred, so consecutive wrong answers keep counting down
            // from the last value computed here.
            var hearts = heartsOverride ?: count

            if (!isUnlimitedHearts() && !quizCompleted) {

                hearts -= 1L

                if (hearts < 0L) {

                    hearts = 0L
                }

                Console.log(
                    "$status LIFE :: HEARTS :: Loosing heart (1) ${hearts + 1L} -> $hearts"
                )

                MainActivity.setHearts(
                    "PlaylistQuizActivity.onQuestionAnswered.1",
                    hearts,
                    object : Callback<Long> {

                        override fun onError(error: Throwable) {

                            recordException(error)

                            updateHeartsCount(hearts)
                            afterPairsHeartsUpdate(status, onDone, hearts)
                        }

                        override fun onSuccess(data: Long) {

                            updateHeartsCount(hearts)
                            afterPairsHeartsUpdate(status, onDone, hearts)
                        }
                    }
                )

                return
            }

            afterPairsHeartsUpdate(status, onDone, hearts)
            return
        }

        // A correct answer with 0 hearts, which includes a failed fetch, opens the no-hearts popup
        // for a non-premium user instead of advancing.
        if (count == 0L && !isUnlimitedHearts()) {

            Console.log("$status LIFE :: HEARTS :: No more hearts. Finish!")

            showNoHeartsPopup()
            onDone()
            return
        }

        updateProgressUi()
        showNextQuestion()
        onDone()
    }

    /**
     * For a wrong answer outside review mode the current question goes back to the end of the
     * queue, unless it is already there, and a heart is taken. Example: A answered wrong with B
     * and C left gives B, C, A; with 1 heart the count drops to 0, the popup opens and B is still
     * shown next.
     */
    private fun onQuestionHeartsObtained(
        status: String,
        isCorrect: Boolean,
        onDone: () -> Unit,
        count: Long
    ) {

        Console.log("$status LIFE :: HEARTS :: On LIFE :: HEARTS :: Count = $count (2)")

        if (!isCorrect) {

            if (!quizCompleted) {

                Console.debug("$status Question to be re-added: $currentQuestion")

                // onAnswerSubmitted has already re-queued a wrong bonus-flagged question, so this
                // check keeps it from being queued twice.
                if (questionQueue.contains(currentQuestion)) {

                    Console.warning("$status Question already in queue: $currentQuestion")

                } else {

                    questionQueue.add(currentQuestion)

                    Console.log("$status Question has been added: $currentQuestion")
                }

                if (!isUnlimitedHearts()) {

                    // Same clamped decrement as for pairs, starting from the override when one
                    // exists.
                    var hearts = (heartsOverride ?: count) - 1L

                    if (hearts < 0L) {

                        hearts = 0L
                    }

                    Console.log(
                        "$status LIFE :: HEARTS :: Loosing heart (2) ${hearts + 1L} -> $hearts - 1}"
                    )

                    MainActivity.setHearts(
                        "PlaylistQuizActivity.onQuestionAnswered.2",
                        hearts,
                        object : Callback<Long> {

                            override fun onError(error: Throwable) {

                                recordException(error)

                                updateHeartsCount(hearts)
                                afterHeartsUpdate(status, onDone, hearts)
                            }

                            override fun onSuccess(data: Long) {

                                updateHeartsCount(hearts)
                                afterHeartsUpdate(status, onDone, hearts)
                            }
                        }
                    )

                    return
                }

                // Unlimited hearts, review mode and correct answers all pass the fetched count on
                // unchanged.
                afterHeartsUpdate(status, onDone, count)
                return
            }

            afterHeartsUpdate(status, onDone, count)
            return
        }

        afterHeartsUpdate(status, onDone, count)
    }

    /**
     * quizId is parsed as a UUID, which fails for a malformed identifier; that failure surfaces
     * inside the block run by handleAnswerResult.
     */
    private fun saveSingle(questionDto: QuestionAnswerDto) {

        Console.log(
            "Question answered :: SINGLE ::" +
                    " Success, answers size: ${questionDto.answers?.size ?: 0}"
        )

        Console.log(
            "Question answered :: SINGLE ::" +
                    " $quizId -> ${questionDto.answers?.size ?: 0}"
        )

        QuizzesManager.Companion
            .supply()
            .addQuestionAnswer(
                UUID.fromString(quizId),
                questionDto
            )
    }

    /**
     * Synchronized on the activity, as isSubmitting is, so a read never interleaves with a write
     * between the two log lines.
     */
    @Synchronized
    private fun setSubmitting(from: String, value: Boolean) {

        Console.log(
            "Submit :: Set :: From = '$from' ::" +
                    " START: ${submitting.get()}" +
                    " into $value"
        )

        submitting.set(value)

        Console.log(
            "Submit :: Set :: From = '$from' :: END: ${submitting.get()}"
        )
    }

    /**
     * Unlimited-hearts look: no number, only the unlimited icon drawn at the start of the view.
     */
    private fun resetHeartsView(view: TextView) {

        view.text = ""
        view.setCompoundDrawablesWithIntrinsicBounds(
            DesignR.drawable.unlimited, 0, 0, 0
        )
    }

    /**
     * Shows the first question after showLoading has merged the bonus questions. An empty queue
     * ends the quiz as finished, a successful submission broadcasts that data was sent, and a
     * failed one toasts outside review mode and closes. An unknown type skips ahead through
     * showNextQuestion.
     */
    private fun showBonusQuestion(tag: String) {

        onUiThread {

            updateProgressUi()
        }

        currentQuestion = questionQueue.poll()

        if (currentQuestion == null) {

            Console.log("$logTag No bonus questions to show, finishing")

            submit(
                from = "Show bonus questions",
                finished = true
            ) { submitted ->

                if (submitted) {

                    Console.log("$logTag SUBMITTED (1)")

                    broadcastQuizDataSent()

                } else {

                    if (!quizCompleted) {

                        runOnUiThread {

                            val message = getString(CommonR.string.submit_failed)

                            toast(message)
                        }
                    }

                    logDismissal("showBonusQuestions.submit.failed")
                }
            }

            return
        }

        Console.log("$tag Show bonus question")

        currentQuestion?.type?.let { type ->

            val data: Fragment? = when (QuizType.fromType(type)) {

                QuizType.YES_NO -> QuizYesNoFragment()

                QuizType.GENERAL -> QuizGeneralFragment()

                QuizType.FILL_IN_BLANK -> FillInBlankFragment()

                QuizType.SELECT_OBJECT -> FragmentQuizSelectObject()

                QuizType.IMAGE -> QuizImageFragment()

                QuizType.ORDER_ITEMS -> QuizOrderItemsFragment()

                QuizType.AUDIO -> QuizAudioFragment()

                QuizType.PAIRS_AUDIO_TEXT,
                QuizType.PAIRS_IMAGE_AUDIO,
                QuizType.PAIRS_IMAGE_TEXT,
                QuizType.PAIRS -> QuizPairsFragment()

                else -> {

                    showNextQuestion()
                    null
                }
            }

            data?.let {

                onUiThread {

                    replaceQuizFragment(it)
                }
            }
        }
    }

    /**
     * commitAllowingStateLoss commits without throwing after state has been saved; such a
     * transaction can be lost if the activity is later restored.
     */
    private fun replaceQuizFragment(fragment: Fragment) {

        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.quiz_container,
                fragment
            )
            .commitAllowingStateLoss()
    }

    /**
     * The whole step is posted to the UI executor, so polling the queue and swapping the fragment
     * happen on the UI thread whichever thread calls it, including the background thread of
     * loadPlaylistQuiz.
     */
    @SuppressLint("CommitTransaction")
    private fun showNextQuestion() {

        UiExecutor.UI.execute(Runnable {

            val tag = "$logTag Show next question ::"

            Console.log("$tag ${questionQueue.size}")

            previousQuestion = currentQuestion

            val next = questionQueue.poll()
            currentQuestion = next

            if (next == null) {

                // Bonus questions are offered only once the main queue is empty, so they come
                // after every regular question, re-queued wrong ones included.
                if (!bonusQueue.isEmpty() && canShowBonusQuestions()) {

                    showBonusQuestions()
                    return@Runnable
                }

                Console.log("$tag No more questions, finishing")

                submit(
                    from = "Show next question :: No more questions" +
                            " :: Finishing ::",
                    finished = true
                ) { submitted ->

                    if (submitted) {

                        Console.log("$tag SUBMITTED (1)")

                        broadcastQuizDataSent()

                    } else {

                        if (!quizCompleted) {

                            runOnUiThread {

                                val message = getString(CommonR.string.submit_failed)

                                toast(message)
                            }
                        }

                        logDismissal("showNextQuestion.submit.failed")
                    }
                }

                return@Runnable
            }

            val type = next.type ?: return@Runnable

            val data: Fragment? = when (QuizType.fromType(type)) {

                QuizType.YES_NO -> QuizYesNoFragment()

                QuizType.GENERAL -> QuizGeneralFragment()

                QuizType.FILL_IN_BLANK -> FillInBlankFragment()

                QuizType.SELECT_OBJECT -> FragmentQuizSelectObject()

                QuizType.IMAGE -> QuizImageFragment()

                QuizType.ORDER_ITEMS -> QuizOrderItemsFragment()

                QuizType.AUDIO -> QuizAudioFragment()

                QuizType.PAIRS_AUDIO_TEXT,
                QuizType.PAIRS_IMAGE_AUDIO,
                QuizType.PAIRS_IMAGE_TEXT,
                QuizType.PAIRS -> QuizPairsFragment()

                else -> {

                    // The unknown question has already been polled, so it is dropped and the next
                    // one is shown.
                    Console.error("$tag Unknown quiz type: $type")

                    showNextQuestion()
                    null
                }
            }

            // The replacement is skipped when either the fragment manager or the stateSaved flag
            // reports saved state, and an IllegalStateException from the commit is only recorded.
            if (data != null && !supportFragmentManager.isStateSaved) {

                try {

                    if (!stateSaved.get()) {

                        supportFragmentManager
                            .beginTransaction()
                            .replace(
                                R.id.quiz_container,
                                data
                            )
                            .commitAllowingStateLoss()
                    }

                } catch (e: IllegalStateException) {

                    recordException(e)
                }
            }
        })
    }

    /**
     * Broadcast through the application context after a successful submission, with the action
     * string as the only content.
     */
    private fun broadcastQuizDataSent() {

        BaseApplication.obtainContext()
            .sendBroadcast(Intent("Quiz.Data.Sent"))
    }

    /**
     * Review mode scores by correct answers, otherwise by attempts. Example: 5 questions answered
     * in 7 attempts gives 5 / 7 * 100 = 71.4, truncated to "71%"; a review with 4 of 5 correct
     * gives "80%".
     */
    private fun showScorePopup() {

        val tag = "$logTag Calculate and show popup score ::"

        Console.log("$tag START")

        val totalQuestions = playlistQuiz?.questions?.size ?: 0
        val score = (if (quizCompleted) calculateScore(totalQuestions) else calculateSuccessRate(totalQuestions)).toString()
            .plus("%")

        Console.log("$tag Showing the popup :: Score: $score")

        onUiThread {

            showScorePopupUi(score, tag)
        }
    }

    /**
     * Marks the submission as running, waits up to 60 seconds for the current answer to be stored,
     * returns early for an unfinished quiz with nothing stored, tracks the finish event, fetches
     * hearts and hands over to finishSubmit. Either a false result from executeWithTimeout or an
     * answer still unwritten reports failure.
     */
    private fun performSubmit(
        status: String,
        onSubmit: (Boolean) -> Unit,
        finished: Boolean
    ) {

        setSubmitting(
            from = "submit.start",
            value = true
        )

        if (!executeWithTimeout(
                {

                    // The waiting block returns the final state of answerWritten, which
                    // executeWithTimeout's result reflects.
                    if (!answerWritten.get()) {

                        Console.warning("$status ANSWER IS NOT WRITTEN YET")
                    }

                    waitWhile {

                        !answerWritten.get()
                    }

                    if (answerWritten.get()) {

                        Console.log("$status ANSWER IS WRITTEN")

                    } else {

                        Console.error("$status ANSWER IS NOT WRITTEN")
                    }

                    answerWritten.get()
                },
                60L,
                TimeUnit.SECONDS,
                "$status Writing answers ::"
            )
        ) {

            onSubmit(false)
            return
        }

        if (!answerWritten.get()) {

            Console.error("$status ANSWER NOT WRITTEN")

            onSubmit(false)
            return
        }

        // Nothing stored for an unfinished quiz: clear its entry and report success
        if (!finished && !quizCompleted) {

            // An exception while checking the stored answers is only recorded, and the normal path
            // below runs instead.
            try {

                val id = quizId

                if (id != null) {

                    val quizUuid = UUID.fromString(id)
                    val quizzesManager = QuizzesManager.Companion
                    val progressBundle = quizzesManager.supply().getData()
                    val answers = progressBundle?.quizAnswers?.get(quizUuid)

                    // An absent entry and an empty one are handled alike: the key is removed and
                    // the bundle pushed back, so no empty entry for this quiz stays stored.
                    if (answers.isNullOrEmpty()) {

                        Console.log("$status No answers to submit after waiting")

                        progressBundle?.quizAnswers?.remove(quizUuid)

                        if (progressBundle != null) {

                            quizzesManager.supply().pushData(progressBundle)
                        }

                        onSubmit(true)
                        return
                    }
                }

            } catch (e: Exception) {

                recordException(e)
            }
        }

        // The finish event is tracked only for a finished quiz that is not a review, and before
        // sending, so it goes out even if the send later fails.
        if (finished && !quizCompleted) {

            trackEvent("finished_playlist_quiz_at")
        }

        // The count decides in finishSubmit whether the score popup appears; a failed fetch counts
        // as 0.
        MainActivity.obtainHearts(object : Callback<Long> {

            override fun onError(error: Throwable) {

                recordException(error)

                finishSubmit(finished, status, onSubmit, 0L)
            }

            override fun onSuccess(data: Long) {

                finishSubmit(finished, status, onSubmit, data)
            }
        })
    }

    /**
     * Hides the question container and shows the result dialog. The count argument is "0" in
     * review mode and the number of original questions otherwise; a null popup from newInstance
     * shows nothing.
     */
    private fun showScorePopupUi(score: String, tag: String) {

        findViewById<View>(R.id.quiz_container)
            ?.visibility = View.GONE

        val popup = QuizDonePopupFragment.newInstance(
            playlistQuiz?.title ?: "",
            "",
            playlistQuiz?.image ?: "",
            if (quizCompleted) "0" else countQuestionsText(),
            score,
            false
        )

        popupScore = popup
        popup?.show(supportFragmentManager, "DF_PlaylistQuiz_Success")

        Console.log(
            "$tag Showing the popup :: END :: Visible = ${popupScore?.isVisible}"
        )
    }

    /**
     * Three cases: a finished quiz with hearts left, or with unlimited hearts, shows the score
     * popup; a closed unfinished quiz shows nothing; a finished quiz with 0 hearts only logs an
     * error. The answers are sent in every case, and the popup appears before the send result is
     * known.
     */
    private fun finishSubmit(
        finished: Boolean,
        status: String,
        onSubmit: (Boolean) -> Unit,
        count: Long
    ) {

        if (finished && (count != 0L || isUnlimitedHearts())) {

            Console.log("$status Calculating score and showing the popup")

            showScorePopup()

        } else if (!finished) {

            Console.log("$status Quiz closed without completion, skipping popup")

        } else {

            Console.error("$status No hearts to submit the data")
        }

        // A rejected send and any throwable both clear the submitting flag and report failure, so
        // onSubmit is called on every path.
        try {

            executeOrReject({

                setSubmitting(
                    from = "submit.onRejected",
                    value = false
                )

                onSubmit(false)

            }) {

                sendAnswersToServer(status, onSubmit, finished)
            }

        } catch (throwable: Throwable) {

            recordException(throwable)

            setSubmitting(
                from = "submit.end.onThrowable",
                value = false
            )

            onSubmit(false)
        }
    }

    /**
     * Counts only the quiz's original questions, not re-queued or bonus ones.
     */
    private fun countQuestionsText() = (playlistQuiz?.questions?.size ?: 0).toString()

    /**
     * Returns 0 when the quiz has no questions or questions are still queued, as for a quiz closed
     * early. Otherwise questions divided by attempts: 10 questions in 12 attempts gives 83, and a
     * run without mistakes gives 100.
     */
    private fun calculateSuccessRate(totalQuestions: Int): Int {

        Console.log(
            "Calculate success rate :: START: " +
                    "totalQuestions:$totalQuestions numberOfAttempts $numberOfAttempts"
        )

        return if (totalQuestions == 0) 0
        else if (questionQueue.size > 0) 0
        else (((totalQuestions.toDouble() / numberOfAttempts) * 100))
            .toInt()
    }

    /**
     * Review mode reports failure right away. Otherwise stored answers for this quiz are sent;
     * with none stored, the empty entry is cleared and the send counts as successful. A successful
     * finished send starts a background refresh, a failed one presents an error dialog, and every
     * path clears submitting and calls onSubmit.
     */
    private fun sendAnswersToServer(
        status: String,
        onSubmit: (Boolean) -> Unit,
        completeQuiz: Boolean
    ) {

        if (quizCompleted) {

            Console.warning("$status Answers not sent for completed quiz")

            setSubmitting(
                from = "submit.end.isCompleted=true",
                value = false
            )

            onSubmit(false)
            return
        }

        val id = quizId

        if (id != null) {

            val quizUuid = UUID.fromString(id)
            val manager = QuizzesManager.Companion
            val bundle = manager.supply().getData()
            val answers = bundle?.quizAnswers?.get(quizUuid)
            val sent: Boolean

            if (!answers.isNullOrEmpty()) {

                sent = YunoTransmissionManager.sendQuizAnswers(false, quizUuid)

            } else {

                // Failures while clearing the empty entry are ignored and the send still counts as
                // successful.
                try {

                    bundle?.quizAnswers?.remove(quizUuid)

                    if (bundle != null) {

                        manager.supply().pushData(bundle)
                    }

                } catch (_: Exception) {

                }

                Console.log("$status No answers to send, cleared storage")

                sent = true
            }

            if (sent) {

                Console.log("$status Sent answers :: SUCCESS")

                if (completeQuiz && !quizCompleted) {

                    triggerBackgroundRefreshAfterSubmit()
                }

            } else {

                Console.error("$status Sent answers :: FAILURE")

                val errorTitle = getString(TextsR.string.sending_failed_title)

                val errorMessage = getString(TextsR.string.sending_failed_message)

                // presentDialog is given two alternatives: one broadcasts the title and message
                // for a dialog shown elsewhere, the other shows the error in this activity and
                // closes it when dismissed.
                presentDialog(
                    {

                        showSendErrorDialog(
                            status,
                            errorTitle,
                            errorMessage,
                            this
                        )
                    },
                    {

                        showErrorDialogPresented(
                            status,
                            this,
                            errorTitle,
                            errorMessage
                        )
                    }
                )
            }

            setSubmitting(
                from = "submit.end",
                value = false
            )

            onSubmit(sent)
        }

        // quizId is assigned only in onCreate, so this branch and the one above are exclusive and
        // onSubmit runs once.
        if (quizId == null) {

            setSubmitting(
                from = "submit.end.noId",
                value = false
            )

            onSubmit(false)
        }
    }

    /**
     * Counts review answers marked 1 and divides by the original question count, truncating: 3
     * correct of 4 questions gives 75, 0 questions gives 0.
     */
    private fun calculateScore(totalQuestions: Int): Int {

        return if (totalQuestions == 0) 0
        else {

            val correctAnswers = if (answers.isEmpty().not()) answers.count { (it.reviewedQuestionInSession ?: 0L) == 1L }
            else 0

            (correctAnswers.toDouble() / totalQuestions * 100).toInt()
        }
    }

    /**
     * The action and extra keys are plain strings and must match whatever receiver handles this
     * broadcast.
     */
    private fun showSendErrorDialog(
        status: String,
        errorTitle: String,
        errorMessage: String,
        activity: PlaylistQuizActivity
    ) {

        Console.log("$status Error dialog to be presented")

        val broadcast = Intent("MainActivity.Broadcast.Action.Dialog.Error")

        broadcast.putExtra("MainActivity.Broadcast.Extra.Dialog.Title", errorTitle)

        broadcast.putExtra("MainActivity.Broadcast.Extra.Dialog.Message", errorMessage)

        activity.sendBroadcast(broadcast)
    }

    /**
     * Answers true only if the start event has not been logged and neither this session nor the
     * stored history has any answered question: session 0 and history 0 give max 0 and true, while
     * either count above 0 gives false. A failed history lookup answers true.
     */
    private fun canLogQuizStart(callback: Callback<Boolean>) {

        val tag = "$logPrefix Can log ::"

        Console.log("$tag START")

        if (quizStarted.get()) {

            Console.log("$tag Already logged")

            callback.onSuccess(false)

            return
        }

        val answered = getAnsweredCount()

        Console.log("$tag Answered = $answered")

        val historyCallback = object : Callback<Int> {

            override fun onSuccess(data: Int) {

                val maxOfAnsweredOrHistory = kotlin.math.max(answered, data)

                Console.log("$tag History = $data, Max = $maxOfAnsweredOrHistory")

                callback.onSuccess(maxOfAnsweredOrHistory == 0)
            }

            override fun onError(error: Throwable) {

                Console.error("$tag History :: ERROR: ${error.message}")

                callback.onSuccess(true)
            }
        }

        // A null quizId skips the lookup and goes through the error path below, which also answers
        // true.
        quizId?.let { uuid ->

            Console.log("$tag Get answered history count :: Quiz Id = '$uuid'")

            fetchAnsweredHistoryCount(uuid, historyCallback)
        }

        if (quizId == null) {

            Console.error("$tag ERROR: Null playlist quiz Id")

            historyCallback.onError(
                IllegalArgumentException(
                    "Null playlist quiz Id"
                )
            )
        }
    }

    /**
     * Shows the error inside this activity; dismissing it closes the quiz through logDismissal.
     */
    private fun showErrorDialogPresented(
        status: String,
        activity: PlaylistQuizActivity,
        errorTitle: String,
        errorMessage: String
    ) {

        Console.log("$status Error dialog presented")

        activity.showErrorMessage(
            errorTitle,
            errorMessage
        ) { activity.logDismissal("PlaylistQuizSendingFailed") }
    }

    /**
     * Unlocked bonus questions are always allowed. Available but locked ones are allowed when no
     * answer was wrong before they were loaded, or in review mode; otherwise none. Example:
     * unlocked false, available true, one wrong answer in a normal run gives false.
     */
    private fun canShowBonusQuestions(): Boolean {

        val tag = "$logTag Can show bonus questions ::"

        Console.log(
            "$tag bonusUnlocked = ${bonusUnlocked.get()}, " +
                    "bonusAvailable = ${bonusAvailable.get()}, " +
                    "wrongQuestion=${wrongQuestionIds.size}"
        )

        return if (bonusUnlocked.get()) true
        else if (bonusAvailable.get()) {

            !wrongBeforeBonus || quizCompleted

        } else false
    }

    /**
     * The result is only logged. It runs on every resume and again 3000 ms after each subscription
     * callback.
     */
    private fun checkForSubscription() {

        val tag = "$logTag CHECK FOR SUBSCRIPTION ::"

        Console.log("$tag START")

        UserManager.Companion
            .supply()
            .checkSubscription(
                "genericQuizActivity.checkForSubscription",
                object : Callback<Boolean> {

                    override fun onSuccess(data: Boolean) {

                        Console.log("$tag END :: Subscribed = $data")
                    }

                    override fun onError(error: Throwable) {

                        Console.error("$tag ERROR: ${error.message}")
                    }
                }
            )
    }

    private fun getAnsweredCount(): Int {

        val tag = "$logPrefix Get answers count ::"
        val count = answeredQuestions.size

        Console.log("$tag END :: Count = $count")

        return count
    }

    /**
     * A blank identifier is reported to the callback as an IllegalArgumentException; an identifier
     * that is not a valid UUID is only recorded.
     */
    private fun fetchAnsweredHistoryCount(
        quizId: String,
        callback: Callback<Int>
    ) {

        val tag = "$logPrefix Get answers history count ::"

        Console.log("$tag START")

        if (hasValue(quizId)) {

            Console.log("$tag Quiz Id = '$quizId'")

            try {

                val uuid = UUID.fromString(quizId)

                fetchHistoryByUuid(uuid, callback)

            } catch (e: Exception) {

                Console.error("$tag ERROR: ${e.message}")

                recordException(e)
            }

        } else {

            Console.error("$tag ERROR: Empty identifier for the quiz")

            callback.onError(
                IllegalArgumentException(
                    "Empty identifier for the quiz"
                )
            )
        }
    }

    /**
     * true means the answer is stored and a waiting submission may go on; false holds it back.
     */
    private fun setAnswerWriting(from: String, value: Boolean) {

        Console.log("$logTag Toggle answer writing :: $from START: $value")

        answerWritten.set(value)

        Console.log("$logTag Toggle answer writing :: $from END: ${answerWritten.get()}")
    }

    /**
     * A synchronous exception from getAnswersCount is passed to the callback as an error.
     */
    private fun fetchHistoryByUuid(
        uuid: UUID,
        callback: Callback<Int>
    ) {

        val tag = "$logPrefix Get answers history" +
                " count :: with UUID ::"

        Console.log("$tag START")

        try {

            Console.log("$tag Obtaining")

            ContentManager.FACTORY
                .supply()
                .getAnswersCount(
                    playlistUuid,
                    uuid,
                    callback
                )

        } catch (e: Exception) {

            Console.error("$tag ERROR: ${e.message}")

            callback.onError(e)
        }
    }

    /**
     * Needs quizId, and a non-blank questionId, that parse as UUIDs; a parse failure is recorded
     * and nothing is tracked. The question is counted in answeredQuestions before the tracking
     * request is made.
     */
    private fun trackAnswer(questionId: String) {

        val tag = "$logPrefix Track ::"

        Console.log("$tag START")

        if (hasValue(quizId)) {

            try {

                val uuid = UUID.fromString(quizId)

                Console.log("$tag Quiz Id = '$uuid'")

                if (hasValue(questionId)) {

                    answeredQuestions.add(UUID.fromString(questionId))
                }

                trackAnswerWithUuid(uuid, questionId)

            } catch (e: Exception) {

                Console.error("$tag ERROR: ${e.message}")

                recordException(e)
            }

            return
        }

        Console.error("$tag ERROR: No quiz Id")
    }

    /**
     * The tracking request runs after the start-event decision, whatever that decision is.
     */
    private fun trackAnswerWithUuid(
        playlistQuizUuid: UUID,
        answeredUuid: String
    ) {

        val tag = "$logPrefix Track :: with UUID ::"

        Console.log("$tag START")

        logQuizStart {

            trackQuizStartRequest(
                tag = tag,
                uuid = playlistQuizUuid,
                identifier = answeredUuid
            )
        }
    }

    /**
     * A premium current user has unlimited hearts; with no current user hearts are limited.
     */
    private fun isUnlimitedHearts(): Boolean {

        val user = YunoActivity.currentUser()

        return user != null && user.isPremium()
    }

    /**
     * Sends the quiz and question identifiers through setStoryAnswer; the result is only logged
     * and exceptions are not passed on.
     */
    private fun trackQuizStartRequest(
        tag: String,
        uuid: UUID,
        identifier: String
    ) {

        try {

            Console.log("$tag TRACK")

            ContentManager.FACTORY
                .supply()
                .setStoryAnswer(
                    playlistUuid,
                    uuid,
                    identifier,
                    object : Callback<Boolean> {

                        override fun onSuccess(data: Boolean) {

                            Console.log("$tag END :: Tracked = $data")
                        }

                        override fun onError(error: Throwable) {

                            Console.error("$tag ERROR: ${error.message}")
                        }
                    }
                )

        } catch (e: Exception) {

            Console.error("$tag ERROR: ${e.message}")

            Console.error(e)
        }
    }

    /**
     * showLoading sets isBonus to false on each question it merges from bonusQueue, so those are
     * no longer flagged afterwards.
     */
    private fun isQuestionFlagged(question: QuizQuestions?): Boolean =
        question?.payload?.isBonus == true

    /**
     * Runs on a background thread after a finished quiz was sent: progress is refreshed, then the
     * homepage variant and the current item are requested; their results are only logged, and
     * exceptions thrown here are recorded.
     */
    private fun triggerBackgroundRefreshAfterSubmit() {

        val status = "$logTag Background refresh after submit ::"

        Console.log("$status START - Triggering refresh AFTER quiz answers were sent")

        executeInBackground {

            try {

                ProgressRefreshManager.Companion
                    .supply()
                    .refreshProgress("playlist_quiz_completed_background", true, true)

                Console.log(
                    "CURRENT_ITEM_DEBUG :: PlaylistQuiz triggerBackgroundRefreshAfterSubmit :: " +
                            "Starting async fetch"
                )

                ContentManager.FACTORY.supply()
                    .getHomepageVariant(object : Callback<List<HomeVariant>> {

                        override fun onSuccess(data: List<HomeVariant>) {

                            Console.log("$status Content fetched :: $data")
                        }

                        override fun onError(error: Throwable) {

                            Console.error("$status Content fetch ERROR: ${error.message}")
                        }
                    })

                Console.log(
                    "CURRENT_ITEM_DEBUG :: PlaylistQuiz :: " +
                            "Calling obtainCurrentItem (async)"
                )

                ContentManager.FACTORY.supply()
                    .fetchContent(object : Callback<CurrentItem> {

                        override fun onSuccess(data: CurrentItem) {

                            Console.log("$status Current item obtained")
                        }

                        override fun onError(error: Throwable) {

                            Console.error("$status Current item ERROR: ${error.message}")
                        }
                    })

                Console.log("$status END - Background refresh completed successfully")

            } catch (e: Exception) {

                Console.error("$status ERROR - Background refresh failed: ${e.message}")

                recordException(e)
            }
        }
    }

    @Synchronized
    private fun isSubmitting(): Boolean {

        val get = submitting.get()

        Console.log("Submit :: Get :: Value = $get")

        return get
    }

    /**
     * The runnable runs exactly once, after either callback. The start event is tracked only
     * outside review mode and when canLogQuizStart answers true.
     */
    private fun logQuizStart(runnable: Runnable) {

        val tag = "$logPrefix Log quiz start ::"

        Console.log("$tag START")

        val callback = object : Callback<Boolean> {

            override fun onError(error: Throwable) {

                Console.error("$tag ERROR: ${error.message}")

                Console.error(error)

                runnable.run()
            }

            override fun onSuccess(data: Boolean) {

                if (!quizCompleted && data) {

                    trackEvent("started_playlist_at")

                    quizStarted.set(true)

                    Console.log("$tag END")

                } else {

                    Console.log("$tag SKIPPED")
                }

                runnable.run()
            }
        }

        Console.log("$tag Check conditions")

        canLogQuizStart(callback)
    }

    /**
     * The override is set at once, while the text is set on the UI thread, so a display refresh
     * right after already sees the new value.
     */
    private fun updateHeartsCount(count: Long) {

        onUiThread {

            heartsView?.text = count.toString()
        }

        heartsOverride = count
    }

    /**
     * A non-premium user with 0 hearts in an unfinished quiz is sent out before any view is bound;
     * a failed fetch arrives here as 0 too. A null user always goes on to binding.
     */
    private fun onHeartsObtained(user: User?, count: Long) {

        if (count == 0L && user != null && !user.isPremium() && !quizCompleted) {

            Console.info("No hearts! Finish.")

            onUiThread {

                finish()
            }

            return
        }

        onUiThread {

            bindIntentAndViews()
        }
    }

    private fun updateProgressUi() {

        onUiThread {

            updateProgressDisplay()
        }
    }

    /**
     * Wires the screen, then starts loading the quiz and registers the subscription callback and
     * the progress listener that onDestroy removes. The close button submits the quiz as
     * unfinished and closes the activity whatever the result, toasting a failure outside review
     * mode.
     */
    private fun bindIntentAndViews() {

        imageUrl = intent.getStringExtra("IMAGE_KEY") ?: ""
        quizTitle = intent.getStringExtra("TITLE_KEY") ?: ""
        slogan = intent.getStringExtra("SLOGAN_KEY") ?: ""

        closeView = findViewById(R.id.close_button)
        progressBar = findViewById(R.id.progress_indicator)
        heartsView = findViewById(R.id.hearts_count)

        closeView?.setOnClickListener {

            submit(
                from = "Close button clicked",
                finished = false
            ) { submitted ->

                runOnUiThread {

                    if (submitted) {

                        broadcastQuizDataSent()

                    } else if (!quizCompleted) {

                        val message = getString(CommonR.string.submit_failed)

                        toast(message)
                    }

                    logDismissal("CloseButton")
                }
            }
        }

        // A null quizId loads nothing here.
        quizId?.let {

            val uuid = UUID.fromString(it)
            loadQuizData(uuid)
        }

        Subscriptions.accept(subscriptionCallback)
        QuizzesManager.supply().registerQuizListener(quizProgressListener)
    }

    /**
     * Hearts display order: the unlimited icon for premium users, then the local override, then a
     * fetched count. Progress is questions shown minus questions still queued: 5 questions with 4
     * left gives 1 of 5, and re-queuing a wrong answer makes it 5 left and 0 of 5 again.
     */
    private fun updateProgressDisplay() {

        heartsView?.let {

            if (isUnlimitedHearts()) {

                Console.log("$logTag updateProgress :: Unlimited hearts")

                resetHeartsView(it)

            } else {

                val localHearts = heartsOverride

                if (localHearts != null) {

                    Console.log(
                        "$logTag updateProgress :: Using local override" +
                                " = $localHearts"
                    )

                    it.text = localHearts.toString()

                } else {

                    Console.log(
                        "$logTag updateProgress :: No local override," +
                                " fetching from backend"
                    )

                    MainActivity.obtainHearts(object : Callback<Long> {

                        override fun onSuccess(data: Long) {

                            runOnUiThread {

                                it.text = data.toString()
                            }
                        }

                        override fun onError(error: Throwable) {

                            recordException(error)
                        }
                    })
                }
            }
        }

        playlistQuiz
            ?.questions
            ?.let { questions ->

                progressBar?.max = questions.size
                progressBar?.progress = questions.size - questionQueue.size
            }
    }

    /**
     * Several answers are split into one entry each, all with the same questionId: 3 answers lead
     * to 3 addQuestionAnswer calls. One answer, or none, is stored as given.
     */
    private fun saveMultiple(questionDto: QuestionAnswerDto) {

        Console.log(
            "Question answered :: MULTIPLE ::" +
                    " Success, answers size: ${questionDto.answers?.size ?: 0}"
        )

        if ((questionDto.answers?.size ?: 0) > 1) {

            questionDto.answers
                ?.forEach {

                    val single = CopyOnWriteArrayList<AnswerDto>()
                    single.add(it)

                    val qa = QuestionAnswerDto(questionDto.questionId, single)

                    Console.log(
                        "Question answered :: MULTIPLE ::" +
                                " $quizId -> ${qa.answers?.size ?: 0}"
                    )

                    QuizzesManager.Companion
                        .supply()
                        .addQuestionAnswer(
                            UUID.fromString(quizId),
                            qa
                        )
                }

            return
        }

        QuizzesManager.Companion
            .supply()
            .addQuestionAnswer(
                UUID.fromString(quizId),
                questionDto
            )
    }

    /**
     * Builds the popup, whose free-refill option depends on canRefillFree, marks it busy, shows it
     * and at the same time submits the progress as unfinished; onNoHeartsSubmitted releases the
     * busy state. The popup's result goes to onDismissedNoHearts.
     */
    private fun showNoHeartsPopup() {

        Console.log("$logTag No more hearts")

        val popup = PopupNoHearts.newInstance(true, canRefillFree(), object : Callback<Boolean> {

            override fun onError(error: Throwable) {

                recordException(error)
                onDismissedNoHearts(false)
            }

            override fun onSuccess(data: Boolean) = onDismissedNoHearts(data)
        })

        noHeartsPopup = popup

        popup?.setBusy(true)

        onUiThread {

            showRefillDialogInner()
        }

        submit(
            from = "No more hearts",
            finished = false
        ) { submitted ->

            onNoHeartsSubmitted(submitted = submitted)
        }
    }

    /**
     * Moves every bonus question into questionQueue, clearing isBonus on each and skipping ones
     * already queued, then shows the first of them through showBonusQuestion once hearts have been
     * fetched. bonusQueueLoaded is set even if every question was a duplicate; with no bonus
     * questions it simply advances.
     */
    @SuppressLint("CommitTransaction")
    override fun showLoading() {

        val tag = "$logTag Show bonus question ::"

        if (bonusQueue.isEmpty()) {

            Console.log("$tag Empty questions queue")

            showNextQuestion()
            return
        }

        Console.log("$tag START")

        previousQuestion = currentQuestion

        while (!bonusQueue.isEmpty()) {

            val question = bonusQueue.poll()

            question?.payload?.isBonus = false

            Console.log("$tag Question to be added: $question")

            if (questionQueue.contains(question)) {

                Console.warning("$tag Question already in queue: $question")
                continue
            }

            questionQueue.add(question)

            Console.log("$tag Question has been added: $question")
        }

        bonusQueueLoaded = true

        MainActivity.obtainHearts(object : Callback<Long> {

            override fun onError(error: Throwable) {

                recordException(error)

                showBonusQuestion(tag)
            }

            override fun onSuccess(data: Long) {

                showBonusQuestion(tag)
            }
        })
    }

    /**
     * Dropping the override stops later deductions from counting down a local value; the view then
     * shows the unlimited icon.
     */
    override fun onUserSubscribed() {
        super.onUserSubscribed()

        heartsOverride = null

        onUiThread {

            heartsView?.let { resetHeartsView(it) }
        }
    }

    /**
     * Checks run in order: no bonus questions or not allowed leads to showNextQuestion, and review
     * mode merges them at once through showLoading. For an unfinished quiz a QuizNextFragment is
     * added on top of the container instead of replacing it.
     */
    @SuppressLint("CommitTransaction")
    private fun showBonusQuestions() {

        Console.log("$logTag Show bonus questions")

        if (bonusQueue.isEmpty()) {

            showNextQuestion()
            return
        }

        if (!canShowBonusQuestions()) {

            showNextQuestion()
            return
        }

        if (quizCompleted) {

            showLoading()
            return
        }

        val fragment = QuizNextFragment()

        if (!supportFragmentManager.isStateSaved && !stateSaved.get()) {

            try {

                supportFragmentManager.beginTransaction()
                    .add(R.id.quiz_container, fragment)
                    .commitAllowingStateLoss()

            } catch (e: Exception) {

                Console.error(e)
            }
        }
    }

    /**
     * A failed quiz load closes the activity.
     */
    override fun onStoryQuizError(error: Throwable) {
        super.onStoryQuizError(error)

        Console.info("Quiz obtaining failed. Finish.")
        finish()
    }

    /**
     * loadPlaylistQuiz does blocking lookups, so it is moved off the UI thread.
     */
    override fun onPlaylistQuizLoaded(data: Quiz) {
        super.onPlaylistQuizLoaded(data)

        executeInBackground {

            loadPlaylistQuiz(data = data)
        }
    }

    /**
     * A successful refill fetches the new count, stores it as the override and refreshes the
     * display. A declined or failed refill shows the popup again, which also submits again, so the
     * popup returns until hearts are refilled.
     */
    override fun onDismissedNoHearts(submitted: Boolean) {
        super.onDismissedNoHearts(submitted)

        if (submitted) {

            MainActivity.obtainHearts(object : Callback<Long> {

                override fun onError(error: Throwable) {

                    recordException(error)

                    updateProgressUi()
                }

                override fun onSuccess(data: Long) {

                    updateHeartsCount(data)

                    updateProgressUi()
                }
            })

            return
        }

        showNoHeartsPopup()
    }

    override fun getCurrentQuestion() = currentQuestion

    /**
     * Hiding the loading state only refreshes hearts and progress.
     */
    override fun hideLoading() = updateProgressUi()

    override fun finish() {

        val tag = "$logTag TERMINATE :: FINISH ::"

        Console.log("$tag START")

        super.finish()

        Console.log("$tag END")
    }

    /**
     * Once progress shows a premium user, the override is dropped and the unlimited icon shown.
     */
    override fun onProgressObtained2(from: String) {
        super.onProgressObtained2(from)

        if (isUnlimitedHearts()) {

            heartsOverride = null

            onUiThread {

                heartsView?.let { resetHeartsView(it) }
            }
        }
    }

    /**
     * QuizzesManager reporting progress is taken as the end of a submission, so the flag is
     * cleared here as well.
     */
    @SuppressLint("CommitTransaction")
    private fun onPlaylistQuizProgress(data: QuizProgressBundle) {

        Console.log("$logTag Quiz progress :: ${data.quizId}")

        setSubmitting(
            from = "onQuizProgressAvailable",
            value = false
        )
    }

    /**
     * Fragments see a next question only after the bonus questions have been merged.
     */
    override fun hasNextQuestion(): Boolean = bonusQueueLoaded

    /**
     * Playback is stopped, the quiz ID and review flag are read from the intent, and views are
     * bound only after the hearts fetch, whose 0 result closes the activity for a non-premium
     * user.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_playlist_quiz)

        // Stop any currently playing audio from the player
        try {

            // Any exception while stopping playback is ignored so the quiz still opens.
            PlayerService.getServiceOrNull()?.getOrCreatePlayer()?.let { player ->

                if (player.isPlaying()) {

                    player.stop()
                }
            }

        } catch (_: Exception) {

        }

        quizId = intent.getStringExtra("QUIZ_UUID_KEY")
        Console.log("Playlist quiz uuid: $quizId")

        // A missing extra counts as a normal, unfinished run.
        quizCompleted = intent.getBooleanExtra("QUIZ_COMPLETED_KEY", false)

        if (quizId == null) {

            Console.info("Quiz uuid not found. Finish.")
            finish()
        }

        Console.log("Is playlist quiz completed: $quizCompleted")

        val userActual = YunoActivity.currentUser()

        MainActivity.obtainHearts(object : Callback<Long> {

            override fun onError(error: Throwable) {

                recordException(error)

                onHeartsObtained(userActual, 0L)
            }

            override fun onSuccess(data: Long) {

                onHeartsObtained(userActual, data)
            }
        })
    }

    /**
     * Removes the subscription callback and the progress listener added in bindIntentAndViews
     * before the activity is torn down.
     */
    override fun onDestroy() {

        val tag = "$logTag TERMINATE :: DESTROY ::"

        Console.log("$tag START")

        Subscriptions.receive(subscriptionCallback)
        QuizzesManager.supply().unregisterQuizListener(quizProgressListener)

        super.onDestroy()

        Console.log("$tag END")
    }

    /**
     * Subscription state is checked on every resume.
     */
    override fun onPostResume() {
        super.onPostResume()

        checkForSubscription()
    }

    /**
     * The key is written only when an override exists, so its absence means there is none to
     * restore.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        if (savedInstanceState.containsKey("HEARTS_OVERRIDE")) {

            val hearts = savedInstanceState.getLong("HEARTS_OVERRIDE")

            heartsOverride = hearts

            Console.log("$logTag Restored heartsOverride = $hearts")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        heartsOverride?.let {

            outState.putLong("HEARTS_OVERRIDE", it)
        }
    }

    /**
     * Entry point for every answer: it is tracked, answerWritten is set to the review flag, so a
     * normal answer makes submissions wait while a review answer never blocks them, and the
     * attempt is counted. Then come the right and wrong bookkeeping, hearts handling and finally
     * storing.
     */
    override fun onAnswerSubmitted(
        type: QuizType,
        isCorrect: Boolean,
        questionAnswer: QuestionAnswerDto
    ) {

        questionAnswer.questionId?.let {

            trackAnswer(it)
        }

        val tag = "$logTag Question answered ::"

        setAnswerWriting(
            from = "onQuestionAnswered.start",
            value = quizCompleted
        )

        numberOfAttempts++

        Console.log("$tag ${type.type}, isCorrect: $isCorrect")

        if (quizCompleted) {

            // Review answers are kept locally for the score and passed to addProgress; failures
            // there are ignored.
            val progress = QuizProgress()
            progress.reviewedQuestionInSession = if (isCorrect) 1L else 0L

            answers.add(progress)

            try {

                quizId?.let { quizIdStr ->

                    val quizIdUuid = UUID.fromString(quizIdStr)

                    QuizzesManager.Companion
                        .supply()
                        .addProgress(quizIdUuid, progress)
                }

            } catch (_: Exception) {

            }
        }

        if (isCorrect) {

            // A missing question ID is recorded as an empty string.
            correctQuestionIds.add(questionAnswer.questionId ?: "")
            wrongQuestionIds.remove(questionAnswer.questionId)

        } else {

            if (!bonusQueueLoaded) {

                wrongBeforeBonus = true
            }

            // Review mode only records the wrong answer. A wrong bonus-flagged question is
            // re-queued here, and other wrong answers are re-queued by onQuestionHeartsObtained
            // for non-pairs types.
            if (quizCompleted) {

                wrongQuestionIds.add(questionAnswer.questionId ?: "")

            } else if (isQuestionFlagged(currentQuestion)) {

                Console.log(
                    "$tag Bonus question answered wrong," +
                            " re-adding it to queue"
                )

                if (questionQueue.contains(currentQuestion)) {

                    Console.warning("$tag Question already in queue: $currentQuestion")

                } else {

                    questionQueue.add(currentQuestion)

                    Console.log("$tag Question has been added: $currentQuestion")
                }
            }
        }

        // Storing runs only after hearts are settled, so answerWritten stays false during the
        // hearts fetch and a submission waits through it.
        handleHeartsForType(
            quizType = type,
            status = tag,
            isCorrect = isCorrect
        ) {

            handleAnswerResult(
                status = tag,
                questionAnswerDto = questionAnswer,
                quizType = type
            )
        }
    }

    /**
     * url is passed on as the submission source and internal as the finished flag.
     */
    override fun loadAsync(url: String, internal: Boolean, onLoad: (Boolean) -> Unit) = submit(url, internal, onLoad)

    /**
     * Refuses to overlap: while a submission runs, onSubmit(false) is called at once. Otherwise
     * performSubmit runs through executeOrReject, and a rejection is recorded and reported as
     * failure. It is called from the close button, the no-hearts popup and the end of the
     * questions.
     */
    fun submit(from: String, finished: Boolean, onSubmit: (Boolean) -> Unit) {

        val status = "$logTag Submit :: Perform :: From = '$from'"

        if (isSubmitting()) {

            Console.warning("$status ALREADY SUBMITTING")

            onSubmit(false)
            return
        }

        executeOrReject({ throwable ->

            recordException(throwable)

            onSubmit(false)

        }) {

            performSubmit(status, onSubmit, finished)
        }
    }
}
