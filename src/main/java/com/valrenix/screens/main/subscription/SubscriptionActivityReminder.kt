/*
 * Shows a reminder step of the subscription flow: a title with one highlighted phrase, a message
 * that contains a date twelve days ahead, and buttons to dismiss or continue. onCreate reads the
 * source, plans and flow origin extras. The confirm listener captures plans and flow origin, and
 * onSubmitClicked forwards them with the source to SubscriptionPlanActivityV1. Dismissing through
 * the close button or Back records a "no_thanks" response. Every analytics call is wrapped so that
 * a failure is only recorded and never stops the screen.
 */
package com.valrenix.screens.main.subscription

import app.analytics.AnalyticsProviders
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dalrovia.commons.extensions.AsyncExecutor
import com.valrenix.core.analytics.yuno.EventType
import com.valrenix.screens.YunoActivity
import app.ui.HapticFeedbackUtil
import app.resources8.ResourceIds
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SubscriptionActivityReminder : SubscriptionsBaseActivity() {

    private var titleText: TextView? = null
    private var messageText: TextView? = null
    private var closeButton: ImageView? = null
    private var confirmButton: View? = null
    /**
     * Defaults to "user" and is replaced in onCreate only by a non-null extra that passes
     * AsyncExecutor.isNotEmpty; it is passed on to the next screen and to tracking.
     */
    private var source = "user"

    /**
     * Adds 12 days to the current local date and formats it in the device locale, for example the
     * 5th of a month as "05." followed by the full month name.
     */
    private fun formatRenewalDate(): String {

        val date = Calendar.getInstance()
        date.add(Calendar.DAY_OF_YEAR, 12)

        val formatter = SimpleDateFormat("dd. MMMM", Locale.getDefault())

        return formatter.format(date.time)
    }

    override fun onPricesReady() {
    }

    /**
     * Finishes only this screen and starts nothing else; the analytics response is sent before
     * finishing.
     */
    private fun onNoThanksClicked(v: SubscriptionActivityReminder, view: View) {

        HapticFeedbackUtil.clickFeedback(v)

        try {

            AnalyticsProviders.getCoreAnalytics().category(
                "subscription_notify_response"
            ).label("no_thanks").send()

        } catch (e: Exception) {

            AsyncExecutor.recordException(e)
        }

        v.finish()
    }

    /**
     * Finishes this screen before starting the plan screen, so this reminder is not left behind
     * it. A null plans array is simply not added, while flowOrigin is always put, even when null.
     */
    private fun onSubmitClicked(v: SubscriptionActivityReminder,
                                plans: Array<String>?,
                                flowOrigin: String?, view: View) {

        HapticFeedbackUtil.clickFeedback(v)

        v.finish()

        val intent = Intent(v, SubscriptionPlanActivityV1::class.java)
        // NEW_TASK is set because the start is issued from an activity that has already been told
        // to finish.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        if (plans != null) {
            intent.putExtra(SubscriptionActivityV1.PLANS_EXTRA, plans)
        }

        intent.putExtra(SubscriptionActivityV1.FLOW_ORIGIN_EXTRA, flowOrigin)
        intent.putExtra(SubscriptionActivityV1.SOURCE_EXTRA, v.source)

        v.startActivity(intent)

        try {

            AnalyticsProviders.getCoreAnalytics().category(
                "subscription_notify_response"
            ).label("submit").send()

        } catch (e: Exception) {

            AsyncExecutor.recordException(e)
        }

        // Sent after the core analytics call, whether or not that call failed.
        YunoActivity.trackEvent(
            "confirmed_subscreen_2",
            "source",
            v.source
        )
    }

    /**
     * Back counts as the same "no_thanks" response as the close button, sent after the default
     * back handling.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {

        super.onBackPressed()

        try {

            AnalyticsProviders.getCoreAnalytics().category(
                "subscription_notify_response"
            ).label("no_thanks").send()

        } catch (e: Exception) {

            AsyncExecutor.recordException(e)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // A missing or empty source extra keeps the default "user".
        if (intent != null) {

            val source = intent.getStringExtra(SubscriptionActivityV1.SOURCE_EXTRA)

            if (source != null && AsyncExecutor.isNotEmpty(source)) {

                this.source = source
            }
        }

        val plans = intent?.getStringArrayExtra(
            SubscriptionActivityV1.PLANS_EXTRA
        )

        val flowOrigin = intent?.getStringExtra(
            SubscriptionActivityV1.FLOW_ORIGIN_EXTRA
        )

        setContentView(ResourceIds.Strings.activity_subscription_reminder)

        hideSystemUi()

        titleText = findViewById(ResourceIds.Id.title)

        val title = getString(ResourceIds.ResourceGroupR.reminder_title)
        val highlight = getString(ResourceIds.ResourceGroupR.reminder_title_highlight)

        val titleSpannable = SpannableString(title)
        // indexOf returns -1 when the highlight text is not in the title, and the span is then
        // skipped; for example, a highlight of length 5 found at 4 colors characters 4 to 8, with
        // end 9 exclusive.
        val start = title.indexOf(highlight)
        val end = start + highlight.length

        if (start >= 0) {

            titleSpannable.setSpan(
                ForegroundColorSpan(getColor(
                    ResourceIds.IdsGroupOne.accent)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        titleText?.text = titleSpannable

        messageText = findViewById(ResourceIds.Id.message)

        val message = getString(ResourceIds.ResourceGroupR.reminder_message,
            formatRenewalDate())

        messageText?.text = message

        closeButton = findViewById(ResourceIds.Id.close)

        // The nullable String equals returns false for a null origin, so only the onboarding
        // origin hides the close button; INVISIBLE keeps its space in the layout.
        if (flowOrigin.equals(SubscriptionActivityV1.FLOW_ORIGIN_ONBOARDING)) {

            closeButton?.setVisibility(View.INVISIBLE)

        } else {

            closeButton?.setVisibility(View.VISIBLE)
        }

        closeButton?.setOnClickListener { view ->

            onNoThanksClicked(this, view)
        }

        confirmButton = findViewById(ResourceIds.Id.confirm)

        confirmButton?.setOnClickListener { view ->

            onSubmitClicked(this, plans, flowOrigin, view)
        }

        // Records the page view once per onCreate, which also means after each recreation.
        try {

            AnalyticsProviders.getCoreAnalytics().type(
                EventType.pageViewEvent()
            ).label("subscription_notify_screen").send()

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
}
