package com.valrenix.screens.main

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.models.handlers.OrderItemsQuizAdapter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valrenix.AppHost
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.QuizItem
import com.valrenix.screens.main.popup.fragments.QuizDonePopupFragment
import com.valrenix.screens.main.quiz.fragments.QuizNextFragment
import com.valrenix.screens.main.quiz.fragments.QuizOrderItemsFragment
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** The playlist quiz: opened from its row at the end of the playlist in the home feed, answered, sent. */
@RunWith(RobolectricTestRunner::class)
class PlaylistQuizTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }

        fun id(key: String) = UUID.nameUUIDFromBytes("content:$key".toByteArray())

        /** The playlist's stories heard to the end and their quizzes answered rightly, as the player and story quiz do. */
        fun finishStories(token: String, vararg stories: String) {
            for (story in stories) {
                Answers.call(token, "POST", "/api/v5/me/stories/${id(story)}/listened-progress", "{\"progress\":1.0,\"isFinished\":true}")
                val quiz = JsonParser.parseString(Answers.call(token, "GET", "/api/v4/me/stories/${id(story)}/quiz", null)).asJsonObject
                val answered = JsonArray()
                (quiz.getAsJsonArray("questions") + quiz.getAsJsonArray("bonusQuestions")).forEach { q ->
                    val payload = q.asJsonObject.getAsJsonObject("payload")
                    answered.add(JsonObject().apply {
                        addProperty("questionId", payload.get("id").asString)
                        add("answers", JsonArray().apply {
                            payload.getAsJsonArray("answers").filter { it.asJsonObject.get("isCorrect").asBoolean }
                                .forEach { add(JsonObject().apply { addProperty("id", it.asJsonObject.get("id").asString) }) }
                        })
                    })
                }
                Answers.call(token, "POST", "/api/v4/me/stories/${id(story)}/quiz/progress", "{\"answeredQuestions\":$answered}")
            }
        }

        /** The feed row of the playlist quiz [quizId], scrolled into view. */
        fun quizRow(home: Activity, quizId: UUID): RecyclerView.ViewHolder? {
            val index = HomeVariantsAdapter.getItems().indexOfFirst { it is QuizItem && it.quiz.id == quizId }
            if (index < 0) return null
            val list = home.findViewById<RecyclerView>(ui.R.id.recycler_view)
            list.scrollToPosition(index)
            return list.findViewHolderForAdapterPosition(index)
        }

        /** Home for a user whose playlist's stories and story quizzes are done; the quiz row of [quizId] tapped. */
        fun tapQuizRow(quizId: UUID): Activity {
            val home = AppHost.launch()
            // As after the app has sent story quiz answers (YunoTransmissionManager): the statuses are read anew.
            val refresh = Thread { ContentManager.supply().getStoryQuizStatusesMap(false); ContentManager.supply().getStoryStatusesList(false) }
            refresh.start()
            AppHost.runUntil { !refresh.isAlive }
            assertTrue(AppHost.screen(home), AppHost.runUntil { home is MainActivity && quizRow(home, quizId) != null })
            quizRow(home, quizId)!!.itemView.performClick()
            return home
        }
    }

    private fun fragment(quiz: PlaylistQuizActivity) = quiz.supportFragmentManager.findFragmentById(R.id.quiz_container)

    @Test
    fun playlistQuizFromTheFeedIsAnsweredAndShownDone() {
        val token = Answers.register()
        finishStories(token, "st-wall", "st-giza")
        val quizId = id("quiz-wall")
        val home = tapQuizRow(quizId)

        var opened: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        assertTrue(AppHost.screen(home), AppHost.runUntil {
            opened = shadowOf(home).nextStartedActivityForResult; opened?.intent?.component?.className == PlaylistQuizActivity::class.java.name
        })
        val quiz = Robolectric.buildActivity(PlaylistQuizActivity::class.java, opened!!.intent).setup().get()

        // Pairs: each wonder, then its country; then continue.
        assertTrue(AppHost.screen(quiz), AppHost.runUntil { "Great Wall" in AppHost.screen(quiz) })
        for ((left, right) in listOf("Great Wall" to "China", "Pyramids of Giza" to "Egypt", "Colosseum" to "Italy")) {
            assertTrue(AppHost.screen(quiz), Answers.tapText(quiz, left) && Answers.tapText(quiz, right))
            AppHost.runUntil(300) { false }
        }
        quiz.findViewById<View>(R.id.D4).performClick()

        // Order items: the rows dragged into order, oldest first; checked, then sent.
        assertTrue(AppHost.screen(quiz), AppHost.runUntil { fragment(quiz) is QuizOrderItemsFragment && fragment(quiz)!!.view != null })
        // The question has no image, so its image row is hidden.
        assertTrue(fragment(quiz)!!.requireView().findViewById<View>(R.id.image_container).visibility == View.GONE)
        val rows = fragment(quiz)!!.requireView().findViewById<RecyclerView>(R.id.answers_recycler).adapter as OrderItemsQuizAdapter
        for (i in 0 until rows.itemCount) rows.moveItem(rows.getItems().indexOfFirst { it.order == i + 1L }, i)
        fragment(quiz)!!.requireView().findViewById<View>(R.id.answer_container).performClick()
        fragment(quiz)!!.requireView().findViewById<View>(R.id.answer_container).performClick()

        // Fill in the blanks: the pharaoh, then the country; checked, then sent.
        assertTrue(AppHost.screen(quiz), AppHost.runUntil { "Khufu" in AppHost.screen(quiz) })
        assertTrue(Answers.tapText(quiz, "Khufu") && Answers.tapText(quiz, "Egypt"))
        quiz.findViewById<View>(R.id.fill_blank_check).performClick()
        quiz.findViewById<View>(R.id.fill_blank_check).performClick()

        // All right: the bonus question follows ("No" is right).
        assertTrue(AppHost.screen(quiz), AppHost.runUntil { fragment(quiz) is QuizNextFragment || quiz.findViewById<View>(R.id.option2) != null })
        quiz.findViewById<View>(R.id.submit_button)?.takeIf { fragment(quiz) is QuizNextFragment }?.performClick()
        assertTrue(AppHost.screen(quiz), AppHost.runUntil { quiz.findViewById<View>(R.id.option2) != null })
        quiz.findViewById<View>(R.id.option2).performClick()
        quiz.findViewById<View>(R.id.submit_button).performClick()
        quiz.findViewById<View>(R.id.submit_button).performClick()

        // The done popup, the server's status of the quiz, and its row in the feed.
        assertTrue(AppHost.screen(quiz), AppHost.runUntil { quiz.supportFragmentManager.fragments.any { it is QuizDonePopupFragment } })
        var status = ""
        assertTrue(status, AppHost.runUntil {
            status = Answers.call(token, "GET", "/api/v4/me/quizzes/status", null); "\"progressState\":\"done\"" in status && quizId.toString() in status
        })
        // Once the app has read the statuses anew after sending, the user closes the popup and is back home.
        AppHost.runUntil { ContentManager.supply().getPlaylistQuizStatus(quizId)?.isFinished() == true }
        val popup = quiz.supportFragmentManager.fragments.first { it is QuizDonePopupFragment }
        popup.requireView().findViewById<View>(com.valrenix.design.R.id.confirm_button).performClick()
        assertTrue(quiz.isFinishing)
        shadowOf(home).receiveResult(opened!!.intent, shadowOf(quiz).resultCode, null)
        // Home reloads its current item in the background while the main thread is free, as on a device.
        Thread.sleep(1_000)
        // The feed's quiz row binds its done state from the quiz item and shows it.
        assertTrue(AppHost.screen(home), AppHost.runUntil {
            HomeVariantsAdapter.getItems().any { it is QuizItem && it.quiz.id == quizId && it.isPassed(false) }
        })
        assertTrue(AppHost.screen(home), AppHost.runUntil {
            quizRow(home, quizId)?.itemView?.findViewById<View>(com.valrenix.design.R.id.status_icon)?.visibility == View.VISIBLE
        })
    }
}
