package com.valrenix.screens.main

import android.annotation.SuppressLint
import android.app.Activity
import androidx.fragment.app.DialogFragment
import com.dalrovia.commons.extensions.isNotNullOrEmpty
import com.dalrovia.commons.extensions.logThrowable
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.quizes.QuizzesManager
import com.valrenix.api.managers.quizes.StoryQuizProgressBundle
import com.valrenix.api.models.content.Quiz
import com.valrenix.api.models.content.QuizQuestions
import com.valrenix.core.transmission.YunoTransmissionManager
import com.valrenix.screens.main.popup.fragments.QuizDonePopupFragment
import app.quiz.QuestionAnswerDto
import java.util.UUID

open class StoryQuizActivity : GenericQuizActivity<Quiz>() {
    private var storyFinished: Boolean = false

    private val logTag7 = "Story Quiz Activity ::"

    private val startedKey = "started_story_quiz_at"

    /**
     * With no stored answers for this quiz, the empty entry is dropped and success is reported
     * without sending anything. An invalid quizId makes UUID.fromString throw, which reports
     * false.
     */
    override fun submitOnSuccess(onSuccess: (Boolean) -> Unit) {
        try {
            val quizID = UUID.fromString(quizId)

            val quizzesManager = QuizzesManager.supply()
            val data = quizzesManager.getQuizzesData()

            // Also true when the quizzes data or the answers map is null.
            if (data?.storyQuizAnswersView?.get(quizID).isNullOrEmpty()) {
                try {
                    data?.storyQuizAnswersView?.remove(quizID)
                    data?.let { quizzesManager.saveQuizzesData(it) }
                } catch (_: Exception) {
                }

                // Reported as success even if removing or saving the empty entry failed.
                onSuccess(true)
            } else {
                onSuccess(YunoTransmissionManager.sendQuizAnswers(true, quizID))
            }

        } catch (err: Throwable) {
            logThrowable(err)

            onSuccess(false)
        }
    }

    override fun getLogTag(): String {

        return logTag7
    }

    override fun getQuestions(): List<QuizQuestions> {

        return extraData?.questions ?: emptyList()
    }

    override fun getQuestionCount(): Int {

        return getQuestions().size
    }

    override fun onStoryQuizError(error: Throwable) {
        super.onStoryQuizError(error)

        Console.error("Story quiz obtaining failed")
        finishActivity("Story quiz obtaining failed")
    }

    override fun setupQuestions() {

        // An invalid quiz id is only logged; nothing is loaded and the screen stays open.
        if (isNotNullOrEmpty(quizId)) {

            try {
                val quizId = UUID.fromString(quizId)

                loadStoryQuizData(quizId)

            } catch (err: IllegalArgumentException) {

                logThrowable(err)
            }
        }
    }

    override fun getQuizTitleText(): String {

        return startedKey
    }

    override fun createSuccessPopup(percentageString: String): DialogFragment {

        return QuizDonePopupFragment.newInstance(
            quizTitle,
            quizSlogan,
            quizImage,
            if (isQuizCompleted()) {

                "0"
            } else {

                heartsLabel
            },
            percentageString
        )
    }

    @SuppressLint("CommitTransaction")
    override fun onStoryQuizLoaded(data: Quiz) {
        super.onStoryQuizLoaded(data)

        val tagLog = "${getLogTag()} Story quiz obtained ::"
        Console.log("$tagLog START")

        extraData = data

        data.questions?.forEach {

            Console.log("$tagLog Question to be added: $it")

            // Questions already queued are skipped, so loading the same quiz again does not repeat
            // them.
            if (questionQueue.contains(it)) {

                Console.warning("$tagLog Question already in queue: $it")

            } else {

                questionQueue.add(it)

                Console.log("$tagLog Question has been added: $it")
            }
        }

        // A null bonus list adds nothing.
        val bonusQuestionsCollection = data.bonusQuestions2 ?: emptyList()

        getBonusQueue().addAll(bonusQuestionsCollection)

        Console.log("$tagLog ${bonusTag} Bonus questions count = ${getBonusQueue().size}")

        val activity = this

        // Runs on the UI thread because showing a question updates views.
        onUiThread {

            activity.onQuizDataLoaded()
            activity.showNextQuestion()
        }
    }

    override fun countAnswers(questionAnswer: QuestionAnswerDto): Int {

        Console.log("Submit :: Prepare :: Answer :: Add :: $questionAnswer")

        val quizzesManager = QuizzesManager.supply()
        // An invalid quizId throws here; it is not caught in this method.
        val quizId = UUID.fromString(quizId)

        return quizzesManager.submitStoryAnswer(quizId, questionAnswer)
    }

    override fun isBonusAvailable(data: Quiz): Boolean {

        Console.log("${getLogTag()} Is bonus available :: " +
                "quizData = ${data != null}, " +
                "bonusQuestions = ${data.bonusQuestions2 != null}, " +
                "bonusQuestionsCollection = ${!data.bonusQuestions2.isNullOrEmpty()}, " +
                "bonusQuestionsAvailable = ${data.bonusQuestionsAvailable2 == true}")

        // Only the availability flag decides; the other values are logged for diagnosis.
        return data.bonusQuestionsAvailable2 == true
    }

    override fun isBonusUnlocked(data: Quiz): Boolean {

        val quizId = UUID.fromString(quizId)
        val tagLog = "${getLogTag()} Is bonus unlocked check :: Story ID: $quizId ::"
        val manager = ContentManager.supply()
        // Reads only cached statuses; a missing status counts as locked.
        val quizStatusCollection = manager.getQuizStatusesCachedOnly(false)
        val quizStatus = quizStatusCollection?.get(quizId)

        Console.log("$tagLog START :: Status available: ${quizStatus != null}")

        quizStatus?.let {

            val isUnlocked = it.bonusQuestionsUnlockedValue == true

            Console.log("$tagLog Is unlocked: $isUnlocked")

            return isUnlocked
        }

        return false
    }

    override fun canShowBonus(): Boolean {

        val tagLog = "${getLogTag()} Can show bonus questions ::"

        Console.log(
            "$tagLog bonusUnlocked = ${bonusUnlocked.get()}, " +
                    "bonusAvailable = ${bonusAvailable.get()}, " +
                    "wrongQuestion = ${getWrongAnswers().size}"
        )

        // Unlocked bonus always shows. Otherwise it needs availability and either no popup shown
        // yet or a completed quiz.
        if (bonusUnlocked.get()) {

            return true
        }

        return bonusAvailable.get() && (!isPopupShown() || isQuizCompleted())
    }

    override fun shouldLoadStats(): Boolean {

        return storyFinished
    }

    override fun onPositiveSubmit() {

        // Event and RESULT_OK are sent only when the quiz was not already completed.
        if (!isQuizCompleted()) {

            trackAnalyticsEvent("finished_story_quiz_at")

            setResult(Activity.RESULT_OK)
        }
    }

    override fun onStoryQuizProgress(data: StoryQuizProgressBundle) {
        super.onStoryQuizProgress(data)

        // Progress data arriving ends the submitting state.
        setSubmitting("onStoryQuizProgressAvailable", false)
    }

    override fun getBonusQuestionCount(): Int {

        return extraData?.bonusQuestions2?.size ?: 0
    }

    override fun getQuizTypeId(): String {

        return "story"
    }

    override fun submitBonus(onSuccess: (Boolean) -> Unit) {

        val quizId = UUID.fromString(quizId)
        val manager = QuizzesManager.supply()
        val quizzesData = manager.getQuizzesData()
        // True when there is nothing to send: no data, no entry (null becomes true), or an empty
        // list.
        val answers = quizzesData?.storyQuizAnswersView?.get(quizId)?.isEmpty() ?: true

        if (answers) {

            try {

                quizzesData?.storyQuizAnswersView?.remove(quizId)

                quizzesData?.let {

                    manager.saveQuizzesData(quizzesData)
                }

            } catch (_: Exception) {
            }

            onSuccess(true)

        } else {
            onSuccess(YunoTransmissionManager.sendQuizAnswers(true, quizId))
        }
    }
}
