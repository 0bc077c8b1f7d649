package com.valrenix.screens.onboarding

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.analytics.AnalyticsProviders
import app.analytics.getScreenBackgroundRes
import app.analytics.getScreenButtonRes
import app.analytics.getScreenImageRes
import app.analytics.getScreenOptions
import app.analytics.getScreenTitleRes
import app.analytics.isScreenOptional
import app.analytics.isScreenSkippable
import app.onboarding.OnboardingScreen
import app.quiz.QuestionType
import app.resources.R
import app.ui.HapticFeedbackUtil
import app.ui.OnboardingTextSizingHelper
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.dalrovia.analytics.asParam
import com.dalrovia.commons.extensions.applyText
import com.dalrovia.commons.extensions.isNullOrEmpty
import com.dalrovia.commons.extensions.reportError
import com.dalrovia.commons.extensions.runDelayed
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.messaging.firebase.MessagingManager
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.api.managers.quizes.QuizzesManager
import com.valrenix.core.analytics.yuno.EventType
import com.valrenix.core.settings.SettingsManager
import com.valrenix.design.R as DesignR
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OnboardingActivity : OnboardingBaseActivity() {

    private var progressHeight: Int? = null

    private var headerContainerView: RelativeLayout? = null
    private var mainContentLayout: LinearLayout? = null
    private var titleTextView: TextView? = null
    private var descriptionTextView: TextView? = null
    private var iconImageView: ImageView? = null
    private var sideProgressView: View? = null
    private var optionsContainer: RelativeLayout? = null
    private var extraContentContainer: RelativeLayout? = null
    private var continueLayoutView: LinearLayout? = null
    private var bottomLayoutView: RelativeLayout? = null
    private var mainContentContainer: RelativeLayout? = null
    private var resetLayoutView: LinearLayout? = null

    /**
     * When set, a successful first-run check navigates here instead of presenting onboarding.
     */
    private var goToActivity: Class<*>? = null

    /**
     * Resets every shared view to a neutral state, then applies what the first screen defines.
     * Because of this order, nothing from the previous screen survives. The callback runs last,
     * after all content is attached.
     */
    private fun applyCommonAttributes(
        activity: OnboardingActivity,
        questionType: Ref.ObjectRef<QuestionType?>,
        title: String? = null,
        description: String? = null,
        animationContainer: RelativeLayout? = activity.optionsContainer,
        callback: () -> Unit = {
            // Intentionally left blank
        }
    ) {

        Console.log("${activity.commonAttributesLogTag()} START")

        // questionType is a shared mutable box, so the caller sees this reset to null.
        questionType.element = null

        activity.mainContentContainer?.removeAllViews()
        activity.iconImageView?.visibility = View.GONE

        activity.headerContainerView?.visibility = View.GONE

        activity.optionsContainer?.removeAllViews()
        activity.extraContentContainer?.removeAllViews()
        activity.bottomLayoutView?.removeAllViews()
        // When a different container is passed in, it is cleared here too. Otherwise the options
        // layout added below would pile up on every call.
        animationContainer?.removeAllViews()

        activity.descriptionTextView?.text = ""
        activity.titleTextView?.text = ""

        activity.mainContentContainer?.visibility = View.GONE

        activity.resetLayoutView?.visibility = View.GONE

        activity.titleTextView?.visibility = View.VISIBLE
        activity.mainContentLayout?.visibility = View.VISIBLE

        // When progressHeight is null, the title and content keep the heights from their layout
        // XML.
        activity.progressHeight?.let { height ->

            activity.titleTextView?.layoutParams?.height = height
            activity.mainContentLayout?.layoutParams?.height = height
        }

        val buttonH = activity.resources
            .getDimensionPixelSize(R.dimen.button_height)

        activity.continueLayoutView
            ?.setBackgroundResource(R.drawable.button_background)

        activity.continueLayoutView
            ?.layoutParams
            ?.height = buttonH

        activity.continueLayoutView?.visibility = View.VISIBLE

        val contentLayout = activity.findViewById<LinearLayout?>(R.id.secondary_content)

        contentLayout?.visibility = View.GONE

        val imageRes = getFirstScreen()?.getScreenImageRes()

        // 0 and negative values are not valid drawable ids. In that case the icon stays GONE from
        // the reset above.
        if (imageRes != null && imageRes > 0) {

            activity.iconImageView?.setImageResource(imageRes)
            activity.iconImageView?.visibility = View.VISIBLE
        }

        // A non-null title wins. An empty string still falls through to the screen's own title
        // resource below.
        if (title != null) {

            activity.titleTextView?.text = title
        }

        if (isNullOrEmpty(title)) {

            getFirstScreen()?.let { screen ->

                val titleResId = screen.getScreenTitleRes()

                // A title resource of 0 means the screen has no title, so the text is cleared
                // instead of calling getString(0).
                if (titleResId != 0) {

                    activity.titleTextView?.text = activity.getString(titleResId)

                } else {

                    activity.titleTextView?.text = ""
                }
            }

            // Also covers the case where there is no first screen, which leaves the title empty.
            if (getFirstScreen()?.getScreenTitleRes() == null) {

                activity.titleTextView?.text = ""
            }
        }

        // Calculate and log text sizes
        val textSizes = OnboardingTextSizingHelper.calculateTextSizes(activity)
        val topTitleSize = textSizes[0]
        val mainTitleSize = textSizes[1]

        Console.log("${activity.commonAttributesLogTag()} Top title size: $topTitleSize")

        if (description != null) {

            activity.descriptionTextView?.applyText(description)
            // The description size is set only when a description is given. Otherwise the view
            // keeps its previous size.
            activity.descriptionTextView?.textSize = topTitleSize
        }

        // Always apply calculated text size to main title
        activity.titleTextView?.textSize = mainTitleSize

        activity.continueLayoutView?.isEnabled = true

        activity.setContinueLabel(activity.getString(
            getFirstScreen()?.getScreenButtonRes() ?: 0))

        Console.log("PROGRESS_DEBUG :: Updating progress visibility for screen: " +
                "${getFirstScreen()?.screen} showProgress: ${getFirstScreen()?.isScreenSkippable()}")

        activity.sideProgressView?.let {

            // INVISIBLE, not GONE, keeps the progress view's space so the layout does not shift
            // between screens.
            it.visibility = if (getFirstScreen()?.isScreenSkippable() == true) {

                View.VISIBLE

            } else {

                View.INVISIBLE
            }
        }

        val optionsLayoutRes: Int? = getFirstScreen()?.getScreenOptions()

        val backgroundRes: Int? = getFirstScreen()?.getScreenBackgroundRes()

        if (optionsLayoutRes != null) {

            val opInflater = activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // Inflated without a parent, so the layout params on the XML root are ignored and the
            // container's defaults apply.
            val view = opInflater.inflate(optionsLayoutRes, null)

            animationContainer?.addView(view)

            Console.log("${activity.commonAttributesLogTag()} Top content UI added")
        }

        if (backgroundRes != null) {

            val opInflater =
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val view = opInflater.inflate(backgroundRes, null)

            activity.bottomLayoutView?.addView(view)

            Console.log("${activity.commonAttributesLogTag()} Bottom content UI added")

            // Secondary progress points are drawn only on optional screens that also have a bottom
            // layout. The indicators live inside that inflated layout.
            if (getFirstScreen()?.isScreenOptional() == true) {

                val logTag = "${activity.commonAttributesLogTag()} Show secondary progress ::"

                Console.log("$logTag START")

                val indicatorsContainer = view
                    .findViewById<LinearLayout?>(R.id.indicators_container)

                if (indicatorsContainer != null) {

                    // Clear any existing indicators first
                    indicatorsContainer.removeAllViews()

                    val totalPoints = activity.getLastSecondaryIndex()

                    if (totalPoints >= 0) {

                        // The range is inclusive, so lastIndex 2 inflates three points (0, 1, 2).
                        for (i in 0..totalPoints) {

                            val indicatorView = opInflater.inflate(
                                DesignR.layout.indicator_point, null)

                            val indicatorLayout = indicatorView as LinearLayout

                            indicatorsContainer.addView(indicatorLayout)

                            val isCurrent = i == activity.getCurrentSecondaryIndex()

                            val pointImageView =
                                indicatorLayout.findViewById<ImageView>(R.id.indicator_image)

                            if (pointImageView != null) {

                                if (isCurrent) {

                                    pointImageView.setImageResource(R.drawable.indicator_active)

                                } else {

                                    pointImageView.setImageResource(R.drawable.indicator_inactive)
                                }
                            }

                            Console.log("$logTag Indicator point added for position: " +
                                    "$i, Current = $isCurrent, " +
                                    "Child count = ${indicatorsContainer.childCount}")
                        }
                    }

                    Console.log("$logTag END")
                }

                if (indicatorsContainer == null) {

                    Console.error("$logTag Container is null")
                }
            }
        }

        val secondIndex = activity.getCurrentSecondaryIndex()
        val lastIndex = activity.getLastSecondaryIndex()

        // Logs a 1-based position only when the current index lies within 0..lastIndex. For
        // example, index 0 of lastIndex 2 logs "1 / 3".
        if (secondIndex >= 0 && secondIndex <= lastIndex) {

            Console.log("${activity.getV2LogTag()} ${OnboardingScreen.V2OnboardingStory}" +
                    " :: Secondary progress :: ${secondIndex + 1} / ${lastIndex + 1}")
        }

        Console.log("${activity.getV2LogTag()} Apply current common attributes :: END")

        // Runs only after all views, texts and indicators are applied, so the callback sees the
        // finished screen.
        callback.invoke()
    }

    private fun endTransition(activity: OnboardingActivity, currentTag: String) {

        activity.initializeUi()

        Console.log("$currentTag END")
    }

    private fun logException(e: Throwable) {

        reportError(e)
    }

    /**
     * Three outcomes: redirect to goToActivity, present onboarding, or, if the check fails, run
     * the manager fallback after a delay.
     */
    private fun handleFirstRunCheckup(activity: OnboardingActivity, currentTag: String) {

        if (activity.runFirstRunCheckup()) {

            Console.log("$currentTag Check completed")

            val destination = activity.goToActivity

            if (destination != null) {

                Console.log("$currentTag goTo = $destination")

                activity.goTo(destination)

            } else {

                Console.log("$currentTag No go to :: presenting onboarding")

                runTracked(activity, currentTag)
            }

        } else {

            // The warning is logged before the deferred fallback so a failed check still leaves a
            // trace.
            Console.warning("$currentTag Initialization check failed :: " +
                    "Proceeding to initUI to avoid blank screen")

            // Even if the check fails, proceed with the fallback
            // so the screen does not stay blank
            activity.runDelayed {

                initManagersFallback(activity, currentTag)
            }
        }
    }

    /**
     * The managers initialize in this order. If any one throws, the rest are skipped, but
     * onboarding still runs from the catch block.
     */
    private fun initManagersFallback(activity: OnboardingActivity, currentTag: String) {

        try {

            SettingsManager.obtain().initialize()
            MessagingManager.initialize()
            OnboardingManager.obtain().initialize()
            QuizzesManager.obtain().initialize()

            Console.log("$currentTag Managers loaded successfully for onboarding fallback :: locale = " +
                    "${LocaleManager.obtain().getLocale()}")

            Console.log("PROGRESS_DEBUG :: FALLBACK - Hiding progress layout immediately")

            // The progress view is hidden before the screens render, so it cannot flash visible
            // during the fallback.
            activity.sideProgressView?.visibility = View.INVISIBLE

            // In the success path onboarding starts from a Main-dispatcher coroutine. The catch
            // path calls it directly on the current thread.
            CoroutineScope(Dispatchers.Main).launch {

                runTracked(activity, currentTag)
            }

        } catch (e: Exception) {

            Console.warning("$currentTag Failed to load managers in fallback: ${e.message}")

            runTracked(activity, currentTag)
        }
    }

    private fun getCurrentSecondaryIndex(): Int {

        val welcomeScreen = OnboardingScreen.V2WelcomeScreen

        val journeySteps = loadScreens("Update screen 2")

        // Worked example: for [V2WelcomeScreen, A, B] with A as the first screen, this gives 1 - 1
        // = 0. If the first screen is not in the list, the result is -1 or -2, so no indicator is
        // marked current.
        return if (journeySteps.contains(welcomeScreen)) {

            // The welcome screen is not counted as a secondary step
            journeySteps.indexOf(getFirstScreen()) - 1

        } else {

            journeySteps.indexOf(getFirstScreen())
        }
    }

    /**
     * Never returns below 0. With zero or fewer journey steps it still reports 0, so the indicator
     * loop draws one point.
     */
    private fun getLastSecondaryIndex(): Int {

        val size = getJourneyStepCount() - 1

        return if (size >= 0) {

            size

        } else {

            0
        }
    }

    /**
     * Counts the screens between the welcome screen (or the list start) and V2JourneyGrowthScreen,
     * with both ends excluded.
     */
    private fun getJourneyStepCount(): Int {

        val welcomeScreen = OnboardingScreen.V2WelcomeScreen
        val journeySteps = loadScreens("Update screen 1")

        val accessScreenIdx = journeySteps.indexOf(OnboardingScreen.V2JourneyGrowthScreen)

        // Worked example: for [V2WelcomeScreen, A, B, C, V2JourneyGrowthScreen] this is 4 - (0 +
        // 1) = 3 journey steps. If V2JourneyGrowthScreen is not in the list, indexOf gives -1 and
        // the count goes negative.
        return accessScreenIdx - if (!journeySteps.contains(welcomeScreen)) {

            0

        } else {

            journeySteps.indexOf(welcomeScreen) + 1
        }
    }

    /**
     * Views are added in dependency order. Each RelativeLayout ABOVE rule refers to a sibling that
     * is already configured, so the bottom image, button and indicators stack upward and the text
     * sits on top.
     */
    private fun buildOnboardingViews(activity: OnboardingActivity) {

//          V2 - Step 1 -> Bottom image
        val igniteImage = ImageView(activity)

        igniteImage.setImageResource(R.drawable.intro_bottom_image)
        igniteImage.scaleType = ImageView.ScaleType.FIT_END
        igniteImage.id = View.generateViewId()

        val igniteParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        igniteParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

        activity.mainContentContainer?.addView(igniteImage, igniteParams)

        val inflater = LayoutInflater.from(activity)
//          V2 - Step 2 -> Button

        val button = inflater.inflate(R.layout.intro_button, null) as LinearLayout

        button.setOnClickListener {

            HapticFeedbackUtil.clickFeedback(activity)
            activity.refreshScreen()
        }

        val buttonParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

        buttonParams.bottomMargin = activity.resources
            .getDimensionPixelSize(R.dimen.intro_button_margin_bottom)

        activity.mainContentContainer?.addView(button, buttonParams)

//          V2 - Step 3 -> Page indicators
        val indicatorContainer = inflater.inflate(
            R.layout.intro_indicators, null) as RelativeLayout

        // A generated id is needed so the subtitle can be placed ABOVE this container.
        indicatorContainer.id = View.generateViewId()

        val indicatorParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        indicatorParams.addRule(RelativeLayout.ABOVE, button.id)

        buildPageIndicators(indicatorContainer, inflater)

        activity.mainContentContainer?.addView(indicatorContainer, indicatorParams)

//          V2 - Step 4 -> Top image
        val igniteText = ImageView(activity)

        igniteText.setImageResource(R.drawable.intro_top_image)
        igniteText.scaleType = ImageView.ScaleType.FIT_CENTER
        igniteText.id = View.generateViewId()

        val igniteTextParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        igniteTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)

        igniteTextParams.topMargin = activity.resources
            .getDimensionPixelSize(R.dimen.intro_top_image_margin_top)

        activity.mainContentContainer?.addView(igniteText, igniteTextParams)

        val displayMetrics = DisplayMetrics()

        activity.windowManager.defaultDisplay
            .getMetrics(displayMetrics)

        // Worked example: on a display 2400 px tall, this gives 28.8. The subtitle then gets 28.8
        // × 0.6 = 17.28. TextView.textSize treats both numbers as sp.
        val screenHeightFactor =

            (displayMetrics.heightPixels * 0.012).toFloat()

        val fontSize = (screenHeightFactor * 0.6).toFloat()

        //          V2 - Step 5 -> Subtitle
        val someText = inflater.inflate(R.layout.intro_subtitle, null) as RelativeLayout

        someText.id = View.generateViewId()

        val someTextParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        someTextParams.addRule(RelativeLayout.ABOVE, indicatorContainer.id)

        someTextParams.bottomMargin = activity.resources
            .getDimensionPixelSize(R.dimen.intro_subtitle_margin_bottom)

        val subtitleTextView = someText.findViewById<TextView>(R.id.intro_subtitle_text)

        subtitleTextView.textSize = fontSize

        activity.mainContentContainer?.addView(someText, someTextParams)

        //          V2 - Step 6 -> Marketing text
        val marketingText = inflater.inflate(R.layout.intro_title, null) as RelativeLayout

        marketingText.id = View.generateViewId()

        val lottieView = marketingText
            .findViewById<View>(R.id.intro_animation) as LottieAnimationView

        lottieView.setAnimation(DesignR.raw.intro_animation)
        lottieView.repeatCount = LottieDrawable.INFINITE

        val marketingTextParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        marketingTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)

        marketingTextParams.topMargin = activity.resources
            .getDimensionPixelSize(R.dimen.intro_title_margin_top)

        val marketingTextView = marketingText.findViewById<TextView>(R.id.intro_title_text)

        marketingTextView.textSize = screenHeightFactor

        getFirstScreen()?.let { screen ->

            val marketingString = activity.getString(screen.getScreenTitleRes())

            val spannable = SpannableString(marketingString)

            // Words/phrases to color (case sensitive)
            val highlights = listOf("1 million", "learn", "Million")

            // indexOf is case sensitive and finds only the first occurrence, so each phrase is
            // colored at most once. "1 million" and "Million" differ in case and match separately.
            for (phrase in highlights) {

                val color = R.color.highlight
                val start = marketingString.indexOf(phrase)

                if (start != -1) {

                    val end = start + phrase.length

                    spannable.setSpan(
                        ForegroundColorSpan(activity.getColor(color)),
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            marketingTextView.text = spannable
        }

        activity.mainContentContainer?.addView(marketingText, marketingTextParams)
        // The container is made visible only after all children are attached. The common reset
        // leaves it GONE.
        activity.mainContentContainer?.visibility = View.VISIBLE

        // Start the lottie animation
        lottieView.playAnimation()

        // Track analytics
        try {

            // Analytics sits inside a try so that a logging failure is reported and the screen
            // still builds.
            val screenParam = getFirstScreen()?.screen?.asParam()

            AnalyticsProviders
                .get()
                .event(EventType.screenEvent())
                .param(screenParam)
                .log()

        } catch (e: Exception) {

            reportError(e)
        }
    }

    /**
     * Produces "<updateScreenTag> Forge :: Forge2 :: V2 ::" by chaining getLogTag2.
     */
    private fun getV2LogTag(): String {

        val activity = this

        return "${activity.getLogTag2()} Forge2 :: V2 ::"
    }

    private fun getLogTag2(): String {

        val activity = this

        return "${activity.updateScreenTag()} Forge ::"
    }

    /**
     * Draws into iconImageView. If that view is not bound, it logs an error and leaves the image
     * unchanged.
     */
    private fun setDottieBackground(resId: Int) {

        val activity = this

        val background = activity.iconImageView

        if (background == null) {

            Console.error("dottieBackground is null")
            return
        }

        background.setImageResource(resId)
    }

    // Companion object for static variables
    companion object {

        // Preload trigger function
        @JvmStatic
        fun warmUp() {

            // Empty function; calling it initializes the companion object
        }

        @JvmStatic
        fun getSharedFlag(): AtomicBoolean {

            return sharedFlag
        }
    }
}
