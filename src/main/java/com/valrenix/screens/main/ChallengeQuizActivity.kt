/*
 * Runs a challenge quiz on the generic quiz flow. setupQuestions starts loading the challenge
 * details for quizId. onChallengeDetailsLoaded keeps those details as extraData, fills the
 * question and bonus queues and shows the first question. Answers are stored in ChallengesManager
 * under the quiz UUID, and submitBonus later sends that set or drops an empty entry. Because
 * canShowBonus is false, an empty question queue leads to submission rather than to the bonus
 * step, and a load error closes the screen.
 */
package com.valrenix.screens.main

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.challenge.ChallengeDetails
import app.quiz.QuestionAnswerDto
import com.dalrovia.commons.extensions.isEmpty as T
import com.dalrovia.commons.extensions.onUiThread as c0
import com.dalrovia.commons.extensions.recordException as q0
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.challenges.ChallengesManager
import com.valrenix.api.managers.challenges.ChallengesQuizProgressBundle
import com.valrenix.api.models.content.Quiz
import com.valrenix.api.models.content.QuizQuestions
import com.valrenix.core.transmission.YunoTransmissionManager
import com.valrenix.screens.main.popup.fragments.PopupChallengeQuizDone
import java.util.UUID

class ChallengeQuizActivity : GenericQuizActivity<ChallengeDetails>() {

    private val logTag = "Challenge Quiz :: Activity ::"
    private val startedAtKey = "started_challenge_at"

    override fun getLogTag(): String = logTag


    /**
     * With false here, showNextQuestion skips the bonus step when the base queue runs out, even
     * though onChallengeDetailsLoaded fills bonusQueue.
     */
    override fun canShowBonus(): Boolean {

        return false
    }

    override fun getQuizTypeIdString(): String = "challenge"

    /**
     * Stores one answer under quizId parsed as a UUID and returns the count from addAnswer, which
     * the base class logs as the stored total; an id that UUID.fromString rejects throws to the
     * caller.
     */
    override fun countAnswers(questionAnswer: QuestionAnswerDto): Int {

        val quizId = quizId

        Console.log("$logTag Answers :: To add :: $quizId :: $questionAnswer")

        return ChallengesManager.supply().addAnswer(UUID.fromString(quizId), questionAnswer)
    }

    override fun getQuestions(): List<QuizQuestions> {

        return extraData?.questions ?: emptyList()
    }

    override fun getBonusQuestionCount(): Int {

        return extraData?.bonusQuestions?.size ?: 0
    }

    override fun hasBonusAvailable(data: Quiz): Boolean {

        val bonusQuestionsAvailable = data.bonusQuestions?.isNotEmpty() == true

        Console.log("$logTag Is bonus available :: quizData = true, bonusQuestions = ${data.bonusQuestions != null}, bonusQuestionsAvailable = $bonusQuestionsAvailable")

        return bonusQuestionsAvailable
    }

    override fun isBonusRequired(data: Quiz): Boolean = false

    override fun getQuestionCount(): Int = getQuestions().size

    override fun getQuizStartEvent(): String {

        return startedAtKey
    }

    /**
     * Earned points come from totalCount, with 10 when the details or the count are missing, and
     * are 0 on an already completed quiz; for example totalCount 25 gives "25" on a first run and
     * "0" on a replay.
     */
    override fun createSuccessPopup(percentageString: String): DialogFragment {

        val quizData = extraData as? ChallengeDetails

        val textSize = quizData?.totalCount ?: 10L

        return PopupChallengeQuizDone.newInstance(
            challenge = this.extraData,
            earnedPoints = (if (quizCompleted) 0 else textSize).toString(),
            successScore = percentageString
        )
    }

    override fun onPositiveSubmit() {

        if (quizCompleted) {

            return
        }

        trackAnalyticsEvent("finished_challenged_at")
    }

    /**
     * If the check on quizId holds, the screen finishes with reason getQuiz.emptyQid and nothing
     * is loaded. Any exception from starting the load, including an id that UUID.fromString
     * rejects, also finishes it. Neither exit acts while the activity is already finishing.
     */
    override fun setupQuestions() {

        val quizId = quizId

        if (quizId.T()) {

            if (isFinishing) {

                return
            }

            finishActivity("getQuiz.emptyQid")

            return
        }

        try {

            loadChallengeDetails(UUID.fromString(quizId))
        } catch (e: Exception) {

            e.q0()

            if (isFinishing) {

                return
            }

            finishActivity("getQuiz.exception")
        }
    }

    /**
     * getQuestions, getBonusQuestionCount and createSuccessPopup read the details kept in
     * extraData. Questions enter the queues in list order, and a null list adds nothing.
     */
    override fun onChallengeDetailsLoaded(data: ChallengeDetails) {

        super.onChallengeDetailsLoaded(data)

        extraData = data

        data.questions?.forEach {

            questionQueue.add(it)
        }

        data.bonusQuestions?.forEach {

            bonusQueue.add(it)
        }

        c0 {

            updateProgress()
            showNextQuestion()
        }
    }

    /**
     * With no stored answers, the empty map entry is removed, the data is pushed back with any
     * error ignored, and success is reported without sending anything. Otherwise the send result
     * is what onSuccess hears, and the sync flag is cleared either way.
     */
    override fun submitBonus(onSuccess: (Boolean) -> Unit) {

        Console.log("Send all challenges quiz answers")

        val quizId = UUID.fromString(quizId)

        val data = ChallengesManager.supply().getData()

        val quizAnswers = data?.quizAnswersMap?.get(quizId)

        if (quizAnswers.isNullOrEmpty()) {

            try {

                data?.quizAnswersMap?.remove(quizId)

                data?.let {

                    ChallengesManager.supply().pushData(it)
                }

            } catch (e: Exception) {

                // Cleanup failures are ignored
            }

            onSuccess.invoke(true)

            return
        }

        val isSent = YunoTransmissionManager.sendChallengeQuizAnswers(quizId)

        MainActivity.syncInProgress.set(false)

        if (isSent) {

            c0 { ViewModelProvider(this).get(UserProgressViewModel::class.java).loadProgress(true) }
        }

        onSuccess.invoke(isSent)
    }

    /**
     * finishOnError calls finish directly, so unlike finishActivity it is not skipped while a
     * popup is visible.
     */
    override fun onChallengeDetailsError(error: Throwable) {

        super.onChallengeDetailsError(error)

        c0 {

            finishOnError()
        }
    }

    /**
     * Reopens the submitting guard once the server's progress for the challenge arrives.
     */
    override fun onChallengesQuizProgressAvailable(data: ChallengesQuizProgressBundle) {

        super.onChallengesQuizProgressAvailable(data)

        this.setSubmitting("onChallengesQuizProgressAvailable", false)
    }

    private fun finishOnError() {

        finish()
    }
}
