package com.valrenix.screens.onboarding

import app.analytics.AnalyticsProviders
import analytics.getScreenTitle
import analytics.isMultiSelectScreen
import onboarding.OnboardingScreen
import app.ui.HapticFeedbackUtil
import yuno.BuildConfig
import yuno.R

import android.animation.ObjectAnimator
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowInsetsCompat

import com.airbnb.lottie.LottieAnimationView
import com.dalrovia.analytics.asParam
import com.dalrovia.commons.extensions.randomFloat
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.accessToken.AccessTokenUnavailableException
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.core.analytics.yuno.EventType
import com.valrenix.design.R as DesignR
import com.valrenix.screens.YunoActivity
import java.util.concurrent.atomic.AtomicBoolean

class OnboardingActivity : OnboardingBaseActivity() {

    /**
     * Test builds run shorter animations. popView uses a third of this value, 666ms in test builds
     * and 1666ms otherwise (integer division).
     */
    private val baseDuration = if (BuildConfig.TEST) 2000L else 5000L
    private var titleView: TextView? = null
    private var descriptionView: TextView? = null
    private var continueButton: LinearLayout? = null
    private var contentContainer: RelativeLayout? = null
    private var animationContainer: RelativeLayout? = null
    private var dimOverlay: RelativeLayout? = null
    private var animator: ObjectAnimator? = null

    //<editor-fold desc="Utility Functions">

    private fun runAction(action: Runnable) {
            action.run()
    }

    /**
     * The ViewPropertyAnimator starts on its own on the next frame. The action runs from the end
     * callback, which runs only when the animation reaches its end.
     */
    private fun animateScaleY(
        view: View,
        duration: Long,
        scale: Float,
        action: Runnable
    ) {
        view.animate()
            .scaleY(scale)
            .setInterpolator(AccelerateInterpolator())
            .setDuration(duration)
            .withEndAction { runAction(action) }
    }

    /**
     * Each pulse starts the next one from its end action, so the view keeps pulsing with a new
     * random target scale on every cycle for as long as each animation completes.
     */
    private fun pulseView(view: View, duration: Long) {
        animateScaleY(view, duration, randomFloat(0.9f, 1.2f)) {
            pulseView(view, duration)
        }
    }

    /**
     * popView and showViewDelayed call each other, forming an endless cycle: scale for duration
     * ms, then wait another duration ms on the main looper, then scale again.
     */
    private fun popView(view: View) {
        val duration = baseDuration / 3

        animateScaleY(view, duration, randomFloat(1.5f, 1.1f)) {
            showViewDelayed(
                view,
                duration
            )
        }
    }


    private fun showViewDelayed(view: View, duration: Long) {
        // Posting to the main looper keeps the next pop on the UI thread, which view animations
        // require.
        Handler(mainLooper).postDelayed(
            { popView(view) }, duration
        )
    }

    //</editor-fold>

    // Logs layout details of the main views in debug builds
    private fun logViewLayout() {

        // Outside debug builds nothing is measured or logged.
        if (!BuildConfig.DEBUG) {
            return
        }

        Console.log("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
        Console.log("VIEW LAYOUT INFORMATION")
        Console.log("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")

        val rootView = findViewById<View>(R.id.mainLayout)

        if (rootView != null) {

            Console.log("Root Layout: ${rootView.width}x${rootView.height}px")
            Console.log(
                "Root Padding: top=${rootView.paddingTop}, bottom=${rootView.paddingBottom}, left=" +
                        "${rootView.paddingLeft}, right=${rootView.paddingRight}"
            )

            // getLocationOnScreen fills the array as [x, y] in screen pixels.
            val location = IntArray(2)
            rootView.getLocationOnScreen(location)

            Console.log("Root Screen Position: x=${location[0]}, y=${location[1]}")

            val layoutParams = rootView.layoutParams

            if (layoutParams != null) {

                Console.log("Root Layout Params: ${layoutParams.javaClass.simpleName}")

                if (layoutParams is ViewGroup.MarginLayoutParams) {

                    Console.log(
                        "Root Margins: top=${layoutParams.topMargin}, bottom=${layoutParams.bottomMargin}, left=" +
                                "${layoutParams.leftMargin}, right=${layoutParams.rightMargin}"
                    )
                }
            }
        }

        val decorView = window.decorView

        Console.log("Decor View: ${decorView.width}x${decorView.height}px")
        Console.log(
            "Decor Padding: top=${decorView.paddingTop}, bottom=${decorView.paddingBottom}" +
                    ", left=${decorView.paddingLeft}, right=${decorView.paddingRight}"
        )

        val contentView = findViewById<View>(android.R.id.content)

        if (contentView != null) {

            Console.log("Content View: ${contentView.width}x${contentView.height}px")
            Console.log(
                "Content Padding: top=${contentView.paddingTop}, bottom=${contentView.paddingBottom}" +
                        ", left=${contentView.paddingLeft}, right=${contentView.paddingRight}"
            )
        }

        continueButton?.let { button ->

            Console.log("Continue Button: ${button.width}x${button.height}px")
            Console.log("Button Padding: top=${button.paddingTop}, bottom=${button.paddingBottom}")

            val location = IntArray(2)
            button.getLocationOnScreen(location)

            Console.log("Button Screen Position: x=${location[0]}, y=${location[1]}")

            val layoutParams = button.layoutParams

            if (layoutParams != null && layoutParams is ViewGroup.MarginLayoutParams) {

                Console.log("Button Margins: top=${layoutParams.topMargin}, bottom=${layoutParams.bottomMargin}")
            }
        }

        titleView?.let { question ->

            Console.log("Onboarding Question: ${question.width}x${question.height}px")

            val location = IntArray(2)
            question.getLocationOnScreen(location)

            Console.log("Question Screen Position: x=${location[0]}, y=${location[1]}")
        }

        Console.log("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
    }

    // Logs the window insets in debug builds
    private fun logWindowInsets(insets: WindowInsetsCompat, label: String) {

        // Outside debug builds the insets are not read or logged.
        if (!BuildConfig.DEBUG) {
            return
        }

        Console.log("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
        Console.log("WINDOW INSETS - $label")
        Console.log("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")

        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        Console.log(
            "System Bars: top=${systemBars.top}, bottom=${systemBars.bottom}, left=${systemBars.left}, right=${systemBars.right}"
        )

        val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        Console.log("Status Bar: top=${statusBars.top}, bottom=${statusBars.bottom}")

        val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        Console.log(
            "Nav Bar: top=${navigationBars.top}, bottom=${navigationBars.bottom}, left=${navigationBars.left}, right=${navigationBars.right}"
        )

        val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        Console.log(
            "Display Cutout: top=${displayCutout.top}, bottom=${displayCutout.bottom}, left=${displayCutout.left}, right=${displayCutout.right}"
        )

        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        Console.log("IME: visible=${insets.isVisible(WindowInsetsCompat.Type.ime())}, bottom=${ime.bottom}")

        val systemGestures = insets.getInsets(WindowInsetsCompat.Type.systemGestures())
        Console.log(
            "System Gestures: top=${systemGestures.top}, bottom=${systemGestures.bottom}, left=${systemGestures.left}, right=${systemGestures.right}"
        )

        val tappableElement = insets.getInsets(WindowInsetsCompat.Type.tappableElement())
        Console.log("Tappable Element: top=${tappableElement.top}, bottom=${tappableElement.bottom}")

        Console.log("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
    }

    /**
     * The position comes from indexOf, so a current screen missing from the list gives -1, which
     * passes the check below and makes the next index 0, restarting at the first screen. An empty
     * list gives -1 < -1, which is false, so it goes straight to the finish branch.
     */
    private fun moveToNextScreen(isSkipping: Boolean = true) {

        val index = screens.indexOf(firstScreen)

        if (index < screens.size - 1) {

            val nextIndex = screens.indexOf(firstScreen) + 1
            val newScreen = screens[nextIndex]

            // Equal neighbouring entries in the list would land on the same screen again, so no
            // move or redraw is scheduled in that case.
            if (firstScreen != newScreen) {

                Console.log("Onboarding :: Current screen: Next = $nextIndex")

                firstScreen = newScreen

                scheduleUpdateScreen()

            } else {

                Console.warning("Onboarding :: Current screen: Next = SAME, SKIPPING!")
            }

        } else {

            // Past the last screen the flow ends. A failed content load is only recorded, so
            // goToHome still runs.
            trackAnalyticsEvent("finished_app_onboarding_at")

            if (OnboardingManager.shouldLoadQuiz()) {
                try {
                    ContentManager.obtain().load()
                } catch (e: Exception) {
                    recordException(e)
                }
            }

            goToHome(isSkipping)
        }
    }

    private fun moveToPreviousScreen() {

        Console.log("moveToPreviousScreen")

        // Clear any existing text
        titleView?.text = ""
        descriptionView?.text = ""

        // Cancel any running animations
        animator?.cancel()


        val index = screens.indexOf(firstScreen)

        // Moving back only happens when the current screen is not the last one. The text has
        // already been cleared and the animator cancelled before this check runs.
        if (index < screens.size - 1) {

            // The index is clamped at 0. On the first screen it stays 0, and a missing screen (-1)
            // becomes 0, so screens is never read at a negative index.
            val previousIndex = if ((index - 1) >= 0) (index - 1) else 0
            val newScreen = screens[previousIndex]

            Console.log("Onboarding :: Current screen: Previous = $previousIndex")

            firstScreen = newScreen

            scheduleUpdateScreen()
        }
    }

    private fun showPersonalizeStart(context: OnboardingActivity) {

        try {

            val yuno = AnalyticsProviders.yunoAnalytics

            // Analytics failures are only recorded, so the screen is still built when the event
            // can't be sent.
            yuno
                .event(com.valrenix.core.analytics.yuno.EventType.screenOpened())
                .param(
                    firstScreen?.screen?.let { screenTitle ->
                        screenTitle.asParam()
                    }
                )
                .send()

        } catch (e: java.lang.Exception) {

            recordException(e)
        }

        // Check if user is newly registered
        val currentUser = YunoActivity.currentUser()
        // Whenever newness can't be determined (no user, no valid session, or no access token),
        // the user counts as new, so the personalize screen is shown rather than skipped.
        val isNewUser = if (currentUser != null) {
            if (context.hasValidSession()) {
                try {
                    currentUser.isNewlyRegistered
                } catch (e: AccessTokenUnavailableException) {
                    Console.warning("${context.v2LogTag} ${OnboardingScreen.V2PersonalizeStartScreen} :: isUserNew unavailable: ${e.message}")
                    true
                }
            } else {
                Console.warning("${context.v2LogTag} ${OnboardingScreen.V2PersonalizeStartScreen} :: Skipping isUserNew check, access token unavailable")
                true
            }
        } else {
            true
        }


        // A known returning user skips this screen and the onboarding is finished from here.
        if (!isNewUser) {

            context.finishFrom("V2PersonalizeStartScreen")
        
        } else {

            val username: String?
            val headingText: String

            // Get user name for personalization
            username = currentUser?.name

            // A non-null name always picks the with-name heading, even when the name is empty.
            headingText = if (username != null) {
                context.getString(R.string.unified_onboarding_personalize_heading_with_name, username)
            } else {
                context.getString(R.string.unified_onboarding_personalize_heading)
            }

            val subtext = context.getString(R.string.unified_onboarding_personalize_subtext, 11)

            // Remove existing content
            context.contentContainer?.removeAllViews()

            // Inflate the personalize layout
            val inflatedView =
                LayoutInflater.from(context).inflate(R.layout.layout_personalize_v2, null)
            // The cast throws if the root of layout_personalize_v2 is not a ConstraintLayout.
            // Inflating with a null parent drops the root's XML layout params, which is why
            // match-parent params are supplied when it is added.
            val inflatedLayout = inflatedView as ConstraintLayout

            // Setup Lottie inside the inflated layout
            val lottieView: com.airbnb.lottie.LottieAnimationView =
                inflatedLayout.findViewById(R.id.animationView)

            lottieView.setAnimation(DesignR.raw.authorize_loading_stars_lottie)
            lottieView.setRepeatCount(com.airbnb.lottie.LottieDrawable.INFINITE)
            lottieView.playAnimation()

            // Move on to the next screen on click
            val backButton = inflatedLayout.findViewById<LinearLayout>(R.id.backButton)
            backButton.setOnClickListener {
                HapticFeedbackUtil.perform(context)
                // The continue handler runs before the move, and the move uses the default
                // isSkipping = true.
                context.handlePersonalizeContinue()
                context.moveToNextScreen()
            }

            // Update heading text
            inflatedLayout.findViewById<TextView?>(R.id.tvEnhancedTitle)?.let {
                it.text = headingText
            }

            // Update subtext description
            inflatedLayout.findViewById<TextView?>(R.id.tvEnhancedDescription)?.let {
                it.text = subtext
            }

            // Add inflated layout to contentContainer
            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            // The container is emptied before this add, so it holds only the personalize layout.
            context.contentContainer?.addView(inflatedLayout, params)

            // Ensure parent visible
            context.contentContainer?.visibility = View.VISIBLE
        }
    }

    private fun showLottieAnimation(context: OnboardingActivity) {

        try {

            val yuno = AnalyticsProviders.yunoAnalytics

            yuno
                .event(com.valrenix.core.analytics.yuno.EventType.screenOpened())
                .param(
                    firstScreen?.screen?.let { screenTitle ->
                        screenTitle.asParam()
                    }
                )
                .send()

        } catch (e: java.lang.Exception) {

            recordException(e)
        }

        val lottieView = LottieAnimationView(context)

        // A generated id gives the added Lottie view a distinct id inside the animation container.
        lottieView.id = View.generateViewId()

        val params = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = context.resources.getDimensionPixelSize(R.dimen.space_5_6x)
        }

        context.animationContainer?.addView(lottieView, params)

        lottieView.setAnimation(DesignR.raw.header_lottie)
        lottieView.setRepeatCount(com.airbnb.lottie.LottieDrawable.INFINITE)
        lottieView.playAnimation()

        val metrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(metrics)

        val screenHeight = metrics.heightPixels
        // TextView.textSize is set in sp, scaled from the screen height in pixels. For a 2400px
        // screen the description is 28.8sp and the title is 80% of that, 23.04sp, so the title
        // ends up smaller than the description.
        val textDescription = (screenHeight * 0.012).toFloat();
        val titleSize = (textDescription * 0.8).toFloat(); // 80%

        context.descriptionView?.textSize = textDescription
        context.titleView?.textSize = titleSize
    }

    private fun setupPicker(context: OnboardingActivity) {

        try {

            val yuno = AnalyticsProviders.yunoAnalytics

            yuno
                .event(com.valrenix.core.analytics.yuno.EventType.screenOpened())
                .param(
                    firstScreen?.screen?.let { screenTitle ->
                        screenTitle.asParam()
                    }
                )
                .send()

        } catch (e: java.lang.Exception) {

            recordException(e)
        }

        // INVISIBLE still reserves space, so the title's height is also collapsed to 1px to free
        // the room for the picker.
        context.titleView?.visibility = View.INVISIBLE

        context.titleView?.run {
            layoutParams?.run {
                height = 1
            }
        }

        val deviceHeight: Int
        val metrics = DisplayMetrics()

        context.windowManager.defaultDisplay.getMetrics(metrics)

        // Get device screen height
        deviceHeight = metrics.heightPixels

        val screenTitle = firstScreen?.getScreenTitle()?.replace("\n", " ")
        val analyticsPage = firstScreen?.isMultiSelectScreen()
        val message = "${context.v2LogTag} Picker :: $screenTitle ::"

        Console.log("$message START :: Multiselect = $analyticsPage")

        context.continueButton?.setOnClickListener { view -> onNextClicked(context, message, view) }

        context.continueButton?.isEnabled = true

        val targetView = context.findViewById<LinearLayout>(R.id.next_button_container)

        targetView?.let {
            val margin = context.resources.getDimensionPixelSize(R.dimen.space_3_5x)

            val params = it.layoutParams
            if (params is ViewGroup.MarginLayoutParams) {
                params.setMargins(margin, 0, margin, 0)
            }
            // Only the existing params receive the margins above. The params built in this branch
            // are never set on the view.
            if (it.layoutParams == null) {
                val newParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                newParams.setMargins(margin, 0, margin, 0)
            }
        }

        targetView?.visibility = View.VISIBLE

        context.setupLottieAnimation()

        context.updateHeaderContent()

        // The scroll area is the animation container's height minus a sixth of the screen. For
        // example, a 2400px screen with a 1500px container gives 1500 - 400 = 1100px.
        var heightDesired = deviceHeight / 6

        val scrollView = context.findViewById<ScrollView>(R.id.scrollView)

        var newHeight = (context.animationContainer?.height ?: 0) - heightDesired

        // Before the container is laid out its height is 0, so the result is negative and the
        // scroll view falls back to MATCH_PARENT.
        if (newHeight <= 0) {

            newHeight = LinearLayout.LayoutParams.MATCH_PARENT
        }

        // These are LinearLayout params, so they only take effect when the scroll view's parent is
        // a LinearLayout.
        val scrollParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            newHeight
        )

        scrollView?.run {

            layoutParams = scrollParams
        }


        val overlayContainer = context.findViewById<RelativeLayout>(R.id.mainLayout)

        // The overlay is inflated without a parent, so its own root params are dropped and
        // full-size params are given when it is added.
        context.dimOverlay = LayoutInflater.from(context)?.inflate(R.layout.layout_onboarding_notification_permission, null)
            as RelativeLayout?

        val dimOverlayParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        val btnAllow = context.dimOverlay?.findViewById<LinearLayout>(R.id.btnAllow)
        val btnDeny = context.dimOverlay?.findViewById<LinearLayout>(R.id.btnDeny)

        // Set click listeners
        btnAllow?.setOnClickListener { view ->
            onPushAllowed(context, "push_status",view)
        }

        btnDeny?.setOnClickListener { view ->
            onPushDenied(context, "push_status",view)
        }

        // Added last to the main layout, the overlay is drawn above all earlier children.
        overlayContainer.addView(context.dimOverlay, dimOverlayParams)

        // Posted so the arrow is aligned after layout, once btnAllow has its final size and
        // position.
        btnAllow?.post {
            alignArrowToLayout(context, btnAllow)
        }
    
        Console.log("$message END")
    
    }

    companion object {

        val flag: AtomicBoolean = AtomicBoolean()
    }

}
