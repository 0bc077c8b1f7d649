/*
 * Follows the upgrade path from SettingsActivity through three subscription screens, and checks
 * that a user the test marks as paid skips the hearts gate. next turns each started intent into a
 * built activity, so one helper walks settings, paywall, reminder and plans in order. The second
 * test writes a subscription end time into the server's private user record by reflection. It then
 * waits until UserManager reports the user as premium before it taps today's challenge.
 */
package com.valrenix.screens.main.subscription

import android.app.Activity
import android.view.View
import app.resources8.ResourceIds
import com.google.gson.JsonParser
import com.valrenix.AppHost
import com.valrenix.api.managers.user.UserManager
import com.valrenix.screens.main.ProfileJobTest
import com.valrenix.screens.main.Answers
import com.valrenix.screens.main.SettingsActivity
import com.valrenix.screens.main.popup.fragments.PopupChallengeQuizOverlayDialog
import com.valrenix.screens.main.popup.fragments.PopupNoHearts
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.Server
import java.time.Instant

/** The paywall from settings' upgrade, through its screens to the plans: with no store the plans can't be bought and the user stays unpaid; a user the test sets paid takes a challenge with no hearts left. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionJobTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }

    /** The screen [screen] started next, built from its intent. */
    private fun next(screen: Activity): Activity {
        // nextStartedActivity is null when nothing was started, and the chained call then fails
        // the test at this point.
        val intent = shadowOf(screen).nextStartedActivity
        // The class named in the intent is loaded by name and narrowed with asSubclass, so any
        // screen can be built from the same code.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
    }

    @Test
    fun upgradeLeadsToThePlansAndTheUserStaysUnpaid() {
        val token = ProfileJobTest.signUp().second
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        settings.findViewById<View>(app.R.id.upgrade).performClick()
        val paywall = next(settings)
        assertTrue(AppHost.screen(paywall), paywall is SubscriptionActivityV1)
        paywall.findViewById<View>(ResourceIds.Id.confirm).performClick()
        val reminder = next(paywall)
        assertTrue(AppHost.screen(reminder), reminder is SubscriptionActivityReminder)
        reminder.findViewById<View>(ResourceIds.Id.confirm).performClick()
        val plans = next(reminder)

        // Both the screen type and its text are checked; the plans screen must mention "Yearly".
        assertTrue(AppHost.screen(plans), plans is SubscriptionPlanActivityV1 && "Yearly" in AppHost.screen(plans))
        // Only that some toast appeared is checked, not what it says.
        assertTrue(AppHost.runUntil { ShadowToast.getLatestToast() != null })
        // A JSON null subscription in the profile is what counts as unpaid.
        assertTrue(ProfileJobTest.me(token).get("subscription").isJsonNull)
    }

    @Test
    fun aUserSetPaidByTheTestTakesAChallengeWithoutHearts() {
        val token = Answers.register()
        // With all five hearts gone, only the subscription can let the challenge open.
        Answers.loseHearts(token, 5)
        // Test code alone sets the user's subscription on the stand-in; no receipt is verified there.
        val email = JsonParser.parseString(Answers.call(token, "GET", "/api/me", null)).asJsonObject.get("email").asString
        // Server.state, its users map and the email and subscribedUntil fields are reached by
        // name, so renaming any of them fails at run time with NoSuchFieldException, not at
        // compile time.
        val state = Server::class.java.getDeclaredField("state").apply { isAccessible = true }.get(AppHost.server)
        val users = state.javaClass.getDeclaredField("users").apply { isAccessible = true }.get(state) as Map<*, *>
        val user = users.values.first { it!!.javaClass.getDeclaredField("email").apply { isAccessible = true }.get(it) == email }!!
        // 86,400 seconds puts the subscription's end one day after now.
        user.javaClass.getDeclaredField("subscribedUntil").apply { isAccessible = true }.set(user, Instant.now().plusSeconds(86_400))
        var read = false
        // The user is read off the main thread until isPremium is true, so the app sees the paid
        // state before the challenge is tapped.
        Thread { read = UserManager.supply().getUser("test", false)?.isPremium() == true }.start()
        assertTrue(AppHost.runUntil { read })

        val tab = Answers.tapTodaysChallenge(token)

        assertTrue(AppHost.runUntil { tab.supportFragmentManager.fragments.any { it is PopupChallengeQuizOverlayDialog } })
        assertFalse(tab.supportFragmentManager.fragments.any { it is PopupNoHearts })
    }
}
