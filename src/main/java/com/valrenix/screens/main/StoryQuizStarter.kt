/*
 * Decides whether a playlist quiz may start, then either opens it or shows the no-hearts popup.
 * After the stories check succeeds, a BooleanRef holding whether the quiz is passed is built and
 * startQuizFlow runs through ContentManager. startQuizFlow gets a delay from
 * MainActivity.fetchDelay, and canStartQuiz decides with it. A refusal shows PopupNoHearts, whose
 * PlaylistQuizCallback repeats the decision with a new delay and the same shared state.
 */
package com.valrenix.screens.main

import android.content.Intent
import app.async.ResultHandler
import com.dalrovia.commons.extensions.logError
import com.dalrovia.commons.extensions.runAsync
import com.dalrovia.commons.extensions.runOrElse
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.player.PlayerService
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.adapter.home.QuizItem
import com.valrenix.screens.main.popup.fragments.PopupNoHearts
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Continues once the stories check reports back. It opens the playlist quiz only when both the
 * stories check and activity.allStoryQuizzesFinished pass; otherwise it refreshes the main screen.
 */
internal class StoryQuizStarter(

    private val activity: MainActivity,
    private val quizItem: QuizItem,
    private val tag: String

) : ResultHandler<Boolean> {

    companion object {

        /**
         * completed is a shared BooleanRef. Its value is read only when canStartQuiz and
         * openPlaylistQuiz run, not when the flow starts.
         */
        fun startQuizFlow(

            activity: MainActivity,
            completed: Ref.BooleanRef,
            uuid: UUID,
            quizItem: QuizItem,
            tag: String

        ) {

            fetchThenLaunch(
                activity = activity,
                completed = completed,
                uuid = uuid,
                quizItem = quizItem,
                tag = tag
            )
        }

        private fun fetchThenLaunch(

            activity: MainActivity,
            completed: Ref.BooleanRef,
            uuid: UUID,
            quizItem: QuizItem,
            tag: String

        ) {

            MainActivity.fetchDelay(object : ResultHandler<Long> {

                override fun onSuccess(value: Long) {

                    launchQuizAfterDelay(
                        activity = activity,
                        completed = completed,
                        uuid = uuid,
                        quizItem = quizItem,
                        tag = tag,
                        delay = value
                    )
                }

                // When the delay lookup fails, the flow goes on with delay 0, which applies the
                // premium-or-completed rule; the error is logged only after that launch attempt.
                override fun onError(error: Throwable) {

                    launchQuizAfterDelay(
                        activity = activity,
                        completed = completed,
                        uuid = uuid,
                        quizItem = quizItem,
                        tag = tag,
                        delay = 0L
                    )

                    logError(error)
                }
            })
        }

        private fun launchQuizAfterDelay(

            activity: MainActivity,
            completed: Ref.BooleanRef,
            uuid: UUID,
            quizItem: QuizItem,
            tag: String,
            delay: Long

        ) {

            launchOrPrompt(
                activity = activity,
                completed = completed,
                uuid = uuid,
                quizItem = quizItem,
                tag = tag,
                delay = delay
            )
        }

        private fun launchOrPrompt(

            activity: MainActivity,
            completed: Ref.BooleanRef,
            uuid: UUID,
            quizItem: QuizItem,
            tag: String,
            delay: Long

        ) {

            // One of two outcomes: open the quiz now, or show the no-hearts popup, whose dismissal
            // handler repeats this decision.
            if (canStartQuiz(completed, delay)) {

                openPlaylistQuiz(
                    activity = activity,
                    uuid = uuid,
                    completed = completed,
                    quizItem = quizItem,
                    tag = tag
                )

            } else runOrElse(activity) {

                showRefillDialog(
                    activity = activity,
                    completed = completed,
                    uuid = uuid,
                    quizItem = quizItem,
                    tag = tag
                )
            }
        }

        /**
         * A positive delay always allows the quiz. With delay 0 or less, only a premium user or a
         * completed quiz is allowed, and a null current user counts as not premium. For example,
         * delay 0, not premium and completed false gives false, while delay 5000 gives true.
         */
        fun canStartQuiz(completed: Ref.BooleanRef, delay: Long): Boolean {

            return if (delay <= 0) {

                val isPremium = YunoActivity.currentUser?.isPremium() ?: false

                if (!isPremium && !completed.element) {

                    return false
                }

                true

            } else {

                true
            }
        }

        fun openPlaylistQuiz(

            activity: MainActivity,
            uuid: UUID,
            completed: Ref.BooleanRef,
            quizItem: QuizItem,
            tag: String

        ) {

            // The UUID goes in as a string and the completed flag as it reads now; later changes
            // to the ref do not reach the started activity.
            val intent = Intent(activity, PlaylistQuizActivity::class.java).apply {

                putExtra("QUIZ_UUID_KEY", uuid.toString())
                putExtra("QUIZ_COMPLETED_KEY", completed.element)
            }

            // Request code 1003 identifies this launch when its result comes back to the
            // activity's onActivityResult.
            activity.startActivityForResult(intent, 1003)

            // With no service the player is null, so nothing is paused.
            val player = PlayerService.getServiceOrNull()?.getOrCreatePlayer()

            // Pauses the playing story, if any, when the quiz opens.
            if (player?.isPlaying == true) {

                player.pause()
            }

            // Only a quiz that is not yet completed is made the current playlist. That call is
            // passed to runAsync rather than run inline.
            if (!completed.element) {

                runAsync { setCurrentPlaylist(quizItem, tag) }
            }
        }

        /**
         * Any exception from selectCurrentPlaylist is logged and not rethrown.
         */
        private fun setCurrentPlaylist(quizItem: QuizItem, tag: String) {

            val quiz = quizItem.quiz

            try {

                val result = ContentManager.FACTORY.get().selectCurrentPlaylist(quiz.id)

                Console.log("$tag Set as current playlist: $result")

            } catch (e: Exception) {

                logError(e)
            }
        }

        private fun showRefillDialog(

            activity: MainActivity,
            completed: Ref.BooleanRef,
            uuid: UUID,
            quizItem: QuizItem,
            tag: String

        ) {

            // The popup is stored on the activity before it is shown. Its dismissal handler gets
            // the same completed ref, UUID, item and tag, so a later retry uses this state;
            // canRefill comes from activity.canRefillFree().
            activity.popupFragment =

                PopupNoHearts.newInstance(

                    hasParentQuiz = false, canRefill = activity.canRefillFree(),

                    onDismissed = PlaylistQuizCallback(

                        activity = activity,
                        completed = completed,
                        uuid = uuid,
                        quizItem = quizItem,
                        tag = tag
                    )
                )

            activity.popupFragment?.show(
                    activity.supportFragmentManager,
                    "RefillHears"
                )
        }
    }

    /**
     * A failed stories check skips the quiz and refreshes the main screen.
     */
    override fun onError(error: Throwable) {

        logError(error)

        MainActivity.refreshMain(activity)
    }

    override fun onSuccess(value: Boolean) {

        onStoriesChecked(value)
    }

    private fun onStoriesChecked(storiesChecked: Boolean) {

        val allQuizzesChecked = activity.allStoryQuizzesFinished(quizItem)

        if (MainActivity.loggingEnabled.get()) {

            Console.log("$tag Stories $storiesChecked :: All quizzes $allQuizzesChecked")
        }

        if (!storiesChecked || !allQuizzesChecked) {

            Console.warning("$tag Dialog :: data = $storiesChecked, allQuizzes = $allQuizzesChecked")

            MainActivity.refreshMain(activity)

        } else {

            // A quiz without an id ends the flow here with neither a refresh nor a quiz.
            val uuid = quizItem.quiz.id ?: return
            // Starts as quizItem.isPassed(true); this one ref is shared by every later step and by
            // the popup callback.
            val completed = Ref.BooleanRef().apply { element = quizItem.isPassed(true) }

            Console.debug("$tag playlistQuiz: $uuid number of questions ${quizItem.quiz.numberOfQuestions}")

            // The flow is handed to ContentManager.execute under the name startPlaylistQuiz rather
            // than started directly.
            ContentManager.FACTORY.get().execute(

                "startPlaylistQuiz"

            ) {
                    startQuizFlow(
                        activity = activity,
                        completed = completed,
                        uuid = uuid,
                        quizItem = quizItem,
                        tag = tag
                    )
            }
        }
    }
}
