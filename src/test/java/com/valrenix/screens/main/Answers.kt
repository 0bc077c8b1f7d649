/*
 * Helpers shared by the screen tests that register users, send quiz answers straight to the
 * server's REST paths and tap views by their text. Content ids are name-based UUIDs built from
 * "content:" plus a key, so the same key always gives the same id. Every HTTP request goes through
 * call, which throws unless the status is 200. A helper therefore fails at the request that went
 * wrong rather than at a later assert.
 */
package com.valrenix.screens.main

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.async.ResultHandler
import app.auth.Credentials
import app.models.auth.AccessToken
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valrenix.AppHost
import com.valrenix.api.managers.accessToken.AccessTokenManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** A signed-up user answering a playlist quiz on the backend stand-in, as the quiz screens would. */
object Answers {

    /**
     * Registers a fresh address through AccessTokenManager and waits for the callback, and if it
     * never arrives the !! throws instead of returning.
     */
    fun register(): String {
        var token: AccessToken? = null
        AccessTokenManager.obtain().registerWithCredentials(
            Credentials("tabs-${System.nanoTime()}@example.org", "password1"),
            object : ResultHandler<AccessToken> {
                override fun onSuccess(result: AccessToken) { token = result }
                override fun onError(error: Throwable) { throw AssertionError(error) }
            })
        AppHost.runUntil { token != null }
        return token!!.accessToken!!
    }

    /** Takes [count] hearts: empty (wrong) answers to the "st-stars" story quiz, sent as the quiz screen would. */
    fun loseHearts(token: String, count: Int) {
        val question = UUID.nameUUIDFromBytes("content:q-st-stars-1".toByteArray())
        // All count answers go to the same question in one request, so count 3 yields three
        // entries and count 0 an empty list.
        val wrong = (1..count).joinToString(",") { "{\"questionId\":\"$question\",\"answers\":[]}" }
        call(token, "POST", "/api/v4/me/stories/${UUID.nameUUIDFromBytes("content:st-stars".toByteArray())}/quiz/progress", "{\"answeredQuestions\":[$wrong]}")
    }

    /** Answers every question of the quiz with [key]: rightly where [right] holds for its index, else with nothing. */
    fun quiz(token: String, key: String, right: (Int) -> Boolean) {
        val id = UUID.nameUUIDFromBytes("content:$key".toByteArray())
        val quiz = JsonParser.parseString(call(token, "GET", "/api/v4/quizzes/$id", null)).asJsonObject
        val answered = JsonArray()
        (quiz.getAsJsonArray("questions") + quiz.getAsJsonArray("bonusQuestions")).forEachIndexed { i, q ->
            val payload = q.asJsonObject.getAsJsonObject("payload")
            answered.add(JsonObject().apply {
                addProperty("questionId", payload.get("id").asString)
                add("answers", if (right(i)) correct(q.asJsonObject.get("type").asString, payload.getAsJsonArray("answers")) else JsonArray())
            })
        }
        call(token, "POST", "/api/v4/me/quizzes/$id/progress", JsonObject().apply { add("answeredQuestions", answered) }.toString())
    }

    /**
     * Builds, from each answer's order and isCorrect fields, the list sent as the right answer for
     * one question.
     */
    private fun correct(type: String, answers: JsonArray): JsonArray {
        val list = answers.map { it.asJsonObject }
        val out = JsonArray()
        for (a in list) {
            val order = a.get("order").asLong
            val dto = JsonObject().apply { addProperty("id", a.get("id").asString) }
            when {
                // Pairs are consecutive orders: order 1 gets the id of order 2 as its pairId and
                // order 3 that of order 4, while even orders add nothing on their own.
                type.startsWith("pairs") -> if (order % 2 == 1L) {
                    dto.addProperty("pairId", list.first { it.get("order").asLong == order + 1 }.get("id").asString)
                    out.add(dto)
                }
                // && binds tighter than ||, so orderItems sends every answer with its order, while
                // fillInBlanc sends only correct ones with theirs.
                type == "orderItems" || type == "fillInBlanc" && a.get("isCorrect").asBoolean ->
                    out.add(dto.apply { addProperty("order", order) })
                // Any other type sends only the ids of its correct answers.
                type != "fillInBlanc" && a.get("isCorrect").asBoolean -> out.add(dto)
            }
        }
        return out
    }

    /** Opens the "st-mars" story's quiz with the extras home passes, the player service started. */
    fun openMarsQuiz(): StoryQuizActivity {
        val app = RuntimeEnvironment.getApplication()
        AppHost.startServices(app)
        val intent = Intent(app, StoryQuizActivity::class.java)
            .putExtra("QUIZ_UUID_KEY", UUID.nameUUIDFromBytes("content:st-mars".toByteArray()).toString())
            .putExtra("QUIZ_COMPLETED_KEY", false).putExtra("TITLE_KEY", "Mars")
        return Robolectric.buildActivity(StoryQuizActivity::class.java, intent).setup().get()
    }

    /** Opens the challenges tab and taps today's challenge, as the user does. */
    fun tapTodaysChallenge(token: String): ChallengesActivity {
        // The title of today's first challenge is what the tab must show.
        val title = JsonParser.parseString(call(token, "GET", "/api/v5/me/challenges/today", null)).asJsonArray[0].asJsonObject.get("title").asString
        val tab = Robolectric.buildActivity(ChallengesActivity::class.java).setup().get()
        // Waits up to 30 seconds for the title, and on failure check throws with the screen text
        // as its message.
        check(AppHost.runUntil(30_000) { title in AppHost.screen(tab) }) { AppHost.screen(tab) }
        check(tapText(tab, title))
        return tab
    }

    fun call(token: String, method: String, path: String, body: String?): String {
        // The base URL's trailing slash is trimmed so that the path's leading slash does not
        // double it.
        val c = URL(AppHost.server.baseUrl().trimEnd('/') + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // Any status but 200 throws with the method, path and code, and no body is read then.
        check(c.responseCode == 200) { "$method $path: ${c.responseCode}" }
        return c.inputStream.bufferedReader().readText()
    }

    /** Taps the clickable view that shows [text], as a user taps an answer. */
    fun tapText(activity: Activity, text: String): Boolean {
        fun find(view: View): View? {
            // A view that is invisible or gone hides its whole subtree from the search.
            if (view.visibility != View.VISIBLE) return null
            if (view is TextView && view.text.toString() == text) return view
            // The search is depth-first, so the first match in child order wins.
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        var view: View? = find(activity.window.decorView) ?: return false
        // Climbs to the nearest ancestor with a click listener, as the matched text view may not
        // be the clickable one itself.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        // Returns false when nothing shown has the text or no view up the chain is clickable.
        return view?.performClick() == true
    }
}
