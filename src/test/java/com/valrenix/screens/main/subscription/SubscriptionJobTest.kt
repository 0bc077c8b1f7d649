package com.valrenix.screens.main.subscription

import android.app.Activity
import android.view.View
import com.valrenix.AppHost
import com.valrenix.screens.main.ProfileJobTest
import com.valrenix.screens.main.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The paywall from settings' upgrade: it opens, and with no store the user stays unpaid. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionJobTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }

    @Test
    fun upgradeOpensThePaywallAndTheUserStaysUnpaid() {
        val token = ProfileJobTest.signUp().second
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        settings.findViewById<View>(app.R.id.upgrade).performClick()

        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(SubscriptionActivityV1::class.java.name, intent.component?.className)
        val paywall = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        AppHost.runUntil(3_000) { false }
        println(AppHost.screen(paywall))
        assertFalse(paywall.isFinishing)
        assertTrue(ProfileJobTest.me(token).get("subscription").isJsonNull)
    }
}
