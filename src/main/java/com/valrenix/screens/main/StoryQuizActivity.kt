/*
 * Implements the story-quiz variant of GenericQuizActivity, providing questions, bonus rules,
 * answer storage and submission for a quiz identified by quizId parsed as a UUID. setupQuestions
 * starts the load, and onStoryQuizLoaded stores the quiz in extraData, queues questions without
 * duplicates, queues bonus questions, then shows progress and the next question on the UI thread.
 * Each answer is recorded in QuizzesManager under the quiz UUID. Submitting sends the stored
 * answers through YunoTransmissionManager, or, when none are stored, drops the empty entry and
 * reports success. Bonus access depends on the quiz-status unlock flag and on a mistake-free run.
 */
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
     * If no answers are stored for this quiz (a null or empty entry), it removes the entry,
     * persists the data and reports success without any network call; persistence errors are
     * ignored. Otherwise the result of sendQuizAnswers is passed on. Any throwable, including an
     * invalid UUID, is logged and reported as false.
     */
    override fun submitOnSuccess(onSuccess: (Boolean) -> Unit) {
        try {
            val quizID = UUID.fromString(quizId)

            val quizzesManager = QuizzesManager.supply()
            val data = quizzesManager.obtainData()

            if (data?.storyQuizAnswers?.get(quizID).isNullOrEmpty()) {
                try {
                    data?.storyQuizAnswers?.remove(quizID)
                    data?.let { quizzesManager.pushData(it) }
                } catch (_: Exception) {
                }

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

    /**
     * Empty until onStoryQuizLoaded sets extraData, so the question count is 0 before the load.
     */
    override fun getQuestions(): List<QuizQuestions> {

        return extraData?.questions ?: emptyList()
    }

    override fun getQuestionCount(): Int {

        return getQuestions().size
    }

    /**
     * After the base handling, closes the screen, since there is no quiz to show.
     */
    override fun onStoryQuizError(error: Throwable) {
        super.onStoryQuizError(error)

        Console.error("Story quiz obtaining failed")
        finishActivity("Story quiz obtaining failed")
    }

    /**
     * Starts loading only when quizId is non-empty and a valid UUID. A malformed id is logged and
     * nothing is loaded.
     */
    override fun setupQuestions() {

        if (isNotNullOrEmpty(quizId)) {

            try {
                val quizId = UUID.fromString(quizId)

                loadStoryQuizData(quizId)

            } catch (err: IllegalArgumentException) {

                logThrowable(err)
            }
        }
    }

    override fun getQuizStartEvent(): String {

        return startedKey
    }

    /**
     * The questions-text argument is "0" when quizCompleted is true, and the total-questions text
     * otherwise.
     */
    override fun createSuccessPopup(percentageString: String): DialogFragment {

        return QuizDonePopupFragment.newInstance(
            quizTitle,
            quizSlogan,
            quizImage,
            if (quizCompleted) {

                "0"
            } else {

                getTotalQuestionsText()
            },
            percentageString
        )
    }

    @SuppressLint("CommitTransaction")
    override fun onStoryQuizLoaded(data: Quiz) {
        super.onStoryQuizLoaded(data)

        val tagLog = "${getLogTag()} Story quiz obtained ::"
        Console.log("$tagLog START")

        // Set before queuing, so getQuestions, getQuestionCount and getBonusQuestionCount reflect
        // the loaded quiz.
        extraData = data

        data.questions?.forEach {

            Console.log("$tagLog Question to be added: $it")

            // Questions already in the queue are skipped with a warning, so a repeated load does
            // not duplicate them. Bonus questions below are appended with no such check.
            if (questionQueue.contains(it)) {

                Console.warning("$tagLog Question already in queue: $it")

            } else {

                questionQueue.add(it)

                Console.log("$tagLog Question has been added: $it")
            }
        }

        val bonusQuestionsCollection = data.bonusQuestions ?: emptyList()

        bonusQueue.addAll(bonusQuestionsCollection)

        Console.log("$tagLog ${bonusTag} Bonus questions count = ${bonusQueue.size}")

        val activity = this

        // updateProgress and showNextQuestion work on views, so they are posted to the UI thread.
        onUiThread {

            activity.updateProgress()
            activity.showNextQuestion()
        }
    }

    /**
     * Stores the answer under the quiz UUID and returns whatever addStoryQuestionAnswer returns.
     * An invalid quizId throws here, and this method does not catch it.
     */
    override fun countAnswers(questionAnswer: QuestionAnswerDto): Int {

        Console.log("Submit :: Prepare :: Answer :: Add :: $questionAnswer")

        val quizzesManager = QuizzesManager.supply()
        val quizId = UUID.fromString(quizId)

        return quizzesManager.addStoryQuestionAnswer(quizId, questionAnswer)
    }

    /**
     * Only bonusQuestionsAvailable == true decides the result; null counts as false. The other
     * logged values are diagnostic only.
     */
    override fun hasBonusAvailable(data: Quiz): Boolean {

        Console.log("${getLogTag()} Is bonus available :: " +
                "quizData = ${data != null}, " +
                "bonusQuestions = ${data.bonusQuestions != null}, " +
                "bonusQuestionsCollection = ${!data.bonusQuestions.isNullOrEmpty()}, " +
                "bonusQuestionsAvailable = ${data.bonusQuestionsAvailable == true}")

        return data.bonusQuestionsAvailable == true
    }

    /**
     * Returns this quiz's bonusQuestionsUnlocked flag from the fetched statuses. A missing status
     * or a null flag gives false.
     */
    override fun isBonusRequired(data: Quiz): Boolean {

        val quizId = UUID.fromString(quizId)
        val tagLog = "${getLogTag()} Is bonus unlocked check :: Story ID: $quizId ::"
        val manager = ContentManager.supply()
        val quizStatusCollection = manager.getQuizesStatuses(true, false)
        val quizStatus = quizStatusCollection?.get(quizId)

        Console.log("$tagLog START :: Status available: ${quizStatus != null}")

        quizStatus?.let {

            val isUnlocked = it.bonusQuestionsUnlocked == true

            Console.log("$tagLog Is unlocked: $isUnlocked")

            return isUnlocked
        }

        return false
    }

    /**
     * An unlocked bonus always allows showing. Otherwise it needs noMistakes plus either no popup
     * shown yet or a completed quiz. For example, noMistakes true, popupShown true and
     * quizCompleted false gives false. The log label "bonusAvailable" prints noMistakes.
     */
    override fun canShowBonus(): Boolean {

        val tagLog = "${getLogTag()} Can show bonus questions ::"

        Console.log(
            "$tagLog bonusUnlocked = ${bonusUnlocked.get()}, " +
                    "bonusAvailable = ${noMistakes.get()}, " +
                    "wrongQuestion = ${wrongAnswers.size}"
        )

        if (bonusUnlocked.get()) {

            return true
        }

        return noMistakes.get() && (!popupShown || quizCompleted)
    }

    override fun shouldLoadStats(): Boolean {

        return storyFinished
    }

    /**
     * Only a quiz not already completed tracks the finish event and sets RESULT_OK for the caller.
     */
    override fun onPositiveSubmit() {

        if (!quizCompleted) {

            trackAnalyticsEvent("finished_story_quiz_at")

            setResult(Activity.RESULT_OK)
        }
    }

    /**
     * Clears the submitting state once progress data arrives.
     */
    override fun onStoryQuizProgress(data: StoryQuizProgressBundle) {
        super.onStoryQuizProgress(data)

        setSubmitting("onStoryQuizProgressAvailable", false)
    }

    override fun getBonusQuestionCount(): Int {

        return extraData?.bonusQuestions?.size ?: 0
    }

    override fun getQuizTypeIdString(): String {

        return "story"
    }

    /**
     * Like submitOnSuccess, except that missing manager data or a missing entry also counts as
     * having no answers. Exceptions from UUID parsing or sendQuizAnswers are not caught here.
     */
    override fun submitBonus(onSuccess: (Boolean) -> Unit) {

        val quizId = UUID.fromString(quizId)
        val manager = QuizzesManager.supply()
        val quizzesData = manager.obtainData()
        val answers = quizzesData?.storyQuizAnswers?.get(quizId)?.isEmpty() ?: true

        if (answers) {

            try {

                quizzesData?.storyQuizAnswers?.remove(quizId)

                quizzesData?.let {

                    manager.pushData(quizzesData)
                }

            } catch (_: Exception) {
            }

            onSuccess(true)

        } else {
            onSuccess(YunoTransmissionManager.sendQuizAnswers(true, quizId))
        }
    }
}
