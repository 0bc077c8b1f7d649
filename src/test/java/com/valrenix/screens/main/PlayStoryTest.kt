package com.valrenix.screens.main

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonParser
import com.valrenix.AppHost
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A tap on a story of the home feed plays it through the player service. */
@RunWith(RobolectricTestRunner::class)
class PlayStoryTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
            // Activities get a display of their own, as on a device: the mini player measures the display.
            System.setProperty("robolectric.createActivityContexts", "true")
        }
    }

    private fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    /** What the server holds for its users under [name] (the stand-in keeps it in its state). */
    private fun serverValues(name: String): List<Any?> =
        (field(field(AppHost.server, "state")!!, "users") as Map<*, *>).values.map { field(it!!, name) }

    private fun find(view: View, text: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun tapOnAStoryPlaysItThroughTheService() {
        val token = Answers.register()
        val home = AppHost.launch()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.FOREGROUND_SERVICE)
        AppHost.runUntil { find(home.window.decorView, "The Great Wall") != null }

        var tap = find(home.window.decorView, "The Great Wall")
        while (tap != null && !tap.hasOnClickListeners()) tap = tap.parent as? View
        assertTrue(AppHost.screen(home), tap != null)
        // Points earned elsewhere (a quiz) before the story ends: the progress read at its end brings them to the top bar.
        Answers.quiz(token, "quiz-wall") { true }
        val earned = JsonParser.parseString(Answers.call(token, "GET", "/api/v3/me/progress", null)).asJsonObject["knowledgePoints"].asInt
        tap!!.performClick()

        val notifications = shadowOf(home.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue("service notification", AppHost.runUntil { notifications.allNotifications.isNotEmpty() })
        assertTrue("progress on the server", AppHost.runUntil(20_000) { serverValues("storyProgress").any { (it as Map<*, *>).isNotEmpty() } })
        assertTrue("end of the story on the server", AppHost.runUntil(30_000) { serverValues("storiesDone").any { (it as Set<*>).isNotEmpty() } })

        val bar = home.findViewById<TextView>(com.valrenix.design.R.id.title)
        assertTrue("${bar.text} < $earned", AppHost.runUntil { (bar.text.toString().toIntOrNull() ?: 0) >= earned })
    }
}
