/*
 * Checks that work queued while the server cannot be reached is sent at a later transmission
 * alarm. offline points the app's base URL at a closed loopback port for the length of a block,
 * then restores it. fireAlarm plays the system's part: it fires the next scheduled alarm, starts
 * the TransmissionService that alarm asked for and waits until that service stops itself. Each
 * test queues data offline, fires once offline and once online, then reads the server's state by
 * reflection and expects the queue to be empty.
 */
package com.valrenix.core.transmission

import android.app.AlarmManager
import android.content.Context
import android.view.View
import app.R
import app.async.ResultHandler
import app.auth.Credentials
import app.models.auth.AccessToken
import com.dalrovia.commons.net.retrofit.RetrofitConfig
import com.dalrovia.commons.transmission.TransmissionService
import com.valrenix.AppHost
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.screens.main.Answers
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issues 31 and 44: listening progress and quiz answers kept while the server is unreachable reach it at a later transmission alarm. */
@RunWith(RobolectricTestRunner::class)
class OfflineQueueTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }


    private fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    /** The listened progress the server holds for the user with [email]. */
    private fun serverProgress(email: String, story: UUID): Any? {
        val users = field(field(AppHost.server, "state")!!, "users") as Map<*, *>
        // first() throws if no user has this email; a story missing from storyProgress gives null.
        return (field(users.values.first { field(it!!, "email") == email }!!, "storyProgress") as Map<*, *>)[story]
    }

    /** Runs [block] while the server is unreachable: the app's base URL points at a closed port. */
    private fun offline(block: () -> Unit) {
        val url = AppHost.server.baseUrl()
        // use closes the socket right away, so nothing listens on the free port it was given.
        val closed = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty(RetrofitConfig.BASE_URL_PROPERTY, url.replace(":${AppHost.server.port()}/", ":$closed/"))
        try {
            block()
        } finally {
            System.setProperty(RetrofitConfig.BASE_URL_PROPERTY, url)
        }
    }

    /** The system's part: the alarm the app set goes off, and the service it starts runs until it stops itself. */
    private fun fireAlarm() {
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Fails with a NullPointerException when the app has scheduled no alarm.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        // The condition never holds, so this just drives the looper for one second to let the
        // alarm's intent be handled.
        AppHost.runUntil(1_000) { false }
        // Drains started services until one is the TransmissionService; earlier ones are consumed,
        // and first() throws if none is found.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == TransmissionService::class.java.name }
        val service = Robolectric.buildService(TransmissionService::class.java, intent).create().startCommand(0, 1).get()
        assertTrue(AppHost.runUntil(30_000) { shadowOf(service).isStoppedBySelf })
    }

    @Test
    fun progressKeptWhileOfflineIsSentOnceTheServerIsBack() {
        val email = "queue-${System.nanoTime()}@example.org"
        var token: AccessToken? = null
        AccessTokenManager.obtain().registerWithCredentials(Credentials(email, "password1"),
            object : ResultHandler<AccessToken> {
                override fun onSuccess(result: AccessToken) { token = result }
                override fun onError(error: Throwable) { throw AssertionError(error) }
            })
        AppHost.runUntil { token != null }

        val story = UUID.nameUUIDFromBytes("content:st-wall".toByteArray())
        offline {
            // Queued while offline, so the alarm's transmission fails and the item is expected to
            // stay queued.
            YunoTransmissionManager.schedule(QueuedItem(identifier = story.hashCode(), storyId = story, progress = 0.4f))
            fireAlarm()
        }
        // Nothing reached the server while its address pointed at the closed port.
        assertNull(serverProgress(email, story))

        // Back online, the second alarm sends the item that was kept.
        fireAlarm()

        assertEquals(0.4f, serverProgress(email, story))
        assertTrue(YunoTransmissionManager.getScheduledItems().isEmpty())
    }

    @Test
    fun storyQuizAnsweredOfflineIsSentOnceTheServerIsBack() {
        val token = Answers.register()
        val story = UUID.nameUUIDFromBytes("content:st-mars".toByteArray())
        val quiz = Answers.openMarsQuiz()
        assertTrue(AppHost.screen(quiz), AppHost.runUntil { AppHost.screen(quiz).contains("Iron oxide dust") })
        val answered = "/api/v4/me/stories/$story/quiz/answered-questions"
        offline {
            assertTrue(Answers.tapText(quiz, "Iron oxide dust"))
            repeat(2) { quiz.findViewById<View>(R.id.sound_button).performClick() }
            assertTrue(AppHost.screen(quiz), AppHost.runUntil { quiz.findViewById<View>(R.id.option1) != null })
            quiz.findViewById<View>(R.id.option1).performClick()
            repeat(2) { quiz.findViewById<View>(R.id.submit_button).performClick() }
            // Drives the looper for three seconds so the app has tried to send the answer while
            // offline.
            AppHost.runUntil(3_000) { false }
            // The server still reports no answered questions for this story.
            assertEquals("[]", Answers.call(token, "GET", answered, null))
        }

        fireAlarm()

        assertTrue(Answers.call(token, "GET", answered, null).contains(UUID.nameUUIDFromBytes("content:q-st-mars-2".toByteArray()).toString()))
        assertTrue(YunoTransmissionManager.getScheduledItems().isEmpty())
    }
}
