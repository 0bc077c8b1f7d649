package com.valrenix.screens.main

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonParser
import com.valrenix.AppHost
import com.valrenix.screens.main.popup.fragments.PopupChallengeQuizOverlayDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** The daily challenge (issue 21): today's challenge from the tab through its overlay to its quiz. */
@RunWith(RobolectricTestRunner::class)
class ChallengeJobTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }

    private fun get(token: String, path: String) =
        (URL(AppHost.server.baseUrl().trimEnd('/') + path).openConnection() as HttpURLConnection).run {
            setRequestProperty("Authorization", "Bearer $token")
            JsonParser.parseReader(inputStream.reader())
        }

    /** Taps the clickable view (or its clickable parent) that shows [text]. */
    private fun tap(root: View, text: String) {
        fun find(view: View): View? {
            if (view.visibility != View.VISIBLE) return null
            if (view is TextView && view.text.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        var view = find(root)
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        assertTrue(text, view!!.performClick())
    }

    @Test
    fun todaysChallengeOpensItsQuizThroughTheOverlay() {
        val token = ProfileJobTest.signUp().second
        val challenge = get(token, "/api/v5/me/challenges/today").asJsonArray[1].asJsonObject
        val tab = Robolectric.buildActivity(ChallengesActivity::class.java).setup().get()
        val title = challenge.get("title").asString
        assertTrue(AppHost.screen(tab), AppHost.runUntil(30_000) { title in AppHost.screen(tab) })

        tap(tab.window.decorView, title)
        assertTrue(AppHost.runUntil { tab.supportFragmentManager.fragments.any { it is PopupChallengeQuizOverlayDialog } })
        val overlay = tab.supportFragmentManager.fragments.first { it is PopupChallengeQuizOverlayDialog }
        overlay.requireView().findViewById<View>(com.valrenix.design.R.id.challengesLayout).performClick()
        var started: android.content.Intent? = null
        assertTrue(AppHost.runUntil { started = shadowOf(tab).nextStartedActivity; started != null })
        assertEquals(ChallengeQuizActivity::class.java.name, started!!.component!!.className)
    }
}
