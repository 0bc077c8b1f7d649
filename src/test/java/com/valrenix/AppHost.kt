package com.valrenix

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.valrenix.player.PlayerService
import stubs.server.Server
import java.time.Duration

/** The host's part of a start: the backend stand-in on loopback, the launcher from the manifest, the screens it opens. */
object AppHost {

    val server: Server by lazy {
        Server.start(0).also { System.setProperty("app.api.url", it.baseUrl()) }
    }

    /** Lets the main looper and the app's background work run until [done] holds or [millis] pass. */
    fun runUntil(millis: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** The system's part for the player service: creates and starts it, and hands its binder to whoever binds it. */
    fun startServices(app: Application) {
        val component = ComponentName(app, PlayerService::class.java)
        val service = Robolectric.buildService(PlayerService::class.java).create().startCommand(0, 1).get()
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent().setComponent(component)))
    }

    /** Opens the launcher activity of the manifest and follows the activities it starts until one stays. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        startServices(app)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        var activity: Activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java), intent)
            .setup().get()
        var wait = 15_000L
        while (true) {
            val current = activity
            var next: Intent? = null
            runUntil(wait) { next = shadowOf(current).nextStartedActivity; next != null }
            wait = 3_000L
            val started = next ?: return activity
            activity = Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(Activity::class.java), started)
                .setup().get()
        }
    }

    /** The activity's name and the texts of its visible views, in the order of the view tree. */
    fun screen(activity: Activity): String {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return activity.javaClass.simpleName + ": " + texts.joinToString(" | ")
    }
}
