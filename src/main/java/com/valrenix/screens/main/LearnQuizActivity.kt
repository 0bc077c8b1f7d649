/*
 * Runs a learn-mode review quiz on top of GenericQuizActivity, with its questions fetched from
 * LearnManager rather than tied to a single quiz. readIntentData reads the title, image and
 * completion flag and starts a hearts check, and setupQuestions requests the questions.
 * QuizLoadCallback fills extraData and questionQueue, then updates progress and shows the first
 * question on the UI thread. Answers go to LearnManager through countAnswers, and the success rate
 * is built from the correctAnswers and wrongAnswers collections. Quitting cancels stored progress
 * in the background, finishes this screen and may bring LearnActivity back to the front.
 */
package com.valrenix.screens.main

import app.account.User
import android.content.Intent
import androidx.fragment.app.DialogFragment
import app.async.ResultHandler
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.showMessage
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.learn.LearnManager
import com.valrenix.api.managers.learn.LearnQuizProgressBundle
import com.valrenix.api.models.content.Quiz
import com.valrenix.api.models.content.QuizQuestions
import com.valrenix.core.transmission.YunoTransmissionManager
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.popup.fragments.QuestionsLeftPopup
import com.valrenix.screens.main.popup.fragments.QuizResultPopup
import app.quiz.QuestionAnswerDto
import app.resources6.ResourceIds
import java.util.UUID
import kotlin.math.round

internal class LearnQuizActivity : GenericQuizActivity<List<QuizQuestions>>() {

    private var quitFragment: QuestionsLeftPopup? = null

    private val reviewMode = true
    private val logTag4 = "Learn Quiz Activity ::"
    private val sessionStartKey = "started_review_session_at"
    private val logTag: String = logTag4

    private val quizLoadCallback = QuizLoadCallback()

    private inner class QuizLoadCallback : ResultHandler<List<QuizQuestions>> {

        // extraData and questionQueue are filled first so that getQuestions and showNextQuestion
        // see the loaded list. A null result leaves extraData null, so getQuestions returns an
        // empty list and getQuestionCount returns 0.
        override fun onSuccess(data: List<QuizQuestions>?) {

            extraData = data

            data?.forEach { questionQueue.add(it) }

            // The callback may arrive off the main thread, so the progress and question views are
            // only touched through onUiThread.
            this@LearnQuizActivity.onUiThread {

                onLoadSuccessUi()
            }
        }

        // Any load failure closes the screen, because there are no questions to show.
        override fun onError(error: Throwable) {

            this@LearnQuizActivity.onUiThread {

                finishOnError()
            }
        }

        private fun finishOnError() {

            finish()
        }

        private fun onLoadSuccessUi() {

            updateProgress()
            showNextQuestion()
        }
    }

    private class HeartsCallback(

        private val user: User?,
        private val activity: LearnQuizActivity

    ) : ResultHandler<Long> {

        override fun onSuccess(data: Long) {

            onHeartsLoaded(data)
        }

        /**
         * A failed fetch is recorded and then treated as zero hearts, so a non-premium user on an
         * unfinished quiz is also sent away.
         */
        override fun onError(error: Throwable) {

            error.recordException()
            onHeartsLoaded(0)
        }

        fun onHeartsLoaded(hearts: Long) {

            onHeartsUpdated(hearts)
        }

        private fun onHeartsUpdated(hearts: Long) {

            finishIfOutOfHearts(hearts)
        }

        // Only non-premium users with an unfinished quiz are sent away when out of hearts
        private fun finishIfOutOfHearts(hearts: Long) {

            // A null user is never sent away, and premium users or quizzes already marked
            // completed continue at zero hearts.
            if (hearts == 0L && user != null && !user.isPremium() && !activity.quizCompleted) {

                Console.info("No hearts! Finish.")
                activity.finish()
            }
        }
    }

    override fun hideLoading() {

        // Progress is refreshed before the base class hides the loading state.
        updateProgress()

        super.hideLoading()
    }

    override fun onChallengeDetailsError(error: Throwable) {

        super.onChallengeDetailsError(error)

        onUiThread {

            finishOnError()
        }
    }

    override fun getQuestions(): List<QuizQuestions> {

        return extraData ?: emptyList()
    }

    override fun getQuestionCount(): Int {

        return getQuestions().size
    }

    override fun setupQuestions() {

        LearnManager.obtain().fetchQuestions(quizLoadCallback)
    }

    private fun finishOnError() {

        finish()
    }

    override fun readIntentData() {

        quizCompleted = intent.getBooleanExtra("QUIZ_COMPLETED_KEY", false)

        Console.log("Is quiz completed: $quizCompleted")

        val user = YunoActivity.getCurrentUser()

        quizImage = intent.getStringExtra("IMAGE_KEY").orEmpty()

        quizTitle = intent.getStringExtra("TITLE_KEY").orEmpty()

        quizSlogan = intent.getStringExtra("SLOGAN_KEY").orEmpty()

        MainActivity.fetchHearts(HeartsCallback(user, this))
    }

    override fun hasBonusAvailable(data: Quiz): Boolean {

        return false
    }

    fun onLearnQuizProgress(data: LearnQuizProgressBundle) {

        setSubmitting("onLearnQuizProgressAvailable", false)
    }

    override fun isBonusRequired(data: Quiz): Boolean {

        return false
    }

    override fun hasQuizId(): Boolean {

        return true
    }

    /**
     * Correct answers are divided by all answered questions and rounded to a whole percent. For
     * example, 3 correct and 1 wrong give 3 / 4 * 100 = 75, and 2 correct and 1 wrong give 66.67,
     * which rounds to 67. With no answers the early return gives 0 and avoids dividing by zero.
     */
    override fun getSuccessRate(requiredToFinish: Int): Int {

        Console.log("Calculate success rate :: START")

        val numberOfWrongAnswers = wrongAnswers.size.toFloat()
        val numberOfCorrectAnswers = correctAnswers.size.toFloat()

        Console.log("Calculate success rate :: numberOfCorrectAnswers=$numberOfCorrectAnswers")
        Console.log("Calculate success rate :: numberOfWrongAnswers=$numberOfWrongAnswers")

        val quizSize = numberOfWrongAnswers + numberOfCorrectAnswers

        if (quizSize <= 0) {

            return 0
        }

        val rate = (numberOfCorrectAnswers / quizSize) * 100

        Console.log("Calculate success rate :: rate=$rate")

        return round(rate).toInt()
    }

    override fun getQuizIdentifier(): String {

        return UUID(0, 0).toString()
    }

    override fun doClose(from: String) {

        Console.log("Do close :: From $from = '$from' START: numberOfAttempts=$attempts")

        val total = getQuestionQueueSize()

        val completed = total + 1

        // Closing with no attempts made finishes the screen right away, with no confirmation.
        if (attempts == 0) {

            finish()

            return
        }

        // The confirmation popup is shown only while no instance state has been saved, because
        // committing a fragment after that point throws in the Android fragment manager.
        if (!supportFragmentManager.isStateSaved && !stateSaved.get()) {

            quitFragment = QuestionsLeftPopup.newInstance(completed.toString())

            quitFragment?.show(supportFragmentManager, "QuitFragment")
        }
    }

    override fun onPositiveSubmit() {

        if (!quizCompleted) {

            val eventName = "finished_review_session_at"
            trackAnalyticsEvent(eventName)
        }
    }

    override fun onBackPressedQuizImpl() {

        quitQuiz()
    }

    /**
     * Dismissing uses the state-loss variant, and any failure is swallowed so the quiz can go on
     * even if the popup is already gone.
     */
    fun continueQuiz() {

        Console.info("Continue Quiz")

        try {

            quitFragment?.dismissAllowingStateLoss()

        } catch (ignored: Throwable) {
        }

        quitFragment = null
    }

    override fun getBonusQuestionCount(): Int {

        return 0
    }

    fun quitQuiz() {

        val tag = "$logTag Quit Quiz ::"

        Console.log("$tag START")

        val onCancel = CancelProgressCallback(tag)

        try {

            quitFragment?.dismissAllowingStateLoss()

        } catch (ignored: Throwable) {
        }

        quitFragment = null

        // Progress is cancelled inside loadAsync. The flag passed in decides whether the local
        // data is broadcast or the user is shown the quit notice, and the notice needs the UI
        // thread.
        loadAsync("quitQuiz", false) { needsLocalProgressUpdate ->

            LearnManager.obtain().cancelProgress2(onCancel)

            if (needsLocalProgressUpdate) {

                sendDataBroadcast()

            } else {

                runOnUiThread {

                    val message = getString(ResourceIds.StringGroup.quit_quiz_notice)

                    showMessage(message)
                }
            }
        }

        // The screen finishes straight after starting the async work and does not wait for it.
        finishActivity("quitQuiz.Learn")

        // The reorder flag brings a running LearnActivity to the front instead of stacking a
        // second one on top of it.
        if (!MainActivity.skipLearnScreenOnQuit().get()) {

            val activity = Intent(this, LearnActivity::class.java)

            activity.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

            startActivity(activity)
        }
    }

    override fun reAddCurrentQuestion() {
    }

    override fun getQuizTypeIdString(): String {

        return "learn"
    }

    override fun getQuizStartEvent(): String {

        return sessionStartKey
    }

    override fun isBonusEnabled(): Boolean {

        return reviewMode
    }

    /**
     * The pending-answers flag is cleared before success is known, so a failed send is only
     * reported through the callback and the error log.
     */
    override fun submitBonus(onSuccess: (Boolean) -> Unit) {

        Console.log("Submit :: Send all learn quizzes answers :: START")

        val success = YunoTransmissionManager.sendLearnQuizAnswers()

        MainActivity.learnAnswersPending().set(false)

        if (success) {

            Console.log("Submit :: Send all learn quizzes answers :: END")

        } else {

            Console.error("Submit :: Send all learn quizzes answers :: FAILED")
        }

        onSuccess(success)
    }

    override fun createSuccessPopup(percentageString: String): DialogFragment {

        return QuizResultPopup.newInstance(

            getQuestionCount().toString(), getTotalQuestionsText(), percentageString
        )
    }

    override fun countAnswers(questionAnswer: QuestionAnswerDto): Int {

        Console.log("Add answer :: $questionAnswer")

        return LearnManager.obtain().addAnswer(questionAnswer)
    }

    override fun canShowBonus(): Boolean = false

    /**
     * Recorded wrong answers are counted by getSuccessRate, and a missing question id is stored as
     * an empty string.
     */
    override fun handleWrongAnswer(questionAnswer: QuestionAnswerDto) {

        if (isBonusEnabled()) {

            wrongAnswers += (questionAnswer.questionId.orEmpty())

        } else {

            if (quizCompleted) {

                wrongAnswers += (questionAnswer.questionId.orEmpty())
            }
        }
    }

    internal class CancelProgressCallback(

        private val message: String

    ) : ResultHandler<Unit> {

        override fun onSuccess(data: Unit) {

            Console.log("$message Cancel Progress")
        }

        override fun onError(error: Throwable) {

            Console.error(error)
        }
    }
}
