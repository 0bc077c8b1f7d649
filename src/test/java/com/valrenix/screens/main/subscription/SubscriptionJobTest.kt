package com.valrenix.screens.main.subscription

import android.app.Activity
import android.view.View
import app.resources8.ResourceIds
import com.valrenix.AppHost
import com.valrenix.screens.main.ProfileJobTest
import com.valrenix.screens.main.SettingsActivity
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The paywall from settings' upgrade, through its screens to the plans: with no store the plans can't be bought and the user stays unpaid. */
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
        val intent = shadowOf(screen).nextStartedActivity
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

        assertTrue(AppHost.screen(plans), plans is SubscriptionPlanActivityV1 && "Yearly" in AppHost.screen(plans))
        assertTrue(AppHost.runUntil { ShadowToast.getLatestToast() != null })
        assertTrue(ProfileJobTest.me(token).get("subscription").isJsonNull)
    }
}
