/*
 * Shows one card per subscription plan, lets the user choose one, and starts the purchase for it.
 * onCreate reads the plan names and the source from the intent and wires the buttons. It then
 * calls initPlans, which builds a card per entry of plans, tags each card with its plan and checks
 * the first. The base class fills planData when store prices arrive and calls onPricesReady, which
 * reruns updateSelection on the UI thread to redraw check marks, strokes and prices. Each button
 * branches on the same test: a subset of plans uses the pricing analytics keys, and the full list
 * uses the pricing2 keys.
 */
package com.valrenix.screens.main.subscription

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.analytics.AnalyticsProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.R
import app.ui.HapticFeedbackUtil
import com.valrenix.api.managers.subscriptions.SubscriptionPlan
import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.ShapeAppearanceModel
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.subscriptions.SubscriptionsManager
import com.valrenix.core.analytics.yuno.EventType
import com.valrenix.design.R as DesignR
import localization.R as LocalizationR
import com.valrenix.screens.YunoActivity

/**
 * The plan's name as the settings screen labels it.
 */
private fun SubscriptionPlan.getTitle(context: Context): String = context.getString(
    if (this == SubscriptionPlan.YEARLY) LocalizationR.string.subscription_yearly else LocalizationR.string.subscription_regular
)

class SubscriptionPlanActivityV1 : SubscriptionsBaseActivity() {

    companion object {

        /**
         * Gives haptic feedback, then checks the tapped plan. Only YEARLY and MONTHLY can be
         * selected; any other plan logs an error and leaves the current selection as it is.
         */
        private fun onPlanClicked(
            activity: SubscriptionPlanActivityV1,
            plan: SubscriptionPlan,
            view: View,
        ) {
            HapticFeedbackUtil.clickFeedback(activity)

            when (plan) {

                SubscriptionPlan.YEARLY,
                SubscriptionPlan.MONTHLY,
                    -> {

                    activity.selectPlan(plan)
                }

                else -> {

                    val message = "Unsupported subscription type: $plan"

                    Console.error(message)
                }
            }
        }

        /**
         * Target of the UI-thread post in onPricesReady, so prices fetched after the cards were
         * built still get drawn.
         */
        private fun refreshSelectionCallback(activity: SubscriptionPlanActivityV1) {

            activity.updateSelection()
        }

        private fun onCloseClicked(
            activity: SubscriptionPlanActivityV1,
            view: View
        ) {

            try {

                val eventType: String

                // The full list is shown when the intent named no plans, or as many plans as there
                // are entries. That case reports the pricing2 screen key; a subset reports the
                // pricing key.
                if (activity.selectedPlans.isEmpty()
                    || activity.selectedPlans.size == SubscriptionPlan.entries.size
                ) {

                    eventType = "subscription_pricing2_screen"

                } else {

                    eventType = "subscription_pricing_screen"
                }

                AnalyticsProviders.getCoreAnalytics()
                    .key(eventType)
                    .value("x")
                    .send()

            } catch (e: Exception) {

                // An analytics failure is only recorded and does not stop the close broadcast
                // below.
                AsyncExecutor.recordException(e)
            }

            // Every SubscriptionsBaseActivity registers for this action in its onCreate and
            // finishes itself when it arrives, so the whole subscription flow closes, not just
            // this screen.
            val intent = Intent("SubscriptionActivities.close_flow")
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
        }

        private fun onSubmitClicked(
            activity: SubscriptionPlanActivityV1,
            view: View
        ) {

            // The variant test picks both the analytics key and the confirm event:
            // confirmed_subscreen_4 for the full list and confirmed_subscreen_3 for a subset, each
            // tagged with source.
            if (activity.selectedPlans.isEmpty()
                || activity.selectedPlans.size == SubscriptionPlan.entries.size
            ) {

                try {

                    AnalyticsProviders.getCoreAnalytics()
                        .key("subscription_pricing2_response")
                        .value("submit")
                        .send()

                } catch (e: Exception) {

                    AsyncExecutor.recordException(e)
                }

                YunoActivity.logEvent(
                    eventName = "confirmed_subscreen_4",
                    parameterName = "source",
                    parameter = activity.source
                )

            } else {

                try {

                    AnalyticsProviders.getCoreAnalytics()
                        .key("subscription_pricing_response")
                        .value("submit")
                        .send()

                } catch (e: Exception) {

                    AsyncExecutor.recordException(e)
                }

                YunoActivity.logEvent(
                    eventName = "confirmed_subscreen_3",
                    parameterName = "source",
                    parameter = activity.source
                )
            }

            // Runs whatever happened with analytics, since the purchase itself starts here.
            activity.submitSubscription()
        }

        private fun onMoreOptionsClicked(
            activity: SubscriptionPlanActivityV1,
            flowOrigin: String?,
            view: View,
        ) {

            // On the full list this button acts as back and finishes the screen. On a subset it
            // opens another instance of this screen.
            if (activity.selectedPlans.isEmpty()
                || activity.selectedPlans.size == SubscriptionPlan.entries.size
            ) {

                try {

                    AnalyticsProviders.getCoreAnalytics()
                        .key("subscription_pricing2_response")
                        .value("back")
                        .send()

                } catch (e: Exception) {

                    AsyncExecutor.recordException(e)
                }

                activity.finish()

            } else {

                try {

                    AnalyticsProviders.getCoreAnalytics()
                        .key("subscription_pricing_response")
                        .value("more_options")
                        .send()

                } catch (e: Exception) {

                    AsyncExecutor.recordException(e)
                }

                // The new instance gets no plans extra, so its selectedPlans is empty and it shows
                // every plan as the pricing2 variant. This screen stays open beneath it.
                val intent = Intent(
                    activity,
                    SubscriptionPlanActivityV1::class.java
                )

                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                // flow_origin and source carry over, so the new screen reports the same source in
                // its confirm event.
                intent.putExtra(
                    "SubscriptionActivities.flow_origin",
                    flowOrigin
                )

                intent.putExtra(
                    "SubscriptionActivities.source",
                    activity.source
                )

                activity.startActivity(intent)
            }
        }
    }

    private var submitButton: View? = null
    private var titleView: TextView? = null
    private var closeButton: ImageView? = null
    private var plansContainer: LinearLayout? = null
    private var subtitleView: TextView? = null
    private var inflater: LayoutInflater? = null
    // The plan whose card is checked. initPlans sets it to the first card, and after that only
    // selectPlan changes it.
    private var selectedPlan: SubscriptionPlan? = null
    private var moreOptionsView: View? = null
    // Sent as the source parameter of the confirm events. It stays "user" unless the intent
    // supplies a value that AsyncExecutor.isNotEmpty accepts.
    private var source = "user"
    // Plans named by the intent's plans extra, in their given order. Unknown names are dropped and
    // duplicates are kept; an empty list means show everything.
    private val selectedPlans = mutableListOf<SubscriptionPlan>()

    // The plans to show: the intent's plans, or every SubscriptionPlan entry when the intent named
    // none. addPlanView's position and initPlans' default choice both index into this.
    private val plans: Collection<SubscriptionPlan>
        get() {
            if (selectedPlans.isEmpty()) {

                return SubscriptionPlan.entries
            }

            return selectedPlans
        }

    @SuppressLint("SetTextI18n")
    private fun updateSelection() {

        plansContainer?.let {

            for (index in 0 until it.childCount) {

                val planView = it.getChildAt(index)
                // This reads the tag set in addPlanView to map a card back to its plan. Children
                // without a plan tag are skipped.
                val plan = planView.tag as SubscriptionPlan?

                plan?.let {

                    val priceView = planView.findViewById<TextView>(R.id.price)
                    val checkMarkView = planView.findViewById<ImageView>(R.id.check_mark)
                    val periodView = planView.findViewById<TextView>(R.id.monthly_price)
                    val planCard = planView.findViewById<MaterialCardView>(R.id.plan_card)

                    // The selected card gets a visible check mark and the selected stroke colour.
                    // Every other card gets a hidden (still laid out) mark and the default stroke.
                    if (selectedPlan == plan) {

                        checkMarkView?.setVisibility(View.VISIBLE)
                        planCard?.setStrokeColor(
                            getColor(
                                DesignR.color.plan_stroke_selected
                            )
                        )

                    } else {

                        checkMarkView?.setVisibility(View.INVISIBLE)
                        planCard?.setStrokeColor(
                            getColor(
                                DesignR.color.plan_stroke_default
                            )
                        )
                    }

                    // There is no entry before prices arrive, so the texts keep the layout
                    // defaults until onPricesReady reruns this method.
                    val data: SubscriptionViewData? = planData[plan]

                    data?.let {

                        val currencyDisplayName = it.currency
                        val yearlyDisplayAmount = it.yearlyPriceWhole
                        val monthlyDisplayAmount = it.monthlyPriceWhole
                        // For example, a yearly price of 59.99 EUR arrives as yearlyPriceWhole 60
                        // and monthlyPriceWhole 5. That gives "60 EUR" for the price view and "5
                        // EUR" passed into the monthly price format string.
                        val monthlyPrice = "$monthlyDisplayAmount $currencyDisplayName"
                        val price = "$yearlyDisplayAmount $currencyDisplayName"

                        priceView?.setText(price)
                        periodView?.setText(getString(R.string.subscription_monthly_price, monthlyPrice))
                    }
                }
            }
        }
    }

    private fun addPlanView(plan: SubscriptionPlan) {

        // The index in plans decides the bottom margin below and appears in the log prefix.
        val position = plans.indexOf(plan)
        val prefix = "Subscriptions :: Init view :: ${plan.name}" + " at $position ::"

        Console.log("$prefix START")

        // The card is inflated with no parent, so its layout parameters are built here. With a
        // null inflater, no card is added.
        val planView = inflater?.inflate(R.layout.item_subscription_plan, null) as RelativeLayout?

        planView?.let {

            Console.log("$prefix Inflated")

            val layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(
                    R.dimen.subscription_plan_height
                )
            )

            // The last plan gets no bottom margin
            val bottomMargin = if (position == plans.size - 1) {

                0

            } else {

                resources.getDimensionPixelSize(R.dimen.subscription_plan_margin)
            }

            layoutParams.setMargins(0, 0, 0, bottomMargin)

            // The tag is how updateSelection later finds which plan a card shows.
            it.tag = plan
            it.layoutParams = layoutParams

            plansContainer?.addView(it)

            Console.log("$prefix Added, Views count = ${plansContainer?.childCount}")

            val price = it.findViewById<TextView>(R.id.price)
            val planName = it.findViewById<TextView>(R.id.plan_name)
            val parentLayout = it.findViewById<RelativeLayout>(R.id.plan_layout)
            val plansLayout = it.findViewById<MaterialCardView>(R.id.badge)
            // The badge gets rounded left corners of radius 32 and square right corners.
            val cardShapeModel = ShapeAppearanceModel.builder()
                .setTopLeftCorner(0, 32.0F)
                .setTopRightCorner(0, 0.0F)
                .setBottomLeftCorner(0, 32.0F)
                .setBottomRightCorner(0, 0.0F)
                .build()

            plansLayout?.shapeAppearanceModel = cardShapeModel

            // The monthly card hides the full price and the badge, leaving only the monthly price
            // text.
            if (SubscriptionPlan.MONTHLY == plan) {

                price?.setVisibility(View.INVISIBLE)
                plansLayout?.setVisibility(View.INVISIBLE)
            }

            planName.setText(plan.getTitle(this))

            // Taps are caught on the whole card layout and routed through onPlanClicked, which
            // filters unsupported plans.
            parentLayout?.setOnClickListener(
                View.OnClickListener { view ->

                    onPlanClicked(
                        this,
                        plan,
                        view
                    )
                }
            )

            Console.log("$prefix END")
        }
    }

    // Needs plansContainer and inflater already found in onCreate. first() needs plans to hold at
    // least one plan.
    private fun initPlans() {

        plans.forEach { addPlanView(plan = it) }

        selectedPlan = plans.first()

        selectedPlan?.let {

            selectPlan(plan = it)
        }

        updateSelection()
    }

    private fun selectPlan(plan: SubscriptionPlan) {

        selectedPlan = plan
        updateSelection()
    }

    // Lets the content draw under a transparent status bar and asks for dark status bar icons.
    private fun setupWindow() {

        window?.let {

            @Suppress("DEPRECATION")
            it.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

            it.statusBarColor = Color.TRANSPARENT
        }
    }

    // Does nothing without a selected plan. Otherwise it disables submit, starts the purchase with
    // the base class's subscriptionUserCallback, and at once broadcasts close_flow. The screen
    // therefore finishes without waiting; the purchase result arrives in UserCallback.
    private fun submitSubscription() {

        HapticFeedbackUtil.clickFeedback(
            context = this
        )

        selectedPlan?.let { plan ->

            submitButton?.setEnabled(false)

            (SubscriptionsManager.supply() as SubscriptionsManager)
                .purchase(
                    activity = this,
                    type = plan,
                    userCallback = subscriptionUserCallback
                )

            val intent = Intent("SubscriptionActivities.close_flow")

            LocalBroadcastManager.getInstance(this@SubscriptionPlanActivityV1).sendBroadcast(intent)
        }
    }

    // The base class calls this after filling planData. The redraw is posted to the UI thread
    // because it touches views.
    override fun onPricesReady() {

        AsyncExecutor.onUiThread(
            this,
            sync = { refreshSelectionCallback(activity = this) }
        )
    }

    // The hash code in the log tells instances apart, since more options can stack several of this
    // screen.
    override fun finish() {

        Console.log("Subscriptions :: Plan activity finishing :: Hash code = ${hashCode()}")

        super.finish()
    }

    // super.onCreate must run first: the base class creates subscriptionUserCallback there and
    // registers for close_flow.
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_subscription_plan)

        setupWindow()

        val flowOrigin = intent.getStringExtra("SubscriptionActivities.flow_origin")

        // Names that SubscriptionPlan.fromString cannot map are skipped.
        intent?.getStringArrayExtra("SubscriptionActivities.plans")?.forEach { plan ->

            SubscriptionPlan.fromString(plan)?.let {

                selectedPlans.add(it)
            }
        }

        intent?.getStringExtra("SubscriptionActivities.source")?.let {

            if (AsyncExecutor.isNotEmpty(it)) {

                source = it
            }
        }

        //  Find views  //

        plansContainer = findViewById(R.id.plans_container)
        moreOptionsView = findViewById(R.id.more_options)

        titleView = findViewById(R.id.title)
        submitButton = findViewById(R.id.submit)
        closeButton = findViewById(R.id.close)

        subtitleView = findViewById(R.id.subtitle)

        inflater = LayoutInflater.from(this)

        //  Find views  //

        if (selectedPlans.isNotEmpty()
            && selectedPlans.size != SubscriptionPlan.entries.size
        ) {

            titleView?.setText(getString(R.string.subscription_plans_title))
            subtitleView?.setText(getString(R.string.subscription_plans_subtitle))
        }

        //  Actions  //

        closeButton?.setOnClickListener {

            onCloseClicked(
                activity = this,
                view = it
            )
        }

        submitButton?.setOnClickListener {

            onSubmitClicked(
                activity = this,
                view = it
            )
        }

        moreOptionsView?.setOnClickListener {

            onMoreOptionsClicked(
                activity = this,
                flowOrigin = flowOrigin,
                view = it
            )
        }

        //  Actions  //

        initPlans()

        // Sends a page-view event named by the variant: pricing for a subset, pricing2 for the
        // full list. These match the keys the buttons send.
        try {

            val eventType = if (selectedPlans.isNotEmpty()
                && selectedPlans.size != SubscriptionPlan.entries.size
            ) {

                "subscription_pricing_screen"

            } else {

                "subscription_pricing2_screen"
            }

            AnalyticsProviders.getCoreAnalytics()
                .type(EventType.pageViewEvent())
                .value(eventType)
                .send()

        } catch (e: Exception) {

            AsyncExecutor.recordException(e)
        }
    }
}
