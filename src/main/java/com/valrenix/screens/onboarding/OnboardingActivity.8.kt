package com.valrenix.screens.onboarding

import app.analytics.AnalyticsProviders
import analytics.isMultiSelectScreen
import android.animation.ObjectAnimator
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.airbnb.lottie.LottieAnimationView
import com.dalrovia.analytics.asParam
import com.dalrovia.commons.extensions.dpToPx
import com.dalrovia.commons.extensions.isBlankOrEmpty
import com.dalrovia.commons.extensions.load
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.core.analytics.yuno.EventType
import com.valrenix.screens.YunoActivity
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import model.OnboardingScreen
import app.onboarding.OnboardingTopic
import resources.R
import subscription.SubscriptionPlan
import app.ui.HapticFeedbackUtil
import app.ui.OnboardingTextSizingHelper

class OnboardingActivity : OnboardingBaseActivity() {

    companion object {

        /**
         * Kept in the companion, so the flag is shared by every instance for the life of the
         * process.
         */
        private var start = AtomicBoolean()

        fun getStarted() = start

        @JvmStatic
        fun warmUp() {
            // Nothing to warm up.
        }

    }

    /**
     * Registered as a property initializer so registration happens before the activity is started.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->

            Console.info("Notification permission granted  :: $granted")

            // Advances whether or not permission was granted; the result is only logged.
            moveToNextScreen()
        }

    private var continueButton: LinearLayout? = null
    private var dimOverlay: RelativeLayout? = null
    private var titleView: TextView? = null
    private var descriptionView: TextView? = null
    private var answersContainer: RelativeLayout? = null
    private var contentLayout: LinearLayout? = null
    private var rootLayout: RelativeLayout? = null
    private var animator: ObjectAnimator? = null // Store animator reference

    private var progressStep = 0

    /**
     * Until this is set, onPostInit returns without touching the screen list.
     */
    private val postInitAllowed = AtomicBoolean()

    /**
     * Selections are kept per screen, so going back to a screen restores what was picked there.
     */
    private var selectionsByScreen = mutableMapOf<OnboardingScreen, MutableSet<OnboardingOption>>()

    private fun applyAttributesTag(): String {

        return "$v2LogTag Apply current common attributes ::"
    }

    private fun applyWindowColors() {

        try {

            val color = ContextCompat.getColor(this, R.color.Ef)

            window.statusBarColor = color
            window.navigationBarColor = color

            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.i(true)
            controller.h(true)

            Console.log(
                "$logTag onAttachedToWindow (posted) :: Window colors set: statusBar=0x" +
                        Integer.toHexString(window.statusBarColor) + ", navBar=0x" +
                        Integer.toHexString(window.navigationBarColor)
            )

        } catch (e: Exception) {

            // Errors are logged and not rethrown, so the window keeps its previous colors.
            Console.error("$logTag Error setting window colors in onAttachedToWindow", e)
        }
    }

    private fun onPostInit(tag: String) {

        var message = "Update screen :: " + (firstScreen ?: "To be set") + " :: V2 :: Post-init from '$tag' ::"

        if (!postInitAllowed.get()) {

            Console.warning("$message Post-init not allowed")

            return
        }

        when (firstScreen) {

            OnboardingScreen.NotificationScreenPostInit,
            OnboardingScreen.NotificationScreenPrePaywall,
            OnboardingScreen.NotificationScreenPostSellingA,
            OnboardingScreen.NotificationScreenPostSellingB,
            OnboardingScreen.NotificationScreenPostSellingC -> {

                Console.log("$message Post-Resume with Pickers")

                val current = YunoActivity.getAccount()

                // Newly registered accounts skip the account sync.
                if (current != null && current.newlyRegistered) {

                    return
                }

                syncAccount()
            }

            OnboardingScreen.V2SubscribingScreen -> {

                continueSubscribing(false)
            }

            OnboardingScreen.TodoTicks -> {

                Console.log("$message Post-Resume with Topics")
            }

            OnboardingScreen.V2WelcomeScreen -> {

                animator?.start()
            }

            OnboardingScreen.V2ProfileScreen -> {

                Console.log("$message Post-Resume")

                if (!checkAccessToken(message)) {

                    moveToPreviousScreen()
                }
            }

            OnboardingScreen.V2AuthScreen -> {

                if (checkAccessToken(message)) {

                    // indexOf gives -1 when V2AuthScreen is absent, so newIndex becomes 0. When it
                    // is the last entry, newIndex equals size and firstScreen stays unchanged.
                    // Example: auth at index 2 of 5 screens moves firstScreen to index 3.
                    val newIndex = screens.indexOf(OnboardingScreen.V2AuthScreen) + 1

                    if (newIndex < screens.size) {

                        firstScreen = screens[newIndex]
                    }
                }

                // Runs whether or not the token check passed.
                scheduleUpdateScreen()
            }

            OnboardingScreen.V2LoadingScreen -> {

                val current = YunoActivity.getAccount()

                if (current != null && current.newlyRegistered) {

                    return
                }

                syncAccount()
            }

            OnboardingScreen.V2ReminderScreen -> {

                Console.log("$message Post-Resume with Notifications permission")
            }

            else -> {

                // Cleared before reloading so the list never holds duplicates from an earlier
                // load.
                screens.clear()
                screens.addAll(loadScreens("postInit"))

                // A screen that is already set is kept; only an unset one is replaced by the first
                // loaded screen.
                if (firstScreen == null) {

                    if (isNotificationsPermitted(this)) {

                        // Notifications are already permitted, so the prompt screen is skipped
                        val notificationScreen = screens.firstOrNull {

                            it == OnboardingScreen.NotificationScreenC ||
                                    it == OnboardingScreen.NotificationScreenB ||
                                    it == OnboardingScreen.NotificationScreenA
                        }

                        // Only the first matching notification screen is removed.
                        screens.remove(notificationScreen)
                    }

                    // With an empty list, firstScreen stays null.
                    if (screens.isNotEmpty()) {

                        firstScreen = screens.first()
                    }

                    Console.log("Onboarding :: Current screen: First")
                }

                scheduleUpdateScreen()
            }
        }
    }

    private fun openSubscriptionScreen() {

        try {

            // Null when there is no current screen, so the event carries no screen parameter.
            val param = firstScreen?.getScreen()?.let { asParam(it) }

            AnalyticsProviders.getYunoAnalytics().withType(
                EventType.screenView()
            ).withParam(
                param
            ).send()

        } catch (e: Exception) {

            recordException(e)
        }

        // Falls back to a fixed screen name when there is no current screen.
        YunoActivity.startSubscription(
            this,
            "onboarding",
            firstScreen?.getScreen() ?: "V2SubscriptionScreens",
            false,
            false,
            listOf(SubscriptionPlan.YEARLY.type),
            "SubscriptionActivities.flow_origin.onboarding"
        )
    }

    // Handle onboarding option selection for multi-select or single-select screens
    private fun toggleSelection(option: OnboardingOption) {

        val currentScreen = firstScreen

        // Tapping a selected option deselects it. On a single-select screen, a new pick clears the
        // previous one first, so the set never holds more than one option there.
        if (selectionsByScreen[currentScreen]?.contains(option) == true) {
            selectionsByScreen[currentScreen]?.remove(option) // Deselect
        } else {
            if (selectionsByScreen[currentScreen] == null) {
                firstScreen?.let {
                    selectionsByScreen[it] = mutableSetOf()
                }
            }

            firstScreen?.let {

                if (!it.isMultiSelectScreen()) {
                    selectionsByScreen[it]?.clear()
                }

                selectionsByScreen[it]?.add(option) // Select
            }
        }

        // The header, animation and options are rebuilt after every toggle so they reflect the new
        // selection.
        setupLottieAnimation()
        updateHeaderContent()
        populateOptions()

        // Enable or disable the Continue button based on selection
        val screen = firstScreen
        // Enabled only while the current screen has at least one selection. Deselecting the last
        // option disables Continue again.
        continueButton?.isEnabled = screen != null && selectionsByScreen[screen]?.isEmpty() == false
    }

    private fun onNextClicked(
        v: View?, tag: String
    ) {

        // The overlay is hidden on every click, even when no move happens.
        dimOverlay?.visibility = View.GONE

        val message = "$tag Click ::"

        val screen = firstScreen

        if (screen != null) {

            val selections = selectionsByScreen[screen]

            // A screen with no entry in the map has no selection requirement and proceeds. An
            // entry whose set is empty means every option was deselected, and that blocks moving
            // on.
            if (selections == null || selections.isNotEmpty()) {

                Console.log("$message Moving to the next screen")

                // Continuing from the reminder screen without answering the prompt is reported as
                // not_determined.
                if (screen == OnboardingScreen.V2ReminderScreen) {

                    // Each analytics call has its own try block, so one failing send skips neither
                    // the others nor navigation.
                    try {

                        AnalyticsProviders.getYunoAnalytics().event("push_status")
                            .withParam(asParam("not_determined")).send()

                    } catch (e: Exception) {

                        recordException(e)
                    }

                    try {

                        AnalyticsProviders.getK3Analytics().event("push_not_determined")
                            .send()

                    } catch (e: Exception) {

                        recordException(e)
                    }
                }

                moveToNextScreen()

                return
            }
        }

        Console.log("$message No selection")
    }

    private fun onAllowNotificationsClicked(eventName: String, v: View?) {

        HapticFeedbackUtil.clickFeedback(this)

        try {

            AnalyticsProviders.getConversionAnalytics().event("Subscribe").send()

        } catch (e: Exception) {

            recordException(e)
        }

        try {

            AnalyticsProviders.getYunoAnalytics().event(eventName).withValue("authorized").send()

        } catch (e: Exception) {

            recordException(e)
        }

        try {

            AnalyticsProviders.getK3Analytics().event("push_authorized").send()

        } catch (e: Exception) {

            recordException(e)
        }

        // Saved before the permission prompt, so it records the tap, not the grant.
        saveTimestamp("allowed_push_notifications_at")

        dimOverlay?.visibility = View.GONE
        continueButton?.isEnabled = true

        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions skip the
        // prompt and advance directly.
        if (Build.VERSION.SDK_INT >= 33) {

            permissionLauncher.launch("android.permission.POST_NOTIFICATIONS")

        } else {

            moveToNextScreen()
        }
    }

    private fun onDenyNotificationsClicked(eventName: String, v: View?) {

        HapticFeedbackUtil.clickFeedback(this)

        try {

            AnalyticsProviders.getYunoAnalytics().event(eventName).withParam(asParam("denied")).send()

        } catch (e: Exception) {

            recordException(e)
        }

        try {

            AnalyticsProviders.getK3Analytics().event("push_denied").send()

        } catch (e: Exception) {

            recordException(e)
        }

        dimOverlay?.visibility = View.GONE

        moveToNextScreen()
    }

    private fun advanceStep() {

        val topics = loadTopics()

        // The step is incremented before the bounds check, so updateProgress already sees the new
        // value.
        progressStep += 1
        updateProgress()

        // Example: with 3 topics, answering at step 2 makes it 3, which is out of range. The step
        // resets to 0 and the flow leaves the topic questions.
        if (progressStep < topics.size) {

            bindScreen(topics[progressStep])

        } else {

            // Reset so a later pass through the topics starts at the first one.
            progressStep = 0
            moveToNextScreen()
        }
    }

    private fun bindScreen(topic: OnboardingTopic?) {

        // A null topic leaves the current views unchanged.
        if (topic == null) {

            return
        }

        try {

            val screen = topic.getSlugValue()

            AnalyticsProviders.getYunoAnalytics().withType(
                EventType.screenView()
            ).withParam(
                asParam(screen)
            ).send()

        } catch (e: Exception) {

            recordException(e)
        }

        val title = findViewById<TextView>(R.id.zg)
        val question = findViewById<TextView>(R.id.A2)
        val description = findViewById<TextView>(R.id.jb)
        val categoryLabel = answersContainer?.findViewById<TextView>(R.id.Q8)
        val learnersCount = findViewById<TextView>(R.id.Ch)

        val textTopic = topic.titleText
        val textQuestion = topic.questionText
        val textDescription = topic.subtitleText
        val textCountNumber = topic.learnersCountText
        val textPercentage = topic.percentageText
        val categoryValue = topic.categoryName
        categoryLabel?.setAllCaps(false)

        val sizes = OnboardingTextSizingHelper.calculateTextSizes(this)

        val containerSizeDp = 16
        // Example: a factor of 2.5 gives a 40 px square image.
        val containerSizePx = (sizes[0] * containerSizeDp).toInt()

        val textSizeTitle = sizes[1]
        val textSizeQuestion = sizes[2]
        val textSizeContainer = textSizeQuestion

        val imageView = answersContainer?.findViewById<ImageView>(R.id.xm)
        imageView?.apply {
            val params = layoutParams
            params.width = containerSizePx
            params.height = containerSizePx
            layoutParams = params
            visibility = View.VISIBLE
        }

        categoryLabel?.textSize = textSizeContainer * 0.75f
        learnersCount?.textSize = textSizeContainer * 0.75f
        description?.textSize = textSizeContainer * 0.55f
        title?.textSize = textSizeContainer * 0.55f

        // The views do not show the fields their names suggest: title shows the percentage,
        // description the count and learnersCount the subtitle.
        title?.text = textPercentage
        categoryLabel?.text = categoryValue
        description?.text = textCountNumber
        learnersCount?.text = textDescription

        question?.textSize = textSizeTitle
        question?.textSize = textSizeQuestion
        question?.text = textQuestion

        descriptionView?.text = textTopic

        // ==== hook buttons ====
        val skip = findViewById<View>(R.id.Aj)
        // Listeners are rebound on every bind so each click reports the topic currently shown.
        skip?.setOnClickListener { onSkipClicked(topic, it) }

        val yes = findViewById<View>(R.id.tb)
        yes?.setOnClickListener { onYesClicked(topic, it) }

        val no = findViewById<View>(R.id.c6)
        no?.setOnClickListener { onNoClicked(topic, it) }

        // ==== image loading ====
        val img = topic.imageUrl
        // INVISIBLE rather than GONE keeps the image's space, so the layout does not shift.
        if (isBlankOrEmpty(img)) {

            imageView?.visibility = View.INVISIBLE

        } else {

            imageView?.let {

                it.load(
                    imageUrl = img,
                    cornerRadius = dpToPx(12f).toInt()
                )
            }
        }
    }

    private fun trackTopicRate(topic: OnboardingTopic, rateValue: String) {

        try {
            val name = topic.getSlugValue()

            // The topic slug is part of the event name, giving one event name per topic.
            AnalyticsProviders.getYunoAnalytics()
                .event("topicRate:$name")
                .withValue(rateValue)
                .send()

        } catch (e: Exception) {

            recordException(e)
        }
    }

    private fun onYesClicked(topic: OnboardingTopic, view: View?) {

        HapticFeedbackUtil.clickFeedback(this)

        trackTopicRate(topic, "yes")

        advanceStep()
    }

    private fun onNoClicked(topic: OnboardingTopic, view: View?) {

        HapticFeedbackUtil.clickFeedback(this)

        trackTopicRate(topic, "no")

        advanceStep()
    }

    private fun onSkipClicked(topic: OnboardingTopic, view: View?) {

        HapticFeedbackUtil.clickFeedback(this)

        trackTopicRate(topic, "skip")

        advanceStep()
    }

    private fun removePromoCodeScreen() {

        if (screens.contains(OnboardingScreen.PromoCode)) {

            screens.remove(OnboardingScreen.PromoCode)
        }

        // Progress is refreshed even when no promo screen was present.
        updateProgress()
    }

    /**
     * Sets up the Lottie loading layout and hides the regular content.
     */
    private fun setupAnimatedLayout(tag: String) {

        try {

            val param = firstScreen?.getScreen()?.let { asParam(it) }

            AnalyticsProviders.getYunoAnalytics().withType(
                EventType.screenView()
            ).withParam(
                param
            ).send()

        } catch (e: Exception) {

            recordException(e)
        }

        // Hide title, content layout and continue button
        titleView?.run {

            visibility = View.INVISIBLE
            // A height of 1 px collapses the view while keeping it in the hierarchy.
            layoutParams?.height = 1
        }

        contentLayout?.run {

            visibility = View.INVISIBLE
            layoutParams?.height = 1
        }

        continueButton?.run {

            visibility = View.INVISIBLE
            layoutParams?.height = 1
        }

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val lottieRes = R.raw.o
        // Example: a 2400 px tall display gives 2400 / 3.5 = 685 px.
        val realSize = (displayMetrics.heightPixels / 3.5f).toInt()

        // Fetch view references
        val startFrame = findViewById<ImageView>(R.id.Og)
        val startMarginFrame = findViewById<ImageView>(R.id.Qg)
        val endMarginFrame = findViewById<ImageView>(R.id.Sg)
        val title = findViewById<TextView>(R.id.Pg)
        val subtitle = findViewById<TextView>(R.id.Rg)
        val completed = findViewById<TextView>(R.id.Tg)
        val animationContainer = findViewById<RelativeLayout>(R.id.R3)
        val animationView = findViewById<LottieAnimationView>(R.id.W0)

        // Get actual screen width and root layout height
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        // Before the root has been laid out its height is 0, which makes squareSize 0.
        val containerHeight = rootLayout?.height ?: 0

        // Size Lottie to the screen width and 45% of the root layout height
        val squareSize = (containerHeight * 0.45).toInt()

        animationView?.run {

            layoutParams = layoutParams.apply {

                width = screenWidth
                height = squareSize
            }
        }

        run {

            val textSizes = OnboardingTextSizingHelper.calculateTextSizes(this)

            val title20Sp = findViewById<TextView>(R.id.P6)
            title20Sp?.textSize = textSizes[2]

            // Set text sizes
            title?.textSize = textSizes[2] * 0.85f
            subtitle?.textSize = textSizes[2] * 0.85f
            completed?.textSize = textSizes[2] * 0.85f
        }

        animationView?.run {

            setAnimation(
                lottieRes
            )

            C()

            layoutParams?.run {

                // With no layoutParams, new full-width params of the same height are created.
                height = realSize

            } ?: run {

                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    realSize
                )
            }

            val message = "$tag Animation ::"

            Console.log("$message Setting up")

            k {

                onProgressUpdate(
                    message,
                    25,
                    4,
                    tag,
                    startFrame,
                    startMarginFrame,
                    endMarginFrame,
                    it
                )
            }
        }

        animationContainer?.run {

            layoutParams?.run {

                height = realSize

            } ?: run {

                // Same fallback as the animation view, so both end up realSize tall.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    realSize
                )

            }
        }
    }

    /**
     * Updates the step frames based on the current animation position
     * and moves on once the last frame is reached.
     */
    private fun updateAnimationFrame(
        message: String,
        durationInFrames: Int,
        startFrame: ImageView?,
        startMarginFrame: ImageView?,
        endMarginFrame: ImageView?,
        currentFrame: Int
    ) {

        Console.log("$message Position = $currentFrame / $durationInFrames")

        when {
            // Example with durationInFrames = 25: frames 0–1 mark the start frame, 2–23 the middle
            // frame, and 24 onward the end frame.
            currentFrame <= 1 -> {
                // First frames
                startFrame?.setImageResource(
                    R.drawable.s2
                )
            }

            currentFrame > 1 && currentFrame <= durationInFrames - 2 -> {
                // Middle frames
                startMarginFrame?.setImageResource(
                    R.drawable.s2
                )
            }

            else -> {
                // Last frames
                endMarginFrame?.setImageResource(
                    R.drawable.s2
                )
            }
        }

        // Auto-move to next screen when animation completes
        if (currentFrame >= durationInFrames) {

            moveToNextScreen()
        }
    }

    /**
     * Centers the arrow horizontally over the given container.
     */
    private fun align(container: LinearLayout) {

        // Nothing happens when there is no overlay or it holds no arrow view.
        dimOverlay?.findViewById<ImageView>(R.id.n1)?.let { arrowView ->

            val locationOnScreen = IntArray(2)
            container.getLocationOnScreen(locationOnScreen)

            // Calculate target X position (center of the container)
            val targetX = locationOnScreen[0] + (container.width / 2.0f) - (arrowView.width / 2.0f)

            arrowView.x = targetX
        }
    }
}
