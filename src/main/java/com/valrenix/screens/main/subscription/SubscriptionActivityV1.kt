/*
 * Shows the first subscription screen, with its title highlighting the plan name, a primary
 * button, an optional close button and an optional manage-subscription button. onCreate reads the
 * close, flow origin, plans and source extras and sets stripeEnabled from the user's payment
 * platform and the app's external payment switch. On the primary button, a Stripe user gets the
 * billing portal opened with their email prefilled, and any other user is sent to
 * SubscriptionActivityReminder with the same extras. The companion holds the extra keys that both
 * screens use to pass this state along.
 */
package com.valrenix.screens.main.subscription

import app.account.PaymentPlatform
import app.analytics.AnalyticsProviders
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.extensions.openUrl
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.user.UserManager
import com.valrenix.core.analytics.yuno.EventType
import com.valrenix.screens.YunoActivity
import app.ui.HapticFeedbackUtil
import app.resources8.ResourceIds

class SubscriptionActivityV1 : SubscriptionsBaseActivity() {

    private var titleText: TextView? = null
    private var primaryButton: View? = null

    private var closeButton: ImageView? = null

    private var stripeButton: View? = null
    private var stripeButtonLabel: TextView? = null

    /**
     * Located in the subscription title so that it can be colored with the accent color.
     */
    private val planName = "PLUS"

    /**
     * Set once in onCreate and read when the primary button is clicked to choose between the
     * portal and the reminder screen.
     */
    private var stripeEnabled = false
    private var source = "user"

    /**
     * Wrapped so that an analytics failure is recorded instead of propagating out of the executor
     * task.
     */
    private fun trackDismissOnBack() {

        try {

            AnalyticsProviders.getCoreAnalytics().category(
                "subscription_first_screen_response"
            ).label("no_thanks").send()

        } catch (e: Exception) {

            AsyncExecutor.recordException(e)
        }
    }

    /**
     * Finishes first and then hands the "no_thanks" analytics call to AsyncExecutor.exec, so the
     * close does not wait on it.
     */
    private fun onCloseClicked(v: SubscriptionActivityV1, view: View) {

        v.finish()

        AsyncExecutor.exec {

            try {

                AnalyticsProviders.getCoreAnalytics().category(
                    "subscription_first_screen_response"
                ).label("no_thanks").send()

            } catch (e: Exception) {

                AsyncExecutor.recordException(e)
            }
        }
    }

    private fun onStripeClicked(v: SubscriptionActivityV1, view: View) {

        v.finish()

        AsyncExecutor.exec {

            try {

                AnalyticsProviders.getCoreAnalytics().category(
                    "subscription_first_screen_response"
                ).label("no_thanks").send()

            } catch (e: Exception) {

                AsyncExecutor.recordException(e)
            }
        }
    }

    /**
     * Finishes this screen before branching, so in both branches the user leaves it. The same
     * "submit" response and both tracking events follow either branch.
     */
    private fun onPrimaryClicked(v: SubscriptionActivityV1,
                                 plans: Array<String>?,
                                 flowOrigin: String?,
                                 view: View) {

        HapticFeedbackUtil.clickFeedback(v)

        v.finish()

        if (v.stripeEnabled) {

            // Falls back to an empty string when getUser throws, returns null or has no email,
            // which leads to the empty-email branch below.
            var email = ""

            try {

                email = UserManager.obtain().getUser(
                    "SubscriptionActivityV1.onCreate", true)?.email ?: ""

            } catch (e: Throwable) {

                AsyncExecutor.recordException(e)
            }

            // With no email the portal is not opened at all; an exception is only recorded, so the
            // click just closes the screen.
            if (AsyncExecutor.isNotEmpty(email)) {

                val url = "https://billing.stripe.com/p/login/STRIPE_PORTAL_ID?prefilled_email=" + email

                openUrl(v, url)

            } else {

                AsyncExecutor.recordException(
                    IllegalArgumentException(
                        "Empty email address"
                    ))
            }

        } else {

            // Carries plans, flow origin and source forward so that the reminder screen can pass
            // them on to the plan screen.
            val intent = Intent(v, SubscriptionActivityReminder::class.java)

            if (plans != null) {

                intent.putExtra(PLANS_EXTRA, plans)
            }

            intent.putExtra(FLOW_ORIGIN_EXTRA, flowOrigin)
            intent.putExtra(SOURCE_EXTRA, v.source)

            v.startActivity(intent)
        }

        try {

            AnalyticsProviders.getCoreAnalytics().category(
                "subscription_first_screen_response"
            ).label("submit").send()

        } catch (e: Exception) {

            AsyncExecutor.recordException(e)
        }

        YunoActivity.trackEvent(
            "confirmed_subscreen_1",
            "source",
            v.source
        )

        YunoActivity.trackEvent(
            "surpassed_sub_screen",
            "source",
            v.source
        )
    }

    override fun onPricesReady() {
    }

    /**
     * Logs the hash code on each finish, including the finishes from the click handlers, to match
     * against the onDestroy log.
     */
    override fun finish() {

        Console.log("Subscriptions :: Activity V1 finishing :: Hash code = ${hashCode()}")

        super.finish()
    }

    /**
     * Runs the default back handling and then queues the "no_thanks" analytics call through
     * AsyncExecutor.exec.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {

        super.onBackPressed()

        AsyncExecutor.exec {

            trackDismissOnBack()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setContentView(ResourceIds.Strings.activity_subscription_v1)

        hideSystemUi()

        titleText = findViewById(ResourceIds.Id.title)

        val title = getString(ResourceIds.ResourceGroupR.subscription_title)
        val titleSpannable = SpannableString(title)
        val start = title.indexOf(planName)
        val end = start + planName.length

        if (start >= 0) {

            titleSpannable.setSpan(ForegroundColorSpan(getColor(
                ResourceIds.IdsGroupOne.accent)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        titleText?.text = titleSpannable

        // Without the extra, or without an intent, the close button is hidden and gets no click
        // listener.
        val close = intent?.getBooleanExtra(CLOSE_BUTTON_VISIBLE_EXTRA, false) ?: false
        val flowOrigin = intent?.getStringExtra(FLOW_ORIGIN_EXTRA)
        val plans = intent?.getStringArrayExtra(PLANS_EXTRA)

        if (intent != null) {

            val source = intent.getStringExtra(SOURCE_EXTRA)

            if (source != null && AsyncExecutor.isNotEmpty(source)) {

                this.source = source
            }
        }

        Console.log("Subscriptions :: External = $stripeEnabled")

        closeButton = findViewById(ResourceIds.Id.close)

        if (!close) {

            closeButton?.setVisibility(View.INVISIBLE)

        } else {

            closeButton?.setOnClickListener { view ->

                onCloseClicked(this, view)
            }
        }

        primaryButton = findViewById(ResourceIds.Id.confirm)
        stripeButton = findViewById(ResourceIds.Id.manage_subscription)
        stripeButtonLabel = findViewById(ResourceIds.Id.manage_subscription_label)

        // A throwing getUser is recorded and treated as no user, which makes stripeEnabled false.
        val user = try {

            UserManager.obtain().getUser("openSubscriptionsScreen", true)

        } catch (e: Throwable) {

            AsyncExecutor.recordException(e)

            null
        }

        // Both conditions must hold: the user's platform string equals Stripe's, and external
        // payments are enabled. A null user or platform compares unequal, so the result is false.
        stripeEnabled = user?.getPaymentPlatform()?.platform ==
                PaymentPlatform.STRIPE.platform
                && BaseApplication.takeContext().isExternalPaymentEnabled()

        if (stripeEnabled) {

            stripeButton?.setVisibility(View.VISIBLE)
            stripeButton?.setOnClickListener { view ->

                onStripeClicked(this, view)
            }

            // The label is set only when the button is shown; otherwise it keeps its layout text.
            stripeButtonLabel?.text = getText(ResourceIds.ResourceGroupR.manage_subscription)

        } else {

            stripeButton?.setVisibility(View.INVISIBLE)
        }

        // plans and flowOrigin are captured from this onCreate call, not read again from the
        // intent at click time.
        primaryButton?.setOnClickListener { view ->

            onPrimaryClicked(
                this, plans, flowOrigin, view)
        }

        try {

            AnalyticsProviders.getCoreAnalytics().type(
                EventType.pageViewEvent()
            ).label("subscription_first_screen").send()

        } catch (e: Exception) {

            AsyncExecutor.recordException(e)
        }
    }

    /**
     * Draws the layout under the status bar with dark status bar icons, and sets the status bar
     * color to 0, which is fully transparent.
     */
    private fun hideSystemUi() {

        val window = window

        if (window != null) {

            val decorView: View? = window.decorView

            if (decorView != null) {

                decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        )
            }
        }

        val sb = this.window

        if (sb != null) {

            sb.statusBarColor = 0
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        Console.log("Subscription activity destroyed, Hash code = ${hashCode()}")
    }

    /**
     * Keys and values for intent extras read by both subscription screens; the flow origin values
     * are compared against FLOW_ORIGIN_EXTRA.
     */
    companion object {

        const val PLANS_EXTRA = "SubscriptionActivities.plans"
        const val SOURCE_EXTRA = "SubscriptionActivities.source"
        const val CLOSE_FLOW_EXTRA = "SubscriptionActivities.close_flow"
        const val FLOW_ORIGIN_EXTRA = "SubscriptionActivities.flow_origin"
        const val FLOW_ORIGIN_HOME = "SubscriptionActivities.flow_origin.home"
        const val CLOSE_BUTTON_VISIBLE_EXTRA =
            "SubscriptionActivities.close_button_visible"
        const val FLOW_ORIGIN_ONBOARDING =
            "SubscriptionActivities.flow_origin.onboarding"
    }
}
