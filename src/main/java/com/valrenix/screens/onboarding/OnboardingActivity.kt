/*
 * Runs the onboarding flow as one activity that swaps page content inside a single layout, walking
 * the shared screen list and current screen held by OnboardingBaseActivity. onCreate leads to
 * proceedWhenIdle, which waits for playback and updates to settle and then either sends a
 * signed-in user home through setDestinationHome or starts onboarding. Starting onboarding can run
 * the blocking firstRunCheckup before initUi sets the v2 layout, binds the view fields and calls
 * onPostInit to pick or resume a screen. Every redraw goes through scheduleUpdateScreen,
 * updateScreen, refreshScreen, bindStoryScreen and showCurrentScreen, which dispatches to one
 * builder per screen. moveToNextScreen and moveToPreviousScreen change the shared current screen;
 * past the last screen onboarding is marked complete and home opens.
 */
package com.valrenix.screens.onboarding

import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.animation.Animator
import android.os.Handler
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.account.User
import app.adapter.ImageCarouselAdapter
import app.async.ResultHandler
import app.models.auth.AccessToken
import app.onboarding.OnboardingScreen
import app.onboarding.OnboardingStory
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.dalrovia.analytics.AnalyticsBackend
import com.dalrovia.analytics.AnalyticsSink
import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.onboarding.OnboardingManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import app.adapter.OnboardingCategoryAdapter as CategoryAdapter
import app.adapter.IdentityListener
import app.analytics.AnalyticsProviders
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.GridLayoutManager
import app.R
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.dalrovia.analytics.screenOf
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.StyledText
import com.dalrovia.commons.extensions.loadImage
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.runDelayed
import com.dalrovia.commons.extensions.setStyledText
import com.dalrovia.commons.extensions.showError
import com.dalrovia.commons.messaging.firebase.FcmManager
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.managers.quizes.QuizRegistry
import com.valrenix.api.managers.user.UserManager
import com.valrenix.core.analytics.onboarding.OnboardingAnalytics
import com.valrenix.core.analytics.yuno.EventType
import com.valrenix.core.settings.SettingsManager
import com.valrenix.design.R as DesignR
import app.onboarding.OnboardingStoryCategory
import app.ui.HapticFeedbackUtil
import app.ui.OnboardingTextSizingHelper
import java.util.Locale
import java.util.UUID
import app.analytics.isCountable
import android.content.Intent
import android.view.Gravity
import androidx.core.view.ViewCompat
import com.google.android.material.textfield.TextInputEditText
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.isNotEmptyString
import com.dalrovia.commons.messaging.firebase.FirebaseMessagingManager
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.api.managers.accessToken.AccessTokenUnavailableException
import com.valrenix.api.managers.quizes.QuizzesManager
import com.valrenix.screens.main.MainActivity
import com.valrenix.screens.splash.SplashActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import java.util.concurrent.TimeUnit
import app.adapter.AnswerAdapter as OnboardingAdapter
import app.analytics.getScreenSummaryRes
import app.analytics.getScreenTitleRes
import android.Manifest
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.AdapterView
import android.widget.ListView
import androidx.core.view.WindowInsetsCompat
import com.dalrovia.analytics.asParam
import com.dalrovia.commons.extensions.execWithErrorHandler
import com.dalrovia.commons.extensions.highlight
import com.valrenix.screens.YunoActivity
import app.question.QuestionType
import app.ui.EdgeToEdgeHelper
import kotlin.jvm.JvmStatic
import android.text.Spannable
import app.analytics.getScreenBackgroundRes
import app.analytics.getScreenButtonRes
import app.analytics.getScreenImageRes
import app.analytics.getScreenOptions
import app.analytics.isScreenOptional
import app.analytics.isScreenSkippable
import app.question.QuestionType as QuizQuestionType
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.dalrovia.commons.extensions.applyText
import com.dalrovia.commons.extensions.isNullOrEmpty
import com.dalrovia.commons.extensions.reportError
import com.dalrovia.commons.messaging.firebase.MessagingManager
import android.os.Looper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.valrenix.screens.account.LoginActivity
import app.resources8.BuildInfo
import kotlin.math.roundToInt
import app.analytics.getScreenTitle
import app.analytics.isMultiSelectScreen
import app.BuildConfig as YunoBuildConfig
import android.view.animation.AccelerateInterpolator
import android.widget.ScrollView
import com.dalrovia.commons.extensions.randomFloat
import com.valrenix.api.managers.content.ContentManager
import androidx.core.content.ContextCompat
import com.dalrovia.commons.extensions.dpToPx
import com.dalrovia.commons.extensions.isBlankOrEmpty
import com.dalrovia.commons.extensions.load
import app.onboarding.OnboardingTopic
import com.valrenix.api.managers.subscriptions.SubscriptionPlan
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.core.app.NotificationManagerCompat
import app.analytics.getScreenAnswerKey
import app.analytics.getScreenSubtitleRes
import app.resources8.ResourceIds
import com.dalrovia.commons.extensions.execOrReject
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import app.BuildConfig
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dalrovia.commons.extensions.waitWhile
import com.valrenix.core.settings.Settings
import com.valrenix.player.PlayerService

/**
 * The base class supplies currentScreen, screens and getStories, which live in its companion, so
 * they are static state. Every instance reads and moves the same position, and onDestroy resets it
 * to null. The methods below that take an OnboardingActivity parameter are given this same
 * instance by their callers. Some code refers to the list as plain `screens` and some as
 * OnboardingBaseActivity.screens, and both forms read that same shared list.
 */
class OnboardingActivity : OnboardingBaseActivity() {

    /**
     * Helpers in the companion take the activity as a parameter and reach its private fields and
     * methods, which Kotlin allows for code written inside the class body. They hold no
     * per-instance state of their own. The only state kept here is a handful of AtomicBooleans
     * that every instance shares.
     */
    companion object {

        /**
         * This is the backing object for `active`. Because it lives in the companion, it is one
         * flag for the whole process rather than one per activity instance.
         */
        private val ACTIVE = AtomicBoolean(false)

        /**
         * The getter returns the same AtomicBoolean object every time it is called, so callers set
         * and read the shared value directly instead of working on a copy.
         */
        val active: AtomicBoolean
            get() = ACTIVE

        @JvmStatic
        val started = AtomicBoolean(false)

        // Preload trigger function
        @JvmStatic
        fun warmUp() {

            // Empty function; calling it initializes the companion object
        }

        /**
         * Tints the wave image inside every child row of both layouts with one colour. A null
         * layout counts as having zero children, so either row may be missing. bindStoryViews
         * makes use of this by passing null for the second row, which tints the first row only.
         */
        private fun tintWaves(first: LinearLayout?, second: LinearLayout?, color: Int) {

            val firstCount = first?.childCount ?: 0
            // The `?: 0` turns a missing layout into an empty loop, and the `?.` inside the loop
            // bodies below is there for the same reason.
            val secondCount = second?.childCount ?: 0

            for (i in 0 until firstCount) {

                tintWave(color, first?.getChildAt(i))
            }

            for (i in 0 until secondCount) {

                tintWave(color, second?.getChildAt(i))
            }
        }

        /**
         * Looks up the wave image inside one inflated wave item by id. A null child, or a child
         * that has no view with that id, is skipped without error. Each call creates its own
         * single-colour ColorStateList.
         */
        private fun tintWave(color: Int, view: View?) {

            val image = view?.findViewById<ImageView>(R.id.wave_image)

            image?.imageTintList = ColorStateList.valueOf(color)
        }

        /**
         * FirstFrameListener sets this flag once the content is about to draw for the first time.
         * getSharedFlag hands out this same object. Nothing in this class ever sets it back to
         * false, so once set it stays true for the life of the process.
         */
        @JvmStatic
        val flag: AtomicBoolean = AtomicBoolean()

        @JvmStatic
        fun getSharedFlag(): AtomicBoolean {

            return flag
        }

        /**
         * Fills the intro page's indicator row with one dot for each secondary step, drawing the
         * dot at getCurrentSecondaryIndex as active. Dots appear only on optional screens. When no
         * screen is set, the screen is not optional, or the layout has no indicator container, the
         * row keeps whatever the inflated layout already holds. Example: getLastSecondaryIndex
         * returns 3 and the current index is 1, so four dots are added and the second one is
         * active.
         */
        private fun buildPageIndicators(activity: OnboardingActivity, layout: RelativeLayout, inflater: LayoutInflater) {

            val screen = OnboardingBaseActivity.currentScreen

            if (screen == null || !screen.isScreenOptional()) {

                return
            }

            val container = layout.findViewById<LinearLayout?>(R.id.indicatorContainer)

            if (container == null) {

                return
            }

            // Old dots are removed first so that drawing the page again does not stack a second
            // set of dots behind the first.
            container.removeAllViews()

            val last = activity.getLastSecondaryIndex()
            if (last < 0) {

                return
            }

            var i = 0

            // i counts up from 0 and the loop breaks right after adding the dot for `last`, so it
            // runs last + 1 times. With last 0, exactly one dot is added.
            while (true) {

                // The item is inflated with no parent, so the root layout params from its XML are
                // dropped and addView fills in the container's defaults. If you need a fixed size
                // for each dot, set it in code.
                val indicator = inflater.inflate(
                    com.valrenix.design.R.layout.indicator_v2_item,
                    null
                ) as LinearLayout

                container.addView(indicator)

                // getCurrentSecondaryIndex reloads the screen list on every call, and this loop
                // calls it once per dot.
                val selected = i == activity.getCurrentSecondaryIndex()

                val img = indicator.findViewById<ImageView?>(R.id.indicatorImage)

                if (img != null) {

                    if (selected) {

                        img.setImageResource(R.drawable.dot_active)

                    } else {

                        img.setImageResource(R.drawable.dot_inactive)
                    }
                }
                if (i == last) {

                    break
                }

                i++
            }
        }

        /**
         * Builds the welcome page: three horizontal image carousels that ignore touches and scroll
         * on their own through AutoScrollRunnable, with the title, content, footer and continue
         * button shown. If the current layout has no first carousel, the v2 layout is set again
         * and the views are re-bound before anything else runs.
         */
        private fun setupRecyclerViews(activity: OnboardingActivity) {

            if (activity.findViewById<View?>(R.id.recyclerView1) == null) {

                Console.warning("LAYOUT_CHECK :: recyclerView1 missing in V2WelcomeScreen :: re-applying activity_onboarding_v2")

                // Setting the layout again replaces every view, so bindViews has to follow to
                // refresh the cached view fields. progressHeight is then read again from the new
                // title view, because later pages restore the title to this height.
                activity.setContentView(R.layout.activity_onboarding_v2)

                activity.bindViews()

                activity.progressHeight = activity.titleView?.layoutParams?.height

                Console.log("PROGRESS_DEBUG :: V2WelcomeScreen - Hiding progress after setContentView")

                activity.progressLayout?.visibility = View.INVISIBLE
            }

            // Track screen view with the first screen's name
            try {

                val item = OnboardingBaseActivity.currentScreen
                val screenName = item?.screen?.asParam()

                AnalyticsProviders.getCoreAnalytics().event(EventType.pageViewEvent())
                    .params(screenName).send()

            } catch (e: Exception) {

                AsyncExecutor.logException(e)
            }

            // `density` actually holds the display height in pixels. Example: on a 2400 px tall
            // screen the title gets 24 sp text (0.01 of the height) and each carousel item is 444
            // px (0.185 of the height, rounded).
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

            val density = displayMetrics.heightPixels.toDouble()
            val textSize: Float = (0.01 * density).toFloat()
            val itemSize =
                (density * 0.185).roundToInt() // Adjust item size based on screen height

            activity.titleView?.let { title ->

                title.textSize = textSize

                title.visibility = View.VISIBLE
            }

            activity.contentLayout?.visibility = View.VISIBLE
            activity.continueButton?.visibility = View.VISIBLE
            activity.continueButton?.isEnabled = true

            val recyclerView1 = activity.findViewById<RecyclerView?>(R.id.recyclerView1)
            val recyclerView2 = activity.findViewById<RecyclerView?>(R.id.recyclerView2)
            val recyclerView3 = activity.findViewById<RecyclerView?>(R.id.recyclerView3)

            activity.footerLayout?.visibility = View.VISIBLE

            // Create snapping layout managers
            val layoutManager1 = SnappingLinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            // Each carousel gets its own layout manager because a RecyclerView cannot share one.
            // The first manager is also what AutoScrollRunnable checks to decide when to wrap back
            // to the start.
            val layoutManager2 = SnappingLinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            val layoutManager3 = SnappingLinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)

            // Each row holds the five drawables returned by getPageItemIds for rows 1, 2 and 3, in
            // their German versions when the locale tag is exactly de.
            val items1 = activity.getPageItemIds(1)
            val items2 = activity.getPageItemIds(2)
            val items3 = activity.getPageItemIds(3)

            val adapter1 = ImageCarouselAdapter(items1, itemSize)
            val adapter2 = ImageCarouselAdapter(items2, itemSize)
            val adapter3 = ImageCarouselAdapter(items3, itemSize)

            recyclerView1?.let { recyclerView ->

                recyclerView.adapter = adapter1
                recyclerView.layoutManager = layoutManager1
                recyclerView.addItemDecoration(
                    ImageCarouselAdapter.EndSpacingDecoration(16)
                )

                // Returning true consumes every touch, so the user cannot drag this row. It moves
                // only through the scrollBy calls in the runnable.
                recyclerView.setOnTouchListener { _, _ ->

                    // Consume all touch events to prevent user interaction
                    return@setOnTouchListener true
                }
            }

            recyclerView2?.let { recyclerView ->

                recyclerView.adapter = adapter2
                recyclerView.layoutManager = layoutManager2

                // The middle row gets a decoration built with minus half the item size, for
                // example -222 for a 444 px item. The top and bottom rows get only the 16
                // end-spacing decoration.
                val overlapMargin = -(itemSize / 2)
                recyclerView.addItemDecoration(
                    ImageCarouselAdapter.FirstItemSpacingDecoration(overlapMargin)
                )
                recyclerView.addItemDecoration(
                    ImageCarouselAdapter.EndSpacingDecoration(16)
                )

                // Disable scrolling for NO MANUAL RV
                recyclerView.setOnTouchListener { _, _ -> return@setOnTouchListener true }
            }

            recyclerView3?.let { recyclerView ->

                recyclerView.adapter = adapter3
                recyclerView.layoutManager = layoutManager3

                // Disable scrolling for NO MANUAL RV
                recyclerView.setOnTouchListener { _, _ -> return@setOnTouchListener true }

                recyclerView.addItemDecoration(
                    ImageCarouselAdapter.EndSpacingDecoration(16)
                )
            }

            // Start auto-scrolling the carousels
            val handler = activity.autoScrollHandler
            // Clears any scroll runnable left over from an earlier welcome build. Since the
            // handler is shared by the whole activity, this keeps a single scroll loop running.
            handler.removeCallbacksAndMessages(null)

            // Only the first row's layout manager and adapter decide when all three rows jump back
            // to the start. The three rows always scroll by the same amount at the same time.
            val runnable = AutoScrollRunnable(
                list1 = recyclerView1,
                list2 = recyclerView2,
                list3 = recyclerView3,
                manager = layoutManager1,
                adapter = adapter1,
                handler = handler,
            )

            // The first tick runs on the next main-loop message. After that each tick re-posts
            // itself, and clearScreen or onDestroy stops the loop.
            handler.post(runnable)
        }

        /**
         * Replaces contentContainer's children with the growth layout: a chart animation that
         * loops forever, a comparison image picked by locale, and two buttons. Continue goes to
         * the next screen; log in opens the login activity. Both buttons call initUi first, which
         * sets the layout again and so removes this view.
         */
        private fun showGrowthScreen(activity: OnboardingActivity) {

            // Track growth screen view with V2 postfix
            try {

                AnalyticsProviders.getCoreAnalytics().event(EventType.pageViewEvent())
                    .name("journeyGrowthScreen_v2").send()
            } catch (e: Exception) {

                AsyncExecutor.logException(e)
            }

            activity.contentContainer?.removeAllViews()

            // The view is inflated with no parent and added further down with explicit
            // MATCH_PARENT params, so it fills the container whatever the XML root says.
            val growthView = LayoutInflater.from(activity)
                .inflate(R.layout.screen_v2_growth, null) as ConstraintLayout
            val animationView = growthView.findViewById<LottieAnimationView>(R.id.growthChart)

            animationView.setAnimation(com.valrenix.design.R.raw.growth)
            animationView.repeatCount = LottieDrawable.INFINITE
            animationView.playAnimation()

            val btnContinue = growthView.findViewById<LinearLayout>(R.id.continueButton)

            btnContinue.setOnClickListener { view -> onContinueClicked2(activity, view) }

            val btnLogIn = growthView.findViewById<LinearLayout>(R.id.growthLogIn)

            btnLogIn.setOnClickListener { view -> onLoginClicked(activity, view) }

            val comparisonImage = growthView.findViewById<ImageView>(R.id.comparisonImage)

            // Only the exact tag "de" selects the German image. A tag such as "de-at" lowercases
            // to a different string and gets the default image.
            val designLocale = LocaleManager.obtain()
                .getLanguageTag().lowercase()

            if (designLocale == "de") {

                comparisonImage.setImageResource(R.drawable.comparison_image_de)

            } else {

                comparisonImage.setImageResource(R.drawable.comparison_image)
            }

            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )

            activity.contentContainer?.addView(growthView, params)
            activity.contentContainer?.visibility = View.VISIBLE
        }

        private fun onContinueClicked2(activity: OnboardingActivity, view: View) {

            HapticFeedbackUtil.clickFeedback(activity)

            // Rebuilds the activity layout, which replaces the growth view, before the next
            // screen is shown. onboardingStarted keeps the start event from being sent again.
            activity.initUi()

            activity.moveToNextScreen()
        }

        /**
         * Rebuilds the layout and then opens login with openScreen(..., false). goTo passes true
         * for the same flag, so this path opens the screen in a different way than reaching a
         * destination does.
         */
        private fun onLoginClicked(activity: OnboardingActivity, view: View) {

            HapticFeedbackUtil.clickFeedback(activity)

            activity.initUi()

            activity.openScreen(LoginActivity::class.java, false)
        }

        /**
         * Asks UserManager to refresh the current user. The result is discarded, and
         * ErrorOnlyCallback only records errors. A synchronous throw from the call itself is
         * logged and not passed on, so the personalize intro page still shows when the refresh
         * fails.
         */
        private fun openPersonalizeStartScreen() {

            Console.log("Set locale to :: POST REGISTRATION FLOW")

            try {

                UserManager.obtain()
                    .getMe2(
                        "V2PersonalizeStartScreen",
                        ErrorOnlyCallback(), true
                    )

            } catch (e: Exception) {

                AsyncExecutor.logException(e)
            }
        }

        private var start = AtomicBoolean()

        @JvmName("getStartFlag")
        fun getStarted() = start

        /**
         * Turns the start page animation's 0–1 progress into whole steps. step is percentage /
         * maxSteps; whenever it differs from progressStep, progressStep grows by one and
         * updateAnimationFrame redraws the frame images. Because progressStep only ever grows by
         * one, a jump of two steps in a single callback is caught up over the following callbacks.
         * Example with maxSteps 25 and 4 frames: 30 % gives step 1 and marks frame 1, and reaching
         * 100 % brings progressStep to 4, which moves to the next screen.
         */
        private fun onProgressUpdate(

            logTag: String,
            maxSteps: Int,
            activity: OnboardingActivity,
            frames: Int,
            from: String,
            animationView: ImageView,
            animationViewSecondary: ImageView,
            animationComposeContainer: ImageView,
            animation: ValueAnimator

        ) {

            val myLogTag = "$logTag Progress ::"
            // The Lottie update listener passes a ValueAnimator whose animated value is a Float
            // between 0 and 1, which explains the cast here.
            val value = animation.animatedValue as Float
            val percentage = (value * 100).toInt()

            // Advances by one step whenever the percentage reaches a step that differs from the current one
            val step = percentage / maxSteps

            // `step > 0` skips the opening 0–24 % so frame 0 is never redrawn. Comparing against
            // progressStep makes sure each reached step is handled only once.
            if (step > 0 && step != activity.progressStep) {

                activity.progressStep++

                val args = "$myLogTag Value = $percentage %, Step = ${activity.progressStep} / $frames"

                Console.log(args)

                val pr = activity.progressStep

                activity.updateAnimationFrame(
                    from, frames, animationView,
                    animationViewSecondary, animationComposeContainer,
                    pr
                )

            } // End of the progress step check

        } // End of the 'onProgressUpdate' function

        /**
         * Builds a question page of the remote order. It reports the page view, hides the title,
         * points continue at onContinueClicked and disables it until there is an answer, sets the
         * option container's side margins, and then draws the animation, header and option rows.
         * On the one screen checked below, the first option is preselected 150 ms later and only
         * then is the container shown. Every other screen shows the container at once.
         */
        private fun setupPicker2(activity: OnboardingActivity) {

            try {

                val screenEvent = OnboardingBaseActivity.currentScreen?.screen?.let { asParam(it) }

                AnalyticsProviders.getCoreAnalytics()
                    .event(EventType.pageViewEvent())
                    .param(screenEvent)
                    .send()

            } catch (e: Exception) {

                e.recordException()

            } // End of the try-catch block

            activity.titleView?.visibility = View.INVISIBLE
            // A 1 px height collapses the title while it stays in the view hierarchy. clearScreen
            // and applyCommonAttributes restore the stored progressHeight on a later page.
            activity.titleView?.layoutParams?.height = 1

            val displayMetrics = DisplayMetrics()

            activity.windowManager
                .defaultDisplay
                .getMetrics(displayMetrics)

            val title = OnboardingBaseActivity.currentScreen?.getScreenTitle()
            val isMultiselect = OnboardingBaseActivity.currentScreen?.isMultiSelectScreen()
            val from = title?.replace("\n", " ")
            val logTag = "${activity.getV2LogTag()} Picker :: $from ::"

            Console.log("$logTag START :: Multiselect = $isMultiselect")

            // logTag is captured when the listener is created, so the click log names the screen
            // that was current at that moment.
            activity.continueButton?.setOnClickListener { view ->

                onContinueClicked(logTag, activity, view)

            } // End of the continue click

            // toggleSelection re-enables continue once the screen's selection set is non-empty, so
            // continue stays disabled until the user picks something.
            activity.continueButton?.isEnabled = false

            val wrapperIds = ResourceIds.Id.Ag
            val wrapperMsgs = ResourceIds.GroupOneIds.Zg

            val messageContainer = activity.findViewById<LinearLayout>(wrapperIds)

            messageContainer?.let { container ->

                val spacing = activity.resources.getDimensionPixelSize(wrapperMsgs)

                // When the container already has margin layout params, they get equal start and
                // end margins of the spacing dimension.
                container.layoutParams?.let { layoutParams ->

                    if (layoutParams is ViewGroup.MarginLayoutParams) {

                        layoutParams.setMargins(spacing, 0, spacing, 0)

                    }

                } ?: run {

                    ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT)
                        .setMargins(spacing, 0, spacing, 0)

                } // End of the layout parameters
            } // End of the message container null check

            // The order matters: the animation and header read the current selections, and
            // populateOptions rebuilds the option rows from them.
            activity.setupLottieAnimation()
            activity.updateHeaderContent()
            activity.populateOptions()

            // On this screen the container stays hidden until selectFirstTopic has preselected the
            // first option, 150 ms later, and only then shows it. Every other screen shows the
            // container right away with no preselection.
            if (OnboardingBaseActivity.currentScreen == OnboardingScreen.V2HowDidYouHearAboutYunoScreen) {

                val delay150 = 150L

                messageContainer?.postDelayed({

                    selectFirstTopic(messageContainer, activity)

                }, delay150)

            } else {

                messageContainer.visibility = View.VISIBLE

            } // End of the first screen check

            Console.log("$logTag END")

        } // End of the 'setupPicker2' function

        /**
         * Moves on when the page's selection set is missing or non-empty; with no current screen,
         * or an emptied set, it only logs. Before moving it sends the answers. With more than one
         * selection, each id goes out as its own parameter. With one selection on the topic page,
         * that id goes out. In every other case TopicTitleProvider supplies the value, reading the
         * first selection's id or title when the event is built.
         */
        private fun onContinueClicked(
            logTag: String,
            activity: OnboardingActivity,
            view: View?
        ) {

            val myLogTag = "$logTag Click ::"

            HapticFeedbackUtil.clickFeedback(activity)

            OnboardingBaseActivity.currentScreen?.let { screen ->

                val screenSelections = activity.selectionsByScreen[screen]

                // A null set means nothing was ever toggled on this screen, and that still lets
                // the user through. A set that was filled and then emptied by deselecting blocks
                // the move.
                if (screenSelections == null || screenSelections.isNotEmpty()) {

                    Console.log("$myLogTag Moving to the next screen")

                    try {

                        val selections = activity.selectionsByScreen[screen]
                        val selectionsKey = screen.getScreenAnswerKey() ?: ""
                        val params = mutableListOf<AnalyticsSink<String>>()
                        // The pair keeps a reference to the params list, not a snapshot, so ids
                        // added below are already in the entry when it is sent.
                        val entry = selectionsKey to params

                        selections?.let { set ->

                            if (set.size > 1) {

                                // Only the listed screens add ids. On any other screen each
                                // selection logs an error instead, and the event is still sent
                                // with whatever ids were added, possibly none.
                                set.forEach { selection ->

                                    when (screen) {

                                        OnboardingScreen.V2TopicInterestedIn -> {

                                            params.addAnalyticsParam(selection.id)

                                        }

                                        OnboardingScreen.V2CurrentChallengeOnboarding,
                                        OnboardingScreen.V2HowDidYouHearAboutYunoScreen,
                                        OnboardingScreen.V2MainGoalWithYunoScreen,
                                        OnboardingScreen.V2OnboardingSelectTypeScreen -> {

                                            params.addAnalyticsParam(selection.id)

                                        }

                                        else -> {

                                            Console.error("$myLogTag ERROR :: Unsupported screen: $screen")

                                        }

                                    } // End of the screen check

                                } // End of the selections iteration

                                try {

                                    activity.answerAnalytics()
                                        .withValues(entry)
                                        .send()

                                } catch (e: Exception) {

                                    e.recordException()

                                }

                            } else if (screen == OnboardingScreen.V2TopicInterestedIn) {

                                try {

                                    val first = set.first()
                                    // A null id is turned into an empty string here, so a
                                    // parameter is always added. Passing null straight to
                                    // addAnalyticsParam would add nothing.
                                    params.addAnalyticsParam(selection = first.id ?: "")

                                    activity.answerAnalytics()
                                        .withValues(entry)
                                        .send()

                                } catch (e: Exception) {

                                    e.recordException()

                                }

                            } else {

                                // The provider reads the set when the event calls obtain, not now.
                                // At this point the set holds exactly one option, because empty
                                // sets never reach this branch.
                                val topicTitleProvider = TopicTitleProvider(set)
                                val titleEntry = selectionsKey to topicTitleProvider

                                try {

                                    activity.answerAnalytics()
                                        .withValues(titleEntry)
                                        .send()

                                } catch (e: Exception) {

                                    e.recordException()

                                }

                            } // End of the selection size check

                        } // End of the let block

                    } catch (e: IllegalArgumentException) {

                        e.recordException()

                    } // End of the try-catch block

                    // The move happens even if building the answers event threw an
                    // IllegalArgumentException, because that catch only records the error. Any
                    // other exception type would propagate and skip the move.
                    activity.moveToNextScreen()

                    return

                } // End of the selections check

            } // End of the first screen check

            Console.log("$myLogTag No selection")

        } // End of the 'onContinueClicked' function

        /**
         * This is the handler setupContinueClick installs, used by every page that has no handler
         * of its own: it gives haptic feedback and goes straight to the next screen.
         */
        private fun onDefaultClicked(
            logTag: String,
            activity: OnboardingActivity,
            view: View?
        ) {

            val myLogTag = "$logTag Clicked"

            Console.log(myLogTag)

            HapticFeedbackUtil.clickFeedback(activity)

            activity.moveToNextScreen()

        } // End of the 'onDefaultClicked' function

        /**
         * Wraps one id as an analytics sink whose obtain returns that id. A null id adds nothing,
         * so the list can end up shorter than the selection set it came from.
         */
        private fun MutableList<AnalyticsSink<String>>
                .addAnalyticsParam(
                selection: String?
            ) {

            selection?.let { id ->

                val parameter = object : AnalyticsSink<String> {

                    override fun obtain(): String {

                        return id

                    } // End of the 'obtain' function

                } // End of the analytics parameter

                add(parameter)

            } // End of the ID check

        } // End of the 'addAnalyticsParam' function

        /**
         * Selects the first option unless it is already selected. toggleSelection removes an
         * option that is already in the set, so calling it blindly would deselect it. The
         * container is made visible in every case, including when the screen has no options or no
         * current screen is set.
         */
        private fun selectFirstTopic(container: LinearLayout, activity: OnboardingActivity) {

            OnboardingBaseActivity.currentScreen?.let { screen ->

                val options = screen.getScreenOptions()

                options?.let {

                    if (options.isNotEmpty()) {

                        val option = options[0]

                        if (activity.selectionsByScreen[screen]?.contains(option) != true) {

                            activity.toggleSelection(option)
                        }

                    } // End of the options check

                } // End of the options value check

            }

            container.visibility = View.VISIBLE

        } // End of the 'selectFirstTopic' function

        /**
         * Sets up the topic rating page. It collapses the title and content, sizes the topic card
         * to the screen width, starts prefetching topic images and binds the first topic. Continue
         * is collapsed because the yes, no and skip buttons wired in bindScreen call advanceStep
         * to move through the topics.
         */
        private fun showTopicRateChooser(activity: OnboardingActivity) {

            activity.titleView?.visibility = View.INVISIBLE
            activity.titleView?.layoutParams?.height = 1

            activity.contentLayout?.visibility = View.INVISIBLE
            activity.contentLayout?.layoutParams?.height = 1

            val textSizes = OnboardingTextSizingHelper.calculateTextSizes(activity)

            // The description uses 85 % of the helper's first size; for example a first size of 20
            // gives 17.
            val coefficient = 0.85f
            val textSize = textSizes[0] * coefficient

            activity.descriptionView?.textSize = textSize

            val filter = OnboardingScreen.V2OnboardingTopicRateChooser
            val logTag = "${activity.getV2LogTag()} $filter ::"

            Console.log("$logTag START")

            // Resets the step so that the first topic is bound and advanceStep counts on from it.
            // updateProgress also adds this step to the page counter.
            activity.progressStep = 0

            activity.headerContainer?.visibility = View.VISIBLE

            activity.titleView?.visibility = View.VISIBLE

            activity.contentLayout?.visibility = View.INVISIBLE
            activity.contentLayout?.layoutParams?.height = 1

            val containerId = ResourceIds.Id.ym
            val container = activity.findViewById<LinearLayout>(containerId)

            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            val screenWidth = displayMetrics.widthPixels

            val imageId = ResourceIds.Id.c2
            val image = activity.findViewById<ImageView>(imageId)

            container?.let { containerView ->

                val lp = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )

                lp.width = screenWidth

                // The card's height comes from a dimension resource, and its width from the
                // display width in pixels.
                val imageHeight = ResourceIds.GroupOneIds.Cg
                lp.height = activity.resources.getDimensionPixelSize(imageHeight)

                containerView.layoutParams = lp

            } // End of the container null check

            image?.let {

                val imageLP = it.layoutParams
                imageLP.width = screenWidth
                it.layoutParams = imageLP

            } // End of the image null check

            val topics = getTopics()

            Console.log("$logTag Topics = $topics")

            // The prefetch only warms Glide's cache. bindScreen loads each image on its own either
            // way, so this is not needed for the card to show.
            exec {

                activity.prefetchTopicImages(topics, logTag, activity)

            } // End of the pre-fetching

            // This binds the topic at progressStep, which was reset to 0 above. getTopics() must
            // return at least one topic for this index to exist.
            activity.bindScreen(topics[activity.progressStep])
            activity.continueButton?.visibility = View.INVISIBLE
            activity.continueButton?.layoutParams?.height = 1

        } // End of the 'showTopicRateChooser' function
    }

    /**
     * Login result handler. Success requires a token that exists and has not expired; an error
     * always counts as failure. Both paths count the latch down, so a thread waiting on it is
     * released once per result. Only success clears the onFirstCheckup flag.
     */
    private class LoginResultCallback(

        private val tag: String,
        private val startTime: Long,
        private val result: AtomicBoolean,
        private val latch: CountDownLatch,

        ) : ResultHandler<AccessToken> {

        override fun onSuccess(accessToken: AccessToken?) {

            BaseActivity.setFlag("onFirstCheckup", false)

            Console.log(

                "$tag Logged in :: Time = ${System.currentTimeMillis() - startTime} ms"
            )

            // A token that is present but expired is stored as false, the same result as a failed
            // login.
            result.set(accessToken != null && accessToken.isNotExpired())

            latch.countDown()
        }

        override fun onError(error: Throwable) {

            result.set(false)

            Console.log(
                "$tag Login failed :: Time = ${System.currentTimeMillis() - startTime} ms"
            )

            latch.countDown()
        }
    }

    /**
     * Result handler for fire-and-forget user refreshes. A successful user is ignored and only
     * errors are recorded.
     */
    private class ErrorOnlyCallback : ResultHandler<User?> {

        override fun onSuccess(user: User?) {

            // Do nothing
        }

        override fun onError(error: Throwable) {

            AsyncExecutor.recordException(error)
        }
    }

    /**
     * Polls for up to 1500 ms, every 50 ms, until OnboardingManager is not loading and has
     * category 2 items. An exception from either query counts as not ready. Thread.sleep blocks
     * whatever thread this coroutine runs on during each pause. When the time runs out it simply
     * returns, so the caller goes on whether the data arrived or not.
     */
    private suspend fun firstRunCheckupCoroutine(tag: String) {

        val start = System.currentTimeMillis()

        while ((System.currentTimeMillis() - start) < 1500) {

            val isLoading = try { OnboardingManager.getInstance().isLoading() } catch (_: Throwable) { false }
            val hasTopics = try { OnboardingManager.getInstance().getCategoryItems(2).isNotEmpty() } catch (_: Throwable) { false }

            if (!isLoading && hasTopics) {

                Console.log("$tag Onboarding config and topics ready for logged-out user after ${System.currentTimeMillis() - start}ms")

                break
            }

            try {

                Thread.sleep(50)

            } catch (_: Throwable) {
                // Ignore
            }
        }

        // The switch to the main dispatcher runs an empty block. Unlike onboardingReadyCoroutine,
        // nothing is recorded here.
        withContext(Dispatchers.Main) {

            // Nothing left to do on the main thread
        }
    }

    /**
     * Runs the same 1500 ms readiness poll as firstRunCheckupCoroutine. The differences are the
     * log text and a recordStep call on the main thread once the wait ends, whether the data is
     * ready or the time ran out.
     */
    private suspend fun onboardingReadyCoroutine(tag: String) {

        val start = System.currentTimeMillis()

        while ((System.currentTimeMillis() - start) < 1500) {

            val isLoading = try { OnboardingManager.getInstance().isLoading() } catch (_: Throwable) { false }
            // category 2 is the same category queried by the first-run poll, so both waits stop on
            // the same condition.
            val hasTopics = try { OnboardingManager.getInstance().getCategoryItems(2).isNotEmpty() } catch (_: Throwable) { false }

            if (!isLoading && hasTopics) {

                Console.log("$tag Onboarding config and topics ready after ${System.currentTimeMillis() - start}ms")

                break
            }

            try {

                Thread.sleep(50)

            } catch (_: Throwable) {
                // Ignore
            }
        }

        withContext(Dispatchers.Main) { recordStep(tag) }
    }


    /**
     * Runs once, just before the content first draws. It removes itself, sets the shared companion
     * flag and turns off the transition animation. Returning true lets that frame draw.
     * onPostResume adds a new listener on every resume.
     */
    private class FirstFrameListener(

        private val group: ViewGroup,
        private val activity: OnboardingActivity

    ) : ViewTreeObserver.OnPreDrawListener {

        override fun onPreDraw(): Boolean {

            // Removing itself first makes the listener one-shot. Without this it would run before
            // every frame.
            group.viewTreeObserver.removeOnPreDrawListener(this)

            if (!flag.get()) {

                flag.set(true)
            }

            Console.log("OnboardingActivity :: FIRST_FRAME_READY set in onPreDraw (content) :: releasing splash")

            // Make the activity transition instant
            try { activity.overridePendingTransition(0, 0) } catch (_: Throwable) {}

            return true
        }
    }

    /**
     * Scrolls all three carousels by 2 px every 16 ms, about 125 px a second, until the first
     * row's last item is fully visible. Then all three jump back to position 0 and the loop
     * carries on at once. If any list is null it returns without re-posting, which ends the loop.
     * The handler is the activity's, cleared in clearScreen, in onDestroy and before each new
     * welcome build.
     */
    private class AutoScrollRunnable(

        private val list1: RecyclerView?,
        private val list2: RecyclerView?,
        private val list3: RecyclerView?,
        private val manager: SnappingLinearLayoutManager,
        private val adapter: ImageCarouselAdapter,
        private val handler: Handler,

        ) : Runnable {

        override fun run() {

            if (list1 == null || list2 == null || list3 == null) return

            // Example: with 5 items, the rows keep scrolling until
            // findLastCompletelyVisibleItemPosition on the first row reaches 4.
            if (manager.findLastCompletelyVisibleItemPosition() < adapter.itemCount - 1) {

                list1.scrollBy(2, 0)
                list2.scrollBy(2, 0)
                list3.scrollBy(2, 0)

                handler.postDelayed(this, 16)

            } else {

                list1.scrollToPosition(0)
                list2.scrollToPosition(0)
                list3.scrollToPosition(0)

                // The re-post has no delay, so the next tick starts scrolling again from the
                // beginning on the next message.
                handler.post(this)
            }
        }
    }

    /**
     * The first-run login with the stored credentials: a token marks success; either way the
     * waiting checkup is released.
     */
    private class FirstRunAuthorizationCallback(

        private val tag: String,
        private val start: Long,
        private val result: AtomicBoolean,
        private val latch: CountDownLatch

    ) : ResultHandler<AccessToken> {

        /**
         * Any non-null token counts as authorized here, without the expiry check
         * LoginResultCallback makes. firstRunCheckup reads the stored result after the latch
         * opens.
         */
        override fun onSuccess(token: AccessToken?) {

            Console.log("$tag Authorized :: Time = ${System.currentTimeMillis() - start} ms")

            result.set(token != null)
            latch.countDown()
        }

        override fun onError(error: Throwable) {

            Console.error("$tag Authorization failed :: Time = ${System.currentTimeMillis() - start} ms", error)

            result.set(false)
            latch.countDown()
        }
    }

    /**
     * On cancel, on end and on each repeat, this listener re-applies story [index] through
     * updateProgressViews, so the views show that story however the animation stops. Start only
     * logs. The index is fixed when the listener is built, so it always shows the same story.
     */
    private class AnimationStateListener(

        private val tag: String,
        private val activity: OnboardingActivity,
        private val stories: List<OnboardingStory>,
        private val index: Int,
        private val titleView: TextView,
        private val progressIndicator: CircularProgressIndicator,
        private val imageView: ImageView,
        private val overlayView: ImageView,
        private val subtitleView: TextView,
        private val category: String,
        private val indicatorImage: ImageView,
        private val dotsLayout: LinearLayout,
        private val navLayout: LinearLayout,

        ) : Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator) {

            Console.log("$tag START")
        }

        override fun onAnimationCancel(animation: Animator) {

            activity.updateProgressViews(

                stories,
                index,
                titleView,
                progressIndicator,
                imageView,
                overlayView,
                subtitleView,
                category,
                indicatorImage,
                dotsLayout,
                navLayout
            )

            Console.warning("$tag CANCELED")
        }

        override fun onAnimationEnd(animation: Animator) {

            activity.updateProgressViews(

                stories,
                index,
                titleView,
                progressIndicator,
                imageView,
                overlayView,
                subtitleView,
                category,
                indicatorImage,
                dotsLayout,
                navLayout
            )

            Console.log("$tag END")
        }

        override fun onAnimationRepeat(animation: Animator) {

            activity.updateProgressViews(

                stories,
                index,
                titleView,
                progressIndicator,
                imageView,
                overlayView,
                subtitleView,
                category,
                indicatorImage,
                dotsLayout,
                navLayout
            )

            Console.log("$tag RESTARTING")
        }
    }

    // Shows story [index]: its title, subtitle, image, colour and category tag; the dot of that
    // story is the selected one.
    private fun updateProgressViews(
        stories: List<OnboardingStory>, index: Int, titleView: TextView,
        progressIndicator: CircularProgressIndicator, imageView: ImageView, overlayView: ImageView,
        subtitleView: TextView, category: String, indicatorImage: ImageView, dotsLayout: LinearLayout,
        navLayout: LinearLayout
    ) {

        // The index must be within the list; stories[index] throws for a value outside
        // 0..lastIndex.
        val story = stories[index]

        titleView.text = story.title
        subtitleView.text = story.subtitle
        imageView.loadImage(story.imageUrl, 0, true)
        progressIndicator.setIndicatorColor(story.tintArgb)
        indicatorImage.imageTintList = ColorStateList.valueOf(story.tintArgb)

        // The category is looked up by its string. A category that is not found hides the icon,
        // through loadStoryIcon's null branch.
        loadStoryIcon(overlayView, this, OnboardingStoryCategory.findByCategory(category))

        // Selection state is set on every dot, so exactly one dot, the one at index, reads as
        // selected. An index past the number of dots leaves none selected.
        for (i in 0 until dotsLayout.childCount) {

            dotsLayout.getChildAt(i).isSelected = i == index
        }

        navLayout.visibility = View.VISIBLE
    }

    // The story ring ends (run out or Continue): onboarding moves on.
    private class StoryAnimationListener(
        private val tag: String,
        private val activity: OnboardingActivity,
        checkPoints: List<String>, topSpacing: Int, mainTitle: TextView?,
        indicator: CircularProgressIndicator?, animationView: ImageView?, animationTag: ImageView?,
        titleView: TextView?, LOG_TAG: String, animationTitle: ImageView?,
        expandFirstRowView: LinearLayout?, expandSecondRowView: LinearLayout?
    ) : Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator) = Console.log("$tag START")

        override fun onAnimationCancel(animation: Animator) = Console.warning("$tag CANCELED")

        /**
         * ValueAnimator calls onAnimationEnd both after end() and after cancel(), and a cancel
         * fires onAnimationCancel first. So with repeat set to infinite, either call reaches this
         * method and moves to the next screen.
         */
        override fun onAnimationEnd(animation: Animator) {

            Console.log("$tag END")

            activity.moveToNextScreen()
        }

        override fun onAnimationRepeat(animation: Animator) = Console.log("$tag RESTARTING")
    }

    private class TopicTitleProvider(

        private val options: Set<OnboardingOption>,

        ) : AnalyticsSink<String> {

        override fun obtain(): String {

            // currentScreen is read when obtain runs, that is when the event is built, not when
            // this provider was created.
            return when (OnboardingBaseActivity.currentScreen) {

                OnboardingScreen.V2HowOldAreYouScreen,
                OnboardingScreen.V2RateGeneralKnowledgeScreen,
                OnboardingScreen.V2ImproveGeneralKnowledgeGrouped -> {

                    options.first().id ?: ""

                }

                // On this screen the first selection's title is sent instead of its id. The
                // first() calls rely on the set being non-empty, which onContinueClicked
                // guarantees.
                OnboardingScreen.V2HowDidYouHearAboutYunoScreen -> options.first().title ?: ""

                else -> ""
            }
        }
    }

    private fun bindTitleText(s: String, tv: TextView) {
        tv.text = s
    }

    /**
     * Uses the styled wrapper when the story has one. Otherwise it logs the missing wrapper and
     * falls back to the plain story title.
     */
    private fun bindMainTitle(
        MainTitle: StyledText?,
        LOG_TAG: String,
        story: OnboardingStory,
        tv: TextView
    ) {

        if (MainTitle != null) {

            tv.setStyledText(MainTitle)

        } else {

            Console.warning("$LOG_TAG Missing mainTitle for story '${story.title}'")
            tv.text = story.title
        }
    }

    private fun bindStoryTitle(story: OnboardingStory, tv: TextView) {

        tv.text = story.title
    }

    /**
     * The intro page's continue action: gives haptic feedback and moves to the next screen.
     */
    private fun onStartClicked(a: OnboardingActivity, v: View) {

        HapticFeedbackUtil.clickFeedback(a)

        a.moveToNextScreen()
    }

    /**
     * Paints both system bars with the onboarding background and requests dark icons, which is
     * what light appearance means. onStart, onResume and onAttachedToWindow set other colours
     * later, so whichever of these runs last decides what is shown.
     */
    private fun applySystemBarColors() {

        val w = window

        w.statusBarColor = getColor(DesignR.color.onboarding_background)
        w.navigationBarColor = getColor(DesignR.color.onboarding_background)

        WindowInsetsControllerCompat(w, w.decorView).apply {

            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }
    /**
     * Returned by isAutoAdvanceEnabled, so the base class sees auto-advance as off for this
     * activity.
     */
    private val autoAdvance = false

    /**
     * hashCode is fixed when the instance is created, so the tag tells apart log lines from two
     * instances alive at the same time.
     */
    private val logTag: String = "Onboarding :: Screen :: Hash = ${hashCode()} ::"

    private var initialized: Boolean = false

    private var destination: Class<*>? = null
    /**
     * lateinit: only setupQuestionScreen assigns it. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: OnboardingAdapter

    private var progressLayout: View? = null

    private var backgroundImage: ImageView? = null
    private var headerText: TextView? = null
    private var headerContainer: RelativeLayout? = null
    private var dimOverlay: RelativeLayout? = null
    private var animationContainer: RelativeLayout? = null
    private var iconImage: ImageView? = null

    private var titleView: TextView? = null
    private var descriptionView: TextView? = null
    private var answersContainer: RelativeLayout? = null
    private var contentLayout: LinearLayout? = null
    private var footerLayout: LinearLayout? = null
    private var footerContainer: LinearLayout? = null

    private var continueButton: LinearLayout? = null
    private var continueLabel: TextView? = null
    private var contentContainer: RelativeLayout? = null

    private var bottomBar: RelativeLayout? = null
    private var progressIndicator: LinearProgressIndicator? = null

    private var bannerView: RelativeLayout? = null

    private var selectedPosition: Int? = null

    /**
     * Position inside the current page's own sequence of stories, topic cards or start-animation
     * steps. resetScreen sets it to zero on each redraw, and updateProgress adds it to the page
     * number shown in the counter.
     */
    private var progressStep = 0
    private var animator: ObjectAnimator? = null // Store animator reference
    /**
     * Bound to the main looper, so every scroll runnable runs on the UI thread whichever thread
     * posted it.
     */
    private val autoScrollHandler = Handler(Looper.getMainLooper())

    /**
     * The story duration per checkpoint and the base for the wave animation: 2 s in test builds
     * and 5 s otherwise. A story with three checkpoints therefore fills its ring in 15 s in a
     * normal build.
     */
    private val baseDuration = if (YunoBuildConfig.TEST) 2000L else 5000L

    private val processing = AtomicBoolean()

    /**
     * Chosen options for each screen. A screen has no entry until toggleSelection creates one, and
     * both continue handlers let a missing entry through. Account screens clear their entry
     * instead of removing it. The map lives as long as the activity, so going back shows the
     * earlier choices again.
     */
    private var selectionsByScreen: MutableMap<OnboardingScreen, MutableSet<OnboardingOption>> =
        mutableMapOf()

    /**
     * Registered when the activity is constructed, as the result API requires it to be done before
     * the activity starts. Granted or denied, the callback logs the answer and moves to the next
     * screen.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->

            Console.info("Notification permission granted  :: $granted")

            moveToNextScreen()
        }

    // Enables the next button only while the input holds text
    private val inputWatcher = object : TextWatcher {

        override fun afterTextChanged(editable: Editable?) {

            // The button is looked up on every change instead of being cached, so it follows a
            // layout that was set after the watcher was created.
            findViewById<LinearLayout>(R.id.input_next).isEnabled = !editable.isNullOrEmpty()
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    // Enables apply only while the promo code input holds text
    private inner class PromoCodeWatcher : TextWatcher {

        override fun afterTextChanged(editable: Editable?) {

            findViewById<LinearLayout>(R.id.promo_code_apply).isEnabled = !editable.isNullOrEmpty()
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    private fun isUserAuthorized(): Boolean = BaseApplication.obtainUser().isAuthorized()

    /**
     * Builds a story page around a circular progress ring. The ring is sized from the animation
     * container's height, the image and the wave rows from the ring, and an ObjectAnimator that
     * repeats forever fills the ring to 100 over baseDuration times the number of checkpoints.
     * Update callbacks show the checkpoint just reached in the main title, continue ends the
     * animator, and the end listener moves on. applyStory then sets the story's texts and colours.
     */
    private fun bindStory(
        a: OnboardingActivity,
        trackColor: Int,
        barColor: Int,
        checkPoints: List<String>,
        LOG_TAG: String,
        story: OnboardingStory
    ): Unit {

        val descCompact = a.titleView

        descCompact?.visibility = View.INVISIBLE

        // The title is collapsed to 1 px while kept in the layout. A later clearScreen brings back
        // its stored height.
        a.titleView?.layoutParams?.let {

            it.height = 1
        }

        val mainTitle: TextView? = a.findViewById(R.id.main_title)

        // Indexes 0, 1 and 2 are read, so the helper has to return at least three sizes.
        val fs = OnboardingTextSizingHelper.calculateTextSizes(a)

        val mainTitleCompact = fs[0] * 0.85f
        val mainTitleExpanded = fs[1] * 0.85f
        val titleHeight = fs[2]

        a.descriptionView?.textSize = mainTitleCompact

        mainTitle?.textSize = mainTitleExpanded

        try {

            val screen = OnboardingBaseActivity.currentScreen?.screen?.let { screenOf(it) }

            AnalyticsProviders.getCoreAnalytics()
                .type(EventType.pageViewEvent())
                .screen(screen)
                .send()

        } catch (e: Exception) {

            e.recordException()
        }

        val animationTag: ImageView? = a.findViewById(R.id.animation_tag)
        val animationBackground: ImageView? = a.findViewById(R.id.animation_background)
        val titleView: TextView? = a.findViewById(R.id.story_title)
        val mySwitchHolder: RelativeLayout? = a.findViewById(R.id.switch_holder)
        val animationView: ImageView? = a.findViewById(R.id.animation_view)
        val animationTitle: ImageView? = a.findViewById(R.id.animation_title)
        val animationViewHolder: View? = a.findViewById(R.id.animation_view_holder)
        val animationViewHolderHolder: View? = a.findViewById(R.id.animation_view_holder_inner)
        val indicator: CircularProgressIndicator? = a.findViewById(R.id.story_progress)
        val sliderLeft: RelativeLayout? = a.findViewById(R.id.slider)
        val expandFirstRowView: LinearLayout? = a.findViewById(R.id.waves_left)
        val expandSecondRowView: LinearLayout? = a.findViewById(R.id.waves_right)
        val sliderRight: LinearLayout? = a.findViewById(R.id.slider_bottom)
        val expandWrapperView: LinearLayout? = a.findViewById(R.id.expand_wrapper)

        titleView?.isAllCaps = false

        val metrics = DisplayMetrics()
        a.windowManager.defaultDisplay.getMetrics(metrics)
        val screenWidth = metrics.widthPixels

        // The height is read now. Before the first layout pass it is 0, which makes every size
        // derived from it 0 as well.
        val containerHeight = a.animationContainer?.height ?: 0

        // Example with a 1000 px container: topSpacing is 550, so the ring holder is 550 high, the
        // expand wrapper (1000 - 550) * 0.55 = 247 and the bottom slider 550 / 4.5 = 122.
        val topSpacing = (containerHeight * 0.55).toInt()

        animationViewHolder?.let { holder ->

            holder.layoutParams = holder.layoutParams.apply {

                width = screenWidth
                height = containerHeight
            }
        }

        expandWrapperView?.let { wrapper ->

            wrapper.layoutParams = wrapper.layoutParams.apply {

                width = screenWidth
                height = ((containerHeight - topSpacing) * 0.55f).toInt()
            }
        }

        animationViewHolderHolder?.let { holder ->

            holder.layoutParams = holder.layoutParams.apply {

                width = screenWidth
                height = topSpacing
            }
        }

        sliderRight?.let { slider ->

            slider.layoutParams = slider.layoutParams.apply {

                height = (topSpacing / 4.5).toInt()
            }
        }

        // Continuing the example: 0.8 * 550 = 440 and 440 / 12 = 36, giving a 36 px track, an 18
        // px corner radius and 72 px image margins.
        val horizontalMargin = (0.8 * topSpacing).toInt() / 12

        indicator?.setIndicatorSize(topSpacing)
        indicator?.setTrackColor(trackColor)
        indicator?.setIndicatorColor(barColor)

        indicator?.setTrackCornerRadius(horizontalMargin / 2)
        indicator?.setTrackThickness(horizontalMargin)

        // item is the share of the ring, in percent, that each checkpoint covers. With 3
        // checkpoints it is 33, so values 0–32 show the first, 33–65 the second and 66 upward the
        // third. An empty list makes this division throw ArithmeticException.
        val item = 100 / checkPoints.size

        val animationLogTag = "$LOG_TAG Animation ::"

        animationView?.let { v ->

            val lp = v.layoutParams as ViewGroup.MarginLayoutParams

            lp.width = topSpacing
            lp.height = topSpacing

            lp.setMargins(
                horizontalMargin * 2, horizontalMargin * 2, horizontalMargin * 2, horizontalMargin * 2
            )

            v.layoutParams = lp

            v.loadImage(story.image, topSpacing / 2, true)
        }

        animationTag?.imageTintList = ColorStateList.valueOf(barColor)

        // With topSpacing 550 the switch holder is 157 px square and its background 54 px.
        val animationSize = (topSpacing / 3.5).toInt()

        mySwitchHolder?.let { holder ->

            holder.layoutParams = holder.layoutParams.apply {

                width = animationSize
                height = animationSize
            }
        }

        animationBackground?.let { background ->

            background.layoutParams = background.layoutParams.apply {

                width = (animationSize * 0.35).toInt()
                height = width
            }
        }

        titleView?.apply {

            textSize = (titleHeight * 0.75f)
            text = story.title
        }

        animationTitle?.let {

            loadStoryIcon(it, a, OnboardingStoryCategory.findByCategory(story.category))
        }

        // The width left on each side of the ring; a 1080 px wide screen with a 550 px ring leaves
        // 265.
        val justOneThirdWidth = (screenWidth - topSpacing) / 2

        val emptyTextsSpaceWidth = justOneThirdWidth
        val square = topSpacing / 4

        sliderLeft?.let { slider ->

            slider.layoutParams = slider.layoutParams.apply {

                width = screenWidth
                height = topSpacing
            }

            // c is the width of one wave and x how many waves fit in a side, each counted as 2c.
            // With a 36 px margin c is 23.4, and 265 / 46.8 = 5.66 rounds to 6 waves per row.
            val c = horizontalMargin * 0.65
            val x = Math.round(emptyTextsSpaceWidth / (2 * c))

            val log = "$LOG_TAG Waves ::"

            Console.log("$log Count = $x")

            expandFirstRowView?.let { v ->

                v.layoutParams = v.layoutParams.apply {

                    width = emptyTextsSpaceWidth
                }

                a.fillWaves(x, square, c, trackColor, v)
            }

            expandSecondRowView?.let { v ->

                v.layoutParams = v.layoutParams.apply {

                    width = emptyTextsSpaceWidth
                }

                a.fillWaves(x, square, c, trackColor, v)
            }
        }

        // The animator drives the ring's progress property from its current value up to 100. With
        // ofInt, the animated values are Ints, which onAnimationProgress relies on.
        ObjectAnimator.ofInt(indicator, "progress", 100)?.let { anim ->

            a.animator = anim

            anim.repeatMode = ValueAnimator.RESTART
            anim.repeatCount = ValueAnimator.INFINITE
            anim.interpolator = LinearInterpolator()
            // The duration grows with the number of checkpoints: 5000 ms times 3 gives 15 s for
            // each pass.
            anim.duration = a.baseDuration * checkPoints.size

            anim.addListener(
                StoryAnimationListener(
                    animationLogTag,
                    a,
                    checkPoints,
                    topSpacing,
                    mainTitle,
                    indicator,
                    animationView,
                    animationTag,
                    titleView,
                    LOG_TAG,
                    animationTitle,
                    expandFirstRowView,
                    expandSecondRowView
                )
            )

            // Continue ends the animator instead of moving directly, so StoryAnimationListener's
            // end callback stays the one place that advances.
            a.continueButton?.setOnClickListener { x3 -> onContinueClicked(a, anim, x3) }

            anim.start()

            // Each frame passes the current value to onAnimationProgress, which turns it into the
            // index of a checkpoint.
            anim.addUpdateListener { animation ->

                onAnimationProgress(
                    item,
                    a,
                    animationLogTag,
                    checkPoints,
                    topSpacing,
                    mainTitle,
                    indicator,
                    animationView,
                    animationTag,
                    titleView,
                    LOG_TAG,
                    animationTitle,
                    expandFirstRowView,
                    expandSecondRowView,
                    animation
                )
            }
        }

        // applyStory runs after the animator has started. Its texts are set with a 100 ms delay.
        applyStory(
            topSpacing,
            mainTitle,
            a,
            indicator,
            animationView,
            animationTag,
            titleView,
            LOG_TAG,
            animationTitle,
            expandFirstRowView,
            expandSecondRowView,
            story
        )
    }

    // The ring passes a checkpoint every [item] percent; the main title shows that checkpoint.
    private fun onAnimationProgress(
        item: Int, a: OnboardingActivity, tag: String, checkPoints: List<String>, topSpacing: Int,
        mainTitle: TextView?, indicator: CircularProgressIndicator?, animationView: ImageView?,
        animationTag: ImageView?, titleView: TextView?, LOG_TAG: String, animationTitle: ImageView?,
        expandFirstRowView: LinearLayout?, expandSecondRowView: LinearLayout?, animation: ValueAnimator
    ) {

        // Example: value 50 with item 33 gives index 1. Values at or near 100 would point past the
        // end, so coerceAtMost keeps them on the last checkpoint.
        val checkPoint = checkPoints[((animation.animatedValue as Int) / item).coerceAtMost(checkPoints.lastIndex)]

        // The text is set only when it changes, so the log line fires once per checkpoint instead
        // of once per frame.
        if (mainTitle != null && mainTitle.text.toString() != checkPoint) {

            Console.log("$tag Check point = $checkPoint")

            mainTitle.text = checkPoint
        }
    }

    /**
     * Reloads the settings, messaging, onboarding and quiz managers, then opens destinationClass.
     * With no destination set, nothing is reloaded and nothing opens.
     */
    private fun goToDestination(a: OnboardingActivity, LOG_TAG: String) {

        a.destinationClass?.let { destination ->

            SettingsManager.obtain().load()
            FcmManager.reload()
            OnboardingManager.obtain().load()
            QuizzesManager.obtain().load()

            Console.log("$LOG_TAG goTo = $destination")

            a.goTo(destination)
        }
    }

    private fun selectOption(
        LOG_TAG: String,
        nextOption: OnboardingOption,
        a: OnboardingActivity
    ) {

        val optionTag = "$LOG_TAG Option view"

        Console.log("$optionTag :: Click $nextOption")

        a.toggleSelection(nextOption)
    }

    /**
     * Inflates one option row at the fixed option height and makes a click toggle that option
     * through selectOption. Returns null if the inflater service is not available, and
     * populateOptions then skips that row.
     */
    private fun createOptionView(
        LOG_TAG: String,
        nextOption: OnboardingOption,
        a: OnboardingActivity
    ): RelativeLayout? {

        Console.log("$LOG_TAG Option = $nextOption")

        val inflater = a.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        return (inflater?.inflate(
            R.layout.onboarding_option,
            null
        ) as RelativeLayout?)?.apply {

            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                a.resources.getDimensionPixelSize(R.dimen.onboarding_option_height)
            )

            setOnClickListener { v ->

                selectOption(
                    LOG_TAG,
                    nextOption,
                    a
                )
            }
        }
    }

    private fun onError(a: OnboardingActivity, err: Throwable): Unit {

        a.handleError(err)
    }

    /**
     * Moves on and returns true when any access token exists, without checking whether it has
     * expired. An exception while reading it is recorded and the method returns false.
     */
    private fun didWentNext(LOG_TAG: String): Boolean {

        try {

            if (AccessTokenManager.obtain().getIdentity().accessToken != null) {

                Console.log("$LOG_TAG Access token obtained")

                moveToNextScreen()

                return true
            }
        } catch (e: Exception) {

            e.recordException()
        }

        return false
    }

    /**
     * Shows the error, records it and logs it, then finishes the activity on the UI thread. Every
     * error routed here ends this onboarding instance.
     */
    private fun handleError(e: Throwable) {

        showError(e)
        e.recordException()

        Console.error("${getLogTag()} :: ERROR: ${e.message}")

        val a = this

        onUiThread { closeScreen(a) }
    }

    private fun closeScreen(a: OnboardingActivity): Unit {

        a.finish()
    }

    /**
     * A two-column category grid. Next stays disabled until a category is picked; then it saves
     * that category and moves on through onStartClicked. The banner is shown and the shared
     * continue is hidden, because this page has its own next button.
     */
    private fun setupOptionsList() {

        findViewById<LinearLayout>(R.id.categories_next).isEnabled = false

        val adapter = CategoryAdapter(
            onboardingCategories(),
            object : IdentityListener {

                override fun onIdentity(id: UUID) {

                    saveSelectedCategoryId(id)

                    findViewById<LinearLayout>(R.id.categories_next).isEnabled = true
                }
            }
        )

        val manager = GridLayoutManager(this, 2)

        findViewById<RecyclerView>(R.id.categories_list)?.apply {

            layoutManager = manager

            this.adapter = adapter
        }

        findViewById<LinearLayout>(R.id.categories_next).setOnClickListener { v ->

            onStartClicked(this, v)
        }

        bannerView?.visibility = View.VISIBLE
        continueButton?.visibility = View.GONE
    }

    /**
     * Looks up a drawable named tag_<category>_<language>; for category c and tag en that is
     * tag_c_en. The icon is hidden when no drawable has that name, because getIdentifier returns 0
     * then, and also when no category is given. An exception is recorded and the icon is left as
     * it was.
     */
    @SuppressLint("DiscouragedApi")
    private fun loadStoryIcon(
        icon: ImageView?,
        a: OnboardingActivity,
        category: OnboardingStoryCategory?
    ) {

        icon?.apply {

            if (category != null) {

                try {

                    val currentLanguage = LocaleManager.obtain().getLanguageTag().lowercase(Locale.ROOT)

                    val resourceKey = "tag_${category.category}_$currentLanguage"

                    Console.log("${a.getV2LogTag()} ${OnboardingScreen.V2OnboardingStory} :: Tag resource key = $resourceKey")

                    val resId = a.resources.getIdentifier(resourceKey, "drawable", a.packageName)

                    if (resId > 0) {

                        setImageResource(resId)

                    } else {

                        visibility = View.INVISIBLE
                    }

                } catch (e: Exception) {

                    e.recordException()
                }
            }

            if (category == null) {

                visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Applies one story's data to the views bindStory laid out. The three texts are set 100 ms
     * later through runDelayed, while colours, image and icon are set at once. Both wave rows are
     * tinted with the story's track colour.
     */
    private fun applyStory(
        topSpacing: Int,
        mainTitle: TextView?,
        a: OnboardingActivity,
        indicator: CircularProgressIndicator?,
        animationView: ImageView?,
        animationTag: ImageView?,
        titleView: TextView?,
        LOG_TAG: String,
        animationTitle: ImageView?,
        expandFirstRowView: LinearLayout?,
        expandSecondRowView: LinearLayout?,
        story: OnboardingStory
    ) {

        val animBackground = story.image
        val radius = topSpacing / 2
        val headerTextCompact = story.subtitle
        val barColor = story.tintArgb
        val waveColor = story.parseTintColor
        val wrapper = story.getMainTitleWrapper()

        try {

            AnalyticsProviders.getCoreAnalytics()
                .type(EventType.pageViewEvent())
                .event("onboardingStory: ${story.title}")
                .send()

        } catch (e: Exception) {

            e.recordException()
        }

        // mainTitle receives the subtitle here. It is the same view that onAnimationProgress sets
        // to the current checkpoint, whenever the checkpoint differs from its text.
        mainTitle?.runDelayed(100L) { v ->

            bindTitleText(headerTextCompact, v)
        }

        a.descriptionView?.runDelayed(100L) { v ->

            bindMainTitle(wrapper, LOG_TAG, story, v)
        }

        indicator?.setTrackColor(waveColor)
        indicator?.setIndicatorColor(barColor)

        animationView?.loadImage(animBackground, radius, true)

        animationTag?.imageTintList = ColorStateList.valueOf(barColor)

        titleView?.runDelayed(100L) { tv ->

            bindStoryTitle(
                story,
                tv
            )
        }

        loadStoryIcon(
            animationTitle,
            a,
            OnboardingStoryCategory.findByCategory(story.category)
        )

        tintWaves(
            expandFirstRowView,
            expandSecondRowView,
            waveColor
        )
    }

    private val promoWatcher = PromoCodeWatcher()

    /**
     * Where the activity goes instead of onboarding. setDestinationHome sets it to MainActivity
     * and onLoggedOut clears it. firstRunCheckup's token path counts success as this being
     * non-null.
     */
    private var destinationClass: Class<*>? = null


    /**
     * The title's layout height from the XML, captured after each setContentView. Pages that
     * collapse the title to 1 px rely on clearScreen and applyCommonAttributes to put this height
     * back.
     */
    private var progressHeight: Int? = null

    /**
     * Blocks the calling thread while it tries to sign in with stored data, and returns whether
     * onboarding may go on. With no saved user, the first page is drawn and true returned. With a
     * Google token id, the access token is read and home chosen if one exists; the result is
     * whether a destination was set. With saved credentials, a login is awaited for up to 120 s
     * and home chosen on success. An unavailable token returns true; other exceptions return
     * false.
     */
    private fun firstRunCheckup(): Boolean {

        val start = System.currentTimeMillis()
        val tag = "First run checkup ::"

        Console.log("$tag START")

        // All four managers are initialized before settings are read. obtainData is expected to
        // reflect the initialized settings.
        try {

            SettingsManager.obtain().initialize()
            FirebaseMessagingManager.initialize()
            OnboardingManager.obtain().initialize()
            QuizzesManager.obtain().initialize()

            val settings = SettingsManager.obtain().obtainData()

            if (settings?.hasUser != true) {

                Console.log("$tag No user available to obtain")

                // Moved to the UI thread because onLoggedOut redraws. The method returns true
                // without waiting for that coroutine to run.
                onUiThread {

                    Console.log("PROGRESS_DEBUG :: LOGGED_OUT - Hiding progress layout immediately")

                    progressLayout?.visibility = View.INVISIBLE

                    CoroutineScope(Dispatchers.Main).launch {

                        onLoggedOut(tag)
                    }
                }

                return true
            }

            val googleToken = AccessTokenManager.obtain().getIdentity().googleTokenId

            Console.log("$tag Google toke loaded :: Time = ${System.currentTimeMillis() - start} ms")

            // The token id decides which of the two sign-in paths runs. The credentials path below
            // is used only when no token id is stored.
            if (googleToken.isNotEmptyString()) {

                if (googleToken != null) {

                    // Every branch of both callbacks counts this latch down, including a null
                    // token. Unlike the credentials path, the await below has no timeout.
                    val tokenLatch = CountDownLatch(1)

                    obtainToken(

                        { token ->

                            if (token != null) {

                                setDestinationHome("First run checkup (1)") {

                                    Console.log("$tag Got token :: Time = ${System.currentTimeMillis() - start} ms")

                                    tokenLatch.countDown()
                                }

                            } else {

                                tokenLatch.countDown()
                            }
                        },

                        { it ->

                            Console.log("$tag Failed token :: Time = ${System.currentTimeMillis() - start} ms")

                            Console.error(it)

                            tokenLatch.countDown()
                        }
                    )

                    tokenLatch.await()

                    // destinationClass is only set by setDestinationHome, which runs only for a
                    // non-null token, so this is true exactly when a token was found. In practice
                    // that assumes it started as null.
                    return destinationClass != null
                }

                return true
            }

            val credentials = AccessTokenManager.obtain().getIdentity().credentials

            Console.log("$tag Obtained credentials :: Time = ${System.currentTimeMillis() - start} ms")

            // No stored credentials means there is nothing to restore, so onboarding simply goes
            // ahead.
            if (credentials == null) {

                return true
            }

            val latch = CountDownLatch(1)
            val result = AtomicBoolean()

            AccessTokenManager.obtain()
                .loginWithCredentials(credentials, FirstRunAuthorizationCallback(tag, start, result, latch))

            try {

                // A timeout only logs. result then keeps its default false unless the callback set
                // it.
                if (latch.await(120L, TimeUnit.SECONDS)) {

                    Console.log("$tag Latch ended :: Time = ${System.currentTimeMillis() - start} ms")

                } else {

                    Console.error("$tag Latch timed out :: Time = ${System.currentTimeMillis() - start} ms")
                }

            } catch (e: Exception) {

                e.recordException()

                Console.error("$tag Latch failed :: Time = ${System.currentTimeMillis() - start} ms")

                result.set(false)
            }

            // setDestinationHome runs its runnable before returning, so this latch is already zero
            // when it is awaited; the 60 s limit is only an upper bound.
            val destinationLatch = CountDownLatch(1)

            if (result.get()) {

                setDestinationHome("First run checkup (2)") {

                    Console.log("$tag Set home dest :: Time = ${System.currentTimeMillis() - start} ms")

                    destinationLatch.countDown()
                }

            } else {

                destinationLatch.countDown()
            }

            Console.log("$tag END :: Time = ${System.currentTimeMillis() - start} ms")

            try {

                if (!destinationLatch.await(60L, TimeUnit.SECONDS)) {

                    val e = IllegalStateException("Destination home setting latch timed out")

                    e.recordException()

                    Console.error("$tag ERROR: ${e.message}")
                }

            } catch (e: Exception) {

                e.recordException()

                Console.error("$tag ERROR: ${e.message}")
            }

            return result.get()

        } catch (e: AccessTokenUnavailableException) {

            // No access token to restore is handled as a normal first run, so onboarding goes
            // ahead.
            Console.warning(e.message)

            return true

        } catch (e: IllegalStateException) {

            // Illegal state, illegal argument and any other exception end the check as failed.
            // handleFirstRunCheckup then falls back to initManagersFallback.
            e.recordException()

            return false

        } catch (e: IllegalArgumentException) {

            e.recordException()

            return false

        } catch (e: Exception) {

            e.recordException()

            return false
        }
    }

    /**
     * Apply stays disabled until the input holds text, which PromoCodeWatcher tracks. Apply saves
     * the trimmed code when it is not empty and moves on; skip moves on without saving. The footer
     * is shown for these two buttons.
     */
    private fun setupPromoCodeScreen() {

        val promoCodeInput = findViewById<TextInputEditText>(R.id.promo_code_input)

        promoCodeInput?.addTextChangedListener(promoWatcher)

        findViewById<LinearLayout>(R.id.promo_code_apply).isEnabled = false

        findViewById<LinearLayout>(R.id.promo_code_apply).setOnClickListener {

            HapticFeedbackUtil.clickFeedback(this)

            // Trimming means a code made only of spaces counts as empty and is not saved, yet the
            // flow still moves on.
            val promoCode = findViewById<TextInputEditText>(R.id.promo_code_input)?.text.toString().trim()

            if (promoCode.isNotEmptyString()) {

                Console.log("Promo code: $promoCode")

                saveCode(promoCode)

            } else {

                Console.log("Promo code: NONE")
            }

            moveToNextScreen()
        }

        findViewById<LinearLayout>(R.id.promo_code_skip).setOnClickListener {

            HapticFeedbackUtil.clickFeedback(this)

            moveToNextScreen()
        }

        footerContainer?.visibility = View.VISIBLE
    }

    /**
     * Replaces the row's children with count wave items. Each image is `height` px tall and
     * `width` px wide, with half its width as margin on each side, tinted and set pulsing by
     * popView. Example: width 23.4 gives 23 px images with 11 px margins, so each wave takes 45
     * px.
     */
    private fun fillWaves(count: Long, height: Int, width: Double, color: Int, layout: LinearLayout) {

        layout.removeAllViews()

        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        val waveLayout = R.layout.item_wave

        for (wave in 0L until count) {

            Console.log("Wave: $wave")

            val item = inflater?.inflate(waveLayout, null) as LinearLayout?

            if (item != null) {

                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                params.gravity = Gravity.CENTER_VERTICAL

                item.layoutParams = params

                val image = item.findViewById<ImageView>(R.id.wave_image)
                val imageParams = image.layoutParams as LinearLayout.LayoutParams

                imageParams.height = height
                imageParams.width = width.toInt()

                // The margin uses the width already truncated to an Int, so 23 gives 11 on each
                // side through integer division.
                val margin = imageParams.width / 2

                imageParams.marginEnd = margin
                imageParams.marginStart = margin

                image.layoutParams = imageParams
                image.imageTintList = ColorStateList.valueOf(color)

                // popView schedules its own restart, so each wave keeps animating for as long as
                // its view exists.
                popView(image)
            }

            layout.addView(item)
        }
    }

    /**
     * Page counter over the countable screens only, with progressStep added for the step inside
     * the page. Example: on the third countable screen, showing its second story, it reads 4 / 6.
     * A screen that is not countable gives index -1, so only progressStep shows, but the text is
     * hidden for it anyway.
     */
    private fun updateProgress() {

        val countable = ArrayList<OnboardingScreen>()

        OnboardingBaseActivity.screens.forEach {

            if (it.isCountable()) {

                countable.add(it)
            }
        }

        // For example, with 6 countable screens the third one reads "3 / 6". A screen that is not
        // countable shows no count.
        progressIndicator?.max = countable.size

        progressIndicator?.progress =
            countable.indexOf(OnboardingBaseActivity.currentScreen) + 1 + progressStep

        val text = "${countable.indexOf(OnboardingBaseActivity.currentScreen) + 1 + progressStep} / " +
                "${countable.size}"

        headerText?.text = text
        // Visibility follows countability, so pages outside the count show no counter at all.
        headerText?.visibility = if (OnboardingBaseActivity.currentScreen in countable) View.VISIBLE else View.GONE
    }

    /**
     * Cancels the given animator and then moves on. The click is logged under the story tag.
     */
    private fun onStoryClicked(animator: ObjectAnimator) {

        val tag = "${getV2LogTag()} ${OnboardingScreen.V2OnboardingStory} :: Click ::"

        Console.log("$tag Clicked")

        HapticFeedbackUtil.clickFeedback(this)

        animator.cancel()

        moveToNextScreen()
    }

    /**
     * Redraws the current page on the UI thread. If the layout has no rv1 view,
     * activity_onboarding is set, its insets are hooked up and the views re-bound. Then the
     * counter is refreshed and refreshScreen(2) draws the page. Calls from any thread are safe to
     * make because of the onUiThread wrapper.
     */
    private fun updateScreen() {

        onUiThread {

            Console.log("${updateScreenTag()} START")

            // The content view is set only when the layout is not there yet
            val layoutSet = try {

                findViewById<View>(R.id.rv1) != null

            } catch (e: Throwable) {

                false
            }

            // The layout is set again only when rv1 is missing, so an existing layout keeps its
            // views between pages.
            if (!layoutSet) {

                setContentView(R.layout.activity_onboarding)

                val root = findViewById<View>(R.id.root)

                if (root != null) {

                    // The listener pads the root for the system bars each time insets change.
                    // requestApplyInsets makes the first pass happen for the new layout.
                    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->

                        applyRootInsets(view, insets)
                    }

                    ViewCompat.requestApplyInsets(root)
                }

                bindViews()

                progressHeight = titleView?.layoutParams?.height

                try {

                    findViewById<View>(R.id.rv1)

                } catch (e: Throwable) {

                    // Ignored
                }
            }

            try {

                Console.log(
                    "LAYOUT_CHECK :: updateScreen START :: root=" + (findViewById<View>(R.id.root) != null) +
                            ", buttonLayout=" + (findViewById<View>(R.id.button_layout) != null) +
                            ", continue=" + (findViewById<View>(R.id.continue_button) != null) +
                            ", rv1=" + (findViewById<View>(R.id.rv1) != null)
                )

            } catch (e: Throwable) {

                // Ignored
            }

            updateProgress()

            // Mode 2 is always used here, so the page goes through bindStoryScreen and its builder
            // in showCurrentScreen.
            refreshScreen(2)
        }
    }

    /**
     * Uses the same step counting as onProgressUpdate, but on whole-number progress: step is
     * progress / stepDuration, and each new step raises progressStep by one and shows
     * stories[progressStep]. Example: stepDuration 33 and progress 40 give step 1, which shows the
     * second story. progressStep has to stay below stories.size for the lookup to succeed.
     */
    private fun onStoryProgress(
        stepDuration: Int, tag: String, stories: List<OnboardingStory>, viewLayout: Int,
        storyView: TextView, progressCircular: CircularProgressIndicator, btnPrev: ImageView,
        btnChat: ImageView, btnSkip: TextView, continueButtonText: String?, btnNext: ImageView,
        waveRow: LinearLayout, progressBar: LinearLayout, animator: ValueAnimator
    ) {

        val progress = animator.animatedValue as Int
        val step = progress / stepDuration

        if (step > 0 && step != progressStep) {

            progressStep++

            Console.log("$tag Progress = $progress, Step = $progressStep")

            bindStoryViews(
                viewLayout, storyView, this, progressCircular, btnPrev, btnChat, btnSkip,
                continueButtonText, btnNext, waveRow, progressBar, stories[progressStep]
            )
        }
    }

    /**
     * Starts at story 0 with progressStep reset, so bindStoryViews hides the back button for it.
     */
    private fun startStories(
        stories: List<OnboardingStory>, viewLayout: Int, storyView: TextView,
        progressCircular: CircularProgressIndicator, btnPrev: ImageView, btnChat: ImageView,
        btnSkip: TextView, continueButtonText: String?, btnNext: ImageView, waveRow: LinearLayout,
        progressBar: LinearLayout
    ) {

        progressStep = 0

        bindStoryViews(
            viewLayout, storyView, this, progressCircular, btnPrev, btnChat, btnSkip,
            continueButtonText, btnNext, waveRow, progressBar, stories[0]
        )
    }

    // Shows one story of the story screen: its title, its colours and the back button from the
    // second story on.
    private fun bindStoryViews(
        viewLayout: Int, storyView: TextView, a: OnboardingActivity,
        progressCircular: CircularProgressIndicator, btnPrev: ImageView, btnChat: ImageView,
        btnSkip: TextView, continueButtonText: String?, btnNext: ImageView, waveRow: LinearLayout,
        progressBar: LinearLayout, story: OnboardingStory
    ) {

        storyView.text = story.title

        progressCircular.setTrackColor(story.parseTintColor)
        progressCircular.setIndicatorColor(story.tintArgb)

        // Only the first row is tinted here; passing null as the second row skips it.
        tintWaves(waveRow, null, story.parseTintColor)

        // The back button shows from the second story on, as read from progressStep.
        btnPrev.visibility = if (a.progressStep > 0) View.VISIBLE else View.INVISIBLE

        continueButtonText?.let { btnSkip.text = it }
    }

    /**
     * Decides how onboarding starts. If another tracked activity is on top and it is not the
     * splash, it is brought back to the front and this activity builds nothing. If the splash is
     * on top, the UI is built directly. With no other activity on top, the first-run checkup runs.
     * Errors from either path go to handleError, which finishes this activity.
     */
    private fun initOnboardingScreen() {

        MainActivity.running.set(false)

        val tag = "${getLogTag()} Init onboarding screen ::"

        Console.log("$tag START")

        // topActivities.last() is read only after checking the list is not empty, since last()
        // throws on an empty list.
        if (BaseApplication.topActivities.isNotEmpty() &&
            BaseApplication.topActivities.last() != OnboardingActivity::class.java
        ) {

            Console.log("$tag Top activity is available")

            val topActivity = BaseApplication.topActivities.last()
            val isSplash = topActivity == SplashActivity::class.java
            val lifecycleTag = "$tag Activity lifecycle :: Alive ::"

            Console.log("$lifecycleTag Activity: ${topActivity.simpleName}")

            if (!isSplash) {

                prepareNavigation("doNext")

                val intent = Intent(this, topActivity)

                // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of that activity
                // forward instead of creating a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

                startActivity(intent)

                return
            }

            Console.log("$tag Top activity is SplashActivity, proceeding with initUI")

            exec({ handleError(it) }) { initUi() }

            return
        }

        Console.log("$tag Run first check")

        exec({ handleError(it) }) { handleFirstRunCheckup(this, tag) }
    }

    /**
     * Mode 2 draws the page through bindStoryScreen. Any other mode lists the options first, then
     * dispatches for two screens and falls back to mode 2 for the rest, so those pages are cleared
     * and drawn a second time.
     */
    private fun refreshScreen(mode: Int) {

        Console.log("${updateScreenTag()} START")

        val holder = Ref.ObjectRef<View>()

        // clearScreen empties the previous page's views and resetScreen clears the texts and
        // zeroes progressStep. Both have to run before a page is bound.
        clearScreen()
        resetScreen()

        if (mode == 2) {

            bindStoryScreen(holder)

        } else {

            bindQuestionScreen(holder)

            when (OnboardingBaseActivity.currentScreen) {

                OnboardingScreen.V2RegistrationTypes -> setupRegistrationTypesScreen()

                OnboardingScreen.PromoCode -> setupPromoCodeScreen()

                else -> refreshScreen(2)
            }
        }

        Console.log("${updateScreenTag()} END")
    }

    /**
     * With a valid session this page is skipped to the next entry in the list. Without one,
     * registration or login opens, depending on OnboardingManager's mode. If the current screen is
     * not in the list, indexOf's -1 makes next 0 and the flow restarts from the first screen. Only
     * when the current screen is the last entry is an error recorded and nothing moves.
     */
    private fun onRegistrationTypesContinue() {

        try {

            AnalyticsProviders.getCoreAnalytics()
                .name("authScreen_registration_types")
                .send()

        } catch (e: Exception) {

            e.recordException()
        }

        val tag = "${getV2LogTag()} ${OnboardingBaseActivity.currentScreen} ::"

        Console.log("$tag START")

        if (checkAccessToken(tag)) {

            // Example: registration types at index 3 of 8 screens moves the flow to index 4 and
            // redraws.
            val next = OnboardingBaseActivity.screens.indexOf(OnboardingBaseActivity.currentScreen) + 1

            if (next < OnboardingBaseActivity.screens.size) {

                OnboardingBaseActivity.currentScreen = OnboardingBaseActivity.screens[next]

                updateScreen()

            } else {

                val message = "Unexpected '${OnboardingBaseActivity.currentScreen}' screen' state"

                IllegalStateException(message).recordException()
            }

        } else {

            if (OnboardingManager.isRegistrationFlow()) {

                showRegistration(OnboardingBaseActivity.currentScreen?.screen ?: "")

            } else {

                showLogin(OnboardingBaseActivity.currentScreen?.screen ?: "")
            }
        }
    }

    /**
     * initUi runs under execWithErrorHandler, so a failure goes to handleError, and from there
     * finishes the activity, instead of propagating.
     */
    private fun runTracked(logTag: String) {

        execWithErrorHandler({ err ->

            handleError(err)

        }) {

            onLoadFinished(logTag)
        }
    }

    private fun onLoadFinished(logTag: String) {

        initUi()

        Console.log("$logTag END")
    }

    /*
     * [question] holds the question shown on the current screen and is shared with the caller.
     */
    private fun setupQuestionScreen(question: Ref.ObjectRef<QuestionType?>) {

        val logTag = getLogTag2() + " V1 ::"

        Console.log("$logTag START")

        // Each v1 question sets the title text, the shared question, the mascot image and the
        // background. Any screen not listed falls through to the notification question, which on
        // Android 13 and later also asks for the notification permission right away.
        when (OnboardingBaseActivity.currentScreen) {

            OnboardingScreen.ReferralType -> {

                titleView?.text = getString(QuestionType.ReferralType.question)
                question.element = QuestionType.ReferralType

                backgroundImage?.setImageResource(QuestionType.ReferralType.dottieIcon)
                setDottieBackground(QuestionType.ReferralType.background)
            }

            OnboardingScreen.KnowledgeRate -> {

                titleView?.text = getString(QuestionType.KnowledgeRate.question)
                question.element = QuestionType.KnowledgeRate

                backgroundImage?.setImageResource(QuestionType.KnowledgeRate.dottieIcon)
                setDottieBackground(QuestionType.KnowledgeRate.background)
            }

            OnboardingScreen.ReasonForUsingApp -> {

                titleView?.text = getString(QuestionType.ReasonForUsingApp.question)
                question.element = QuestionType.ReasonForUsingApp

                backgroundImage?.setImageResource(QuestionType.ReasonForUsingApp.dottieIcon)
                setDottieBackground(QuestionType.ReasonForUsingApp.background)
            }

            OnboardingScreen.DailyTarget -> {

                titleView?.text = getString(QuestionType.DailyTarget.question)
                question.element = QuestionType.DailyTarget

                backgroundImage?.setImageResource(QuestionType.DailyTarget.dottieIcon)
                setDottieBackground(QuestionType.DailyTarget.background)
            }

            else -> {

                titleView?.text = getString(
                    QuestionType.NotificationScreen.question
                )

                question.element = QuestionType.NotificationScreen

                backgroundImage?.setImageResource(QuestionType.NotificationScreen.dottieIcon)
                setDottieBackground(QuestionType.NotificationScreen.background)

                // POST_NOTIFICATIONS is a runtime permission only from API 33. The launcher's
                // callback moves on, so answering the system dialog advances the page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                    permissionLauncher.launch(
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                }
            }
        }

        val selected = question.element

        // Only the question branches reach here with a non-null question, so the list is built for
        // every v1 screen, the notification fallback included.
        if (selected != null) {

            // Continue waits for an answer (onOptionClicked).
            continueButton?.isEnabled = false
            // A fresh adapter is made each time the page is shown, bound to the chosen question.
            // onOptionClicked later casts the list's adapter back to this type.
            adapter = OnboardingAdapter(this, selected)

            val listView: ListView = findViewById(R.id.answers_list)

            listView.setOnItemClickListener { parent, view, position, id ->

                onOptionClicked(this, listView, parent, view, position, id)
            }

            listView.adapter = adapter
        }
    }

    /**
     * Award page content: the title resource with two fixed words highlighted, text sizes from the
     * shared helper, and German images when the tag is de. The title text is also written to
     * `description`, which is shared with the caller.
     */
    private fun bindScreenContent(description: Ref.ObjectRef<String>) {

        try {

            AnalyticsProviders.getCoreAnalytics().event(

                EventType.pageViewEvent()

            ).screen(

                OnboardingBaseActivity.currentScreen?.screen?.asParam()

            ).send()

        } catch (e: Exception) {

            recordException(e)
        }

        val screen = OnboardingBaseActivity.currentScreen

        if (screen != null) {

            val content = getString(screen.getScreenTitleRes())

            description.element = content

            // Only these exact words are coloured, one in English and one in German. A translation
            // that words them differently shows no highlight.
            descriptionView?.text = content.highlight(

                R.color.highlight,

                listOf(

                    "Award-winning",
                    "preisgekrönten"
                )
            )

            val textSizes = OnboardingTextSizingHelper.calculateTextSizes(this)

            descriptionView?.textSize = textSizes[0] * 0.8f
        }

        val textSizes = OnboardingTextSizingHelper.calculateTextSizes(this)

        val primaryImage: ImageView? = findViewById(R.id.primary_image)
        val secondaryText: TextView? = findViewById(R.id.secondary_text)
        val secondaryImage: ImageView? = findViewById(R.id.secondary_image)
        val primaryText: TextView? = findViewById(R.id.primary_text)

        secondaryText?.textSize = textSizes[2] * 0.9f
        primaryText?.textSize = textSizes[2] * 0.85f
        titleView?.textSize = textSizes[2] * 0.65f

        var secondaryImageRes = R.drawable.secondary_image_default
        var primaryImageRes = R.drawable.primary_image_default

        // Only the exact tag "de" switches both images; every other language keeps the default
        // pair.
        val language = LocaleManager.obtain().getLanguageTag().lowercase()

        if (language == "de") {

            primaryImageRes = R.drawable.primary_image_de
            secondaryImageRes = R.drawable.secondary_image_de
        }

        primaryImage?.setImageResource(primaryImageRes)
        secondaryImage?.setImageResource(secondaryImageRes)

        secondaryText?.text = getString(R.string.onboarding_secondary_text)
    }

    /**
     * Quiz page: the summary text with each of four keywords coloured. Matching is case-sensitive
     * and finds only the first occurrence of each. The title is hidden, and the description size
     * comes from the display height: 2400 px gives 28.8 sp.
     */
    private fun bindHighlightedTitle(description: Ref.ObjectRef<String>) {
        try {
            AnalyticsProviders.getCoreAnalytics()
                .event(EventType.pageViewEvent())
                .screen(OnboardingBaseActivity.currentScreen?.screen?.asParam())
                .send()
        } catch (e: Exception) {
            recordException(e)
        }

        val screen = OnboardingBaseActivity.currentScreen

        if (screen != null) {
            description.element = getString(screen.getScreenSummaryRes())

            val spannableTitle = SpannableString(description.element)

            // Example: in "Quiz and quizzes" both "Quiz" and "quizzes" are coloured once. A second
            // "Quiz" later in the text stays plain.
            for (keyword in listOf("quizzes", "vertiefe", "Wissen", "Quiz")) {
                val colorResId = R.color.highlight
                val startIndex = description.element.indexOf(keyword)

                if (startIndex != -1) {
                    val endIndex = keyword.length + startIndex

                    spannableTitle.setSpan(
                        ForegroundColorSpan(getColor(colorResId)),
                        startIndex,
                        endIndex,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            descriptionView?.text = spannableTitle
        }

        val screenMetrics = DisplayMetrics()

        windowManager.defaultDisplay.getMetrics(screenMetrics)

        val titleTextSize = (screenMetrics.heightPixels * 0.012).toFloat()

        titleView?.visibility = View.GONE

        descriptionView?.textSize = titleTextSize
    }

    /**
     * Handles a single-choice answer on a v1 question. It enables continue, marks the tapped row,
     * swaps the mascot to its selected image and saves the answer key for that position. On the
     * referral question, position 0 inserts the promo code step after this screen and any other
     * position removes it again.
     */
    private fun onOptionClicked(
        activity: OnboardingActivity,
        lv: ListView,
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {

        HapticFeedbackUtil.clickFeedback(activity)

        activity.continueButton?.isEnabled = true

        // The cast holds because setupQuestionScreen set this adapter on the list before wiring
        // the click.
        val adapter = lv.adapter as OnboardingAdapter
        adapter.setSelectedIndex(position)

        when (OnboardingBaseActivity.currentScreen) {

            OnboardingScreen.ReferralType -> {

                activity.backgroundImage?.setImageResource(
                    QuestionType.ReferralType.dottieSelected
                )

                // Changing the answer back and forth keeps at most one promo step, since the
                // insert does nothing when the step is already in the list.
                if (position == 0) {
                    activity.insertPromoCodeStep()
                } else {
                    activity.removePromoCodeScreen()
                }
            }

            OnboardingScreen.KnowledgeRate -> {

                val knowledgeQuestion = QuestionType.KnowledgeRate
                // answersKeys is indexed by list position, so it needs an entry for every row the
                // adapter shows.
                val storyKey =
                    knowledgeQuestion.answersKeys[position]

                activity.saveSelectedStory(storyKey)

                activity.backgroundImage?.setImageResource(
                    knowledgeQuestion.dottieSelected
                )
            }

            OnboardingScreen.ReasonForUsingApp -> {

                val reasonQuestion =
                    QuestionType.ReasonForUsingApp

                activity.saveSelectedScreen(
                    reasonQuestion.answersKeys[position]
                )

                activity.backgroundImage?.setImageResource(
                    reasonQuestion.dottieSelected
                )
            }

            OnboardingScreen.DailyTarget -> {

                val dailyTargetQuestion =
                    QuestionType.DailyTarget

                activity.saveSelectedTopic(
                    dailyTargetQuestion.answersKeys[position]
                )

                activity.backgroundImage?.setImageResource(
                    dailyTargetQuestion.dottieSelected
                )
            }

            else -> {

                activity.backgroundImage?.setImageResource(
                    QuestionType.NotificationScreen.dottieSelected
                )
            }
        }
    }

    /*
     * [question] holds the question shown on the current screen and is shared with the caller.
     */
    private fun showCurrentScreen(question: Ref.ObjectRef<QuestionType?>) {

        Console.log(getLogTag2() + " START")

        // Dispatches on the current screen to that page's builder. Most pages go through
        // showScreen, which clears the shared question, sets the title and description and
        // refreshes the counter. A screen not listed here draws nothing beyond what
        // bindStoryScreen already set.
        when (OnboardingBaseActivity.currentScreen) {

            OnboardingScreen.V2AccountScreen,
            OnboardingScreen.V2SignUpScreen,
            OnboardingScreen.V2SignInScreen,
            OnboardingScreen.V2EmailScreen,
            OnboardingScreen.V2PasswordScreen -> {

                // The account pages start with their stored answers cleared every time they are
                // shown.
                selectionsByScreen[OnboardingBaseActivity.currentScreen]?.clear()

                val user = YunoActivity.currentUser()

                // A user whose account records where it was registered from gets the account
                // confirmation page. Everyone else is sent to login.
                if (user != null && !user.registeredFrom.isNullOrEmpty()) {

                    showScreen(question, "", "") { setupAccountScreen() }
                    return
                }

                openLoginScreen()
                return
            }

            // The question pages of the remote configuration's order: their options come from
            // the picker; the reminder shows its permission overlay.
            OnboardingScreen.V2HowDidYouHearAboutYunoScreen,
            OnboardingScreen.V2RateGeneralKnowledgeScreen,
            OnboardingScreen.V2HowOldAreYouScreen,
            OnboardingScreen.V2ImproveGeneralKnowledgeGrouped,
            OnboardingScreen.V2TopicInterestedIn -> {

                showScreen(question) { setupPicker2(this) }
                return
            }

            OnboardingScreen.V2ReminderScreen -> {

                showScreen(question) { setupPicker(this) }
                return
            }

            OnboardingScreen.FavouriteCategory -> {

                showScreen(question) { setupOptionsList() }
                return
            }

            // The single-choice questions keep their answer in the shared question.
            OnboardingScreen.ReferralType,
            OnboardingScreen.KnowledgeRate,
            OnboardingScreen.ReasonForUsingApp,
            OnboardingScreen.DailyTarget,
            OnboardingScreen.NotificationScreenA,
            OnboardingScreen.NotificationScreenB,
            OnboardingScreen.NotificationScreenC -> {

                // These screens do not go through showScreen because it would clear the question
                // that setupQuestionScreen has just set.
                setupQuestionScreen(question)
                updateProgress()
                return
            }

            OnboardingScreen.PromoCode -> {

                showScreen(question) { setupPromoCodeScreen() }
                return
            }

            OnboardingScreen.V2AuthScreen,
            OnboardingScreen.V2RegistrationTypes -> {

                showScreen(question) { setupRegistrationTypesScreen() }
                return
            }

            OnboardingScreen.V2IntroScreen -> {

                showScreen(question, "", "") { setupIntroScreen() }
                return
            }

            OnboardingScreen.V2OnboardingStartScreen -> {

                val startTag =
                    getLogTag2() + " :: " + OnboardingBaseActivity.currentScreen + " ::"

                Console.log("$startTag START")

                showScreen(
                    question,
                    "",
                    getString(R.string.onboarding_start_description)
                ) { setupStartScreen(startTag) }
                return
            }

            OnboardingScreen.V2OnboardingAnimationScreen -> {

                showScreen(question, layout = contentLayout) { setupAnimationScreen() }
                return
            }

            OnboardingScreen.V2OnboardingStory -> {

                Console.log("SCREEN_DEBUG :: Processing V2OnboardingStory")

                val storyTag =
                    getLogTag2() + " " + OnboardingScreen.V2OnboardingStory + " ::"

                Console.log("$storyTag START")

                val stories = OnboardingBaseActivity.getStories()

                exec { logStories(stories, storyTag) }

                // With no stories the page is skipped right away, before anything is drawn.
                if (stories.isEmpty()) {

                    moveToNextScreen()
                    return
                }

                // resetScreen zeroed progressStep before this dispatch, so this shows the first
                // story. The else branch only runs if the step is past the end of the list.
                if (stories.isNotEmpty() && progressStep < stories.size) {

                    Console.log("$storyTag Stories = $stories")

                    val story = stories[progressStep]
                    val imageUrl = story.imageUrl
                    val description = story.subtitle

                    showScreen(question, story.title, "") {
                        setupStoryScreen(description, imageUrl, stories, storyTag, story)
                    }

                } else {

                    showScreen(question)
                }

                Console.log(
                    getLogTag2() + " " + OnboardingScreen.V2OnboardingStory + " :: END"
                )
                return
            }

            OnboardingScreen.V2OnboardingFactsScreen -> {

                showScreen(question, "", "") { setupFactsScreen() }
                return
            }

            OnboardingScreen.V2OnboardingAwardScreen -> {

                val description = Ref.ObjectRef<String>()
                description.element = ""

                val screen = OnboardingBaseActivity.currentScreen

                showScreen(
                    question,
                    if (screen != null) getString(screen.getScreenSummaryRes()) else "",
                    description.element,
                    contentLayout
                ) { bindScreenContent(description) }
                return
            }

            OnboardingScreen.V2OnboardingQuizScreen,
            OnboardingScreen.V2OnboardingQuiz -> {

                val description = Ref.ObjectRef<String>()
                description.element = ""

                showScreen(question, description = "") { bindHighlightedTitle(description) }
                return
            }

            OnboardingScreen.V2OnboardingProgressScreen -> {

                showScreen(question, "", "") { setupProgressScreen() }
                return
            }

            OnboardingScreen.V2WelcomeScreen -> {

                Console.log("SCREEN_DEBUG :: Processing V2WelcomeScreen")

                showScreen(question) { setupWelcomeScreen() }
                return
            }

            OnboardingScreen.V2PersonalizeIntroScreen -> {

                showScreen(question, "", "") { setupPersonalizeIntroScreen() }
                return
            }

            OnboardingScreen.V2PersonalizeStartScreen -> {

                // The user is refreshed only with a valid session. Without one, the refresh is
                // skipped and the page still shows.
                if (hasAccessToken()) {

                    try {

                        exec { refreshRemoteUser() }

                    } catch (e: Exception) {

                        recordException(e)
                    }

                } else {

                    Console.warning(
                        getLogTag2() + " " + OnboardingScreen.V2PersonalizeStartScreen +
                                " :: Skipping remote user refresh, access token unavailable"
                    )
                }

                showScreen(question, "", "") { setupPersonalizeStartScreen() }
            }

            OnboardingScreen.V2PersonalizeGreetingScreen -> {

                val user = YunoActivity.currentUser()

                // With a name, a space plus the name fills the message's argument. Without a name,
                // the plain string is used.
                val message = if (user?.name != null) {

                    getString(R.string.personalized_message, " " + user.name)

                } else {

                    getString(R.string.personalized_message)
                }

                val title = getString(R.string.personalized_title)

                showScreen(question, title, message) { setupGreetingScreen() }
                return
            }

            OnboardingScreen.V2PersonalizeDoneScreen -> {

                showScreen(question, "", "") { setupPersonalizeDoneScreen() }
                return
            }

            OnboardingScreen.V2SubscriptionScreens -> {

                // This page has no layout of its own. It opens the subscription activity, and
                // onPostInit moves on when the flow resumes here.
                continueSubscribing(false)
                return
            }

            else -> {}
        }
    }

    /**
     * Pads the root by the computed insets and returns them unchanged, so child views still
     * receive the full insets.
     */
    private fun applyRootInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {

        logWindowInsets(insets, "OnboardingActivity - rootLayout (updateScreen)")

        val config = EdgeToEdgeHelper.DeviceInfo()

        EdgeToEdgeHelper.applyPadding(
            view,
            EdgeToEdgeHelper.computePadding(insets, config),
            "OnboardingActivity - rootLayout (updateScreen)",
            true
        )

        return insets
    }

    /**
     * A second group of view fields, read by applyCommonAttributes and initManagersFallback. Every
     * access to them is null-safe.
     */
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
     * Where handleFirstRunCheckup sends the user after a successful check. While it is null, the
     * onboarding UI is shown instead.
     */
    private var goToActivity: Class<*>? = null

    /**
     * Resets a page to a common base, then applies the current screen's image, title, description,
     * button label, skip indicator, option layout and background layout, and finally runs
     * callback. The title falls back to the screen's title resource when the given title is null
     * or empty. On optional screens the background layout's indicator row also gets one point per
     * secondary step.
     */
    private fun applyCommonAttributes(
        activity: OnboardingActivity,
        questionType: Ref.ObjectRef<QuizQuestionType?>,
        title: String? = null,
        description: String? = null,
        animationContainer: RelativeLayout? = activity.optionsContainer,
        callback: () -> Unit = {
            // Intentionally left blank
        }
    ) {

        Console.log("${activity.applyAttributesTag()} START")

        // Cleared first so that only the callback, or code run after it, can set a question for
        // this page.
        questionType.element = null

        activity.mainContentContainer?.removeAllViews()
        activity.iconImageView?.visibility = View.GONE

        activity.headerContainerView?.visibility = View.GONE

        activity.optionsContainer?.removeAllViews()
        activity.extraContentContainer?.removeAllViews()
        activity.bottomLayoutView?.removeAllViews()
        animationContainer?.removeAllViews()

        activity.descriptionTextView?.text = ""
        activity.titleTextView?.text = ""

        activity.mainContentContainer?.visibility = View.GONE

        activity.resetLayoutView?.visibility = View.GONE

        activity.titleTextView?.visibility = View.VISIBLE
        activity.mainContentLayout?.visibility = View.VISIBLE

        // Restores the heights that earlier pages collapsed to 1 px, using the value captured
        // after setContentView.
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

        val imageRes = OnboardingBaseActivity.currentScreen?.getScreenImageRes()

        if (imageRes != null && imageRes > 0) {

            activity.iconImageView?.setImageResource(imageRes)
            activity.iconImageView?.visibility = View.VISIBLE
        }

        if (title != null) {

            activity.titleTextView?.text = title
        }

        // This runs for a null or empty title and replaces the text set just above with the
        // screen's own title, or an empty string when it has none.
        if (isNullOrEmpty(title)) {

            OnboardingBaseActivity.currentScreen?.let { screen ->

                val titleResId = screen.getScreenTitleRes()

                if (titleResId != 0) {

                    activity.titleTextView?.text = activity.getString(titleResId)

                } else {

                    activity.titleTextView?.text = ""
                }
            }

            if (OnboardingBaseActivity.currentScreen?.getScreenTitleRes() == null) {

                activity.titleTextView?.text = ""
            }
        }

        // Calculate and log text sizes
        val textSizes = OnboardingTextSizingHelper.calculateTextSizes(activity)
        val topTitleSize = textSizes[0]
        val mainTitleSize = textSizes[1]

        Console.log("${activity.applyAttributesTag()} Top title size: $topTitleSize")

        if (description != null) {

            activity.descriptionTextView?.applyText(description)
            activity.descriptionTextView?.textSize = topTitleSize
        }

        // Always apply calculated text size to main title
        activity.titleTextView?.textSize = mainTitleSize

        activity.continueLayoutView?.isEnabled = true

        activity.setContinueLabel(activity.getString(
            OnboardingBaseActivity.currentScreen?.getScreenButtonRes() ?: 0))

        Console.log("PROGRESS_DEBUG :: Updating progress visibility for screen: " +
                "${OnboardingBaseActivity.currentScreen?.screen} showProgress: ${OnboardingBaseActivity.currentScreen?.isScreenSkippable()}")

        activity.sideProgressView?.let {

            // The side progress shows only on skippable screens. Other screens keep their place in
            // the layout but are not drawn.
            it.visibility = if (OnboardingBaseActivity.currentScreen?.isScreenSkippable() == true) {

                View.VISIBLE

            } else {

                View.INVISIBLE
            }
        }

        // Any options list, even an empty one, selects the generic option row layout. A null list
        // adds nothing.
        val optionsLayoutRes: Int? = OnboardingBaseActivity.currentScreen?.getScreenOptions()?.let { R.layout.onboarding_option }

        val backgroundRes: Int? = OnboardingBaseActivity.currentScreen?.getScreenBackgroundRes()

        if (optionsLayoutRes != null) {

            val opInflater = activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val view = opInflater.inflate(optionsLayoutRes, null)

            animationContainer?.addView(view)

            Console.log("${activity.applyAttributesTag()} Top content UI added")
        }

        if (backgroundRes != null) {

            val opInflater =
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val view = opInflater.inflate(backgroundRes, null)

            activity.bottomLayoutView?.addView(view)

            Console.log("${activity.applyAttributesTag()} Bottom content UI added")

            // The indicator points are built only on optional screens and only inside the
            // background layout that was just added.
            if (OnboardingBaseActivity.currentScreen?.isScreenOptional() == true) {

                val logTag = "${activity.applyAttributesTag()} Show secondary progress ::"

                Console.log("$logTag START")

                val indicatorsContainer = view
                    .findViewById<LinearLayout?>(R.id.indicators_container)

                if (indicatorsContainer != null) {

                    // Clear any existing indicators first
                    indicatorsContainer.removeAllViews()

                    // Example: with 4 journey steps totalPoints is 3, so 0..3 adds four points and
                    // the one at getCurrentSecondaryIndex is active.
                    val totalPoints = activity.getLastSecondaryIndex()

                    if (totalPoints >= 0) {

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

        // Logged only when the current screen is among the secondary steps. A screen outside them
        // gives a negative index and is skipped.
        if (secondIndex >= 0 && secondIndex <= lastIndex) {

            Console.log("${activity.getV2LogTag()} ${OnboardingScreen.V2OnboardingStory}" +
                    " :: Secondary progress :: ${secondIndex + 1} / ${lastIndex + 1}")
        }

        Console.log("${activity.getV2LogTag()} Apply current common attributes :: END")

        // The callback runs last, after every shared view has been reset, so page-specific setup
        // can override any of it.
        callback.invoke()
    }

    private fun endTransition(activity: OnboardingActivity, currentTag: String) {

        activity.initUi()

        Console.log("$currentTag END")
    }

    private fun logException(e: Throwable) {

        reportError(e)
    }

    /**
     * Runs the blocking checkup. On success it goes to goToActivity if one is set, or otherwise
     * builds the onboarding UI. On failure it retries the manager setup later through runDelayed,
     * so the screen is not left blank.
     */
    private fun handleFirstRunCheckup(activity: OnboardingActivity, currentTag: String) {

        if (activity.firstRunCheckup()) {

            Console.log("$currentTag Check completed")

            val destination = activity.goToActivity

            if (destination != null) {

                Console.log("$currentTag goTo = $destination")

                activity.goTo(destination)

            } else {

                Console.log("$currentTag No go to :: presenting onboarding")

                activity.runTracked(currentTag)
            }

        } else {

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
     * Initializes the managers again and builds the UI from a coroutine on the main dispatcher. If
     * the initialization throws, the UI is built directly anyway, so both paths end in runTracked.
     */
    private fun initManagersFallback(activity: OnboardingActivity, currentTag: String) {

        try {

            SettingsManager.obtain().initialize()
            MessagingManager.initialize()
            OnboardingManager.obtain().initialize()
            QuizzesManager.obtain().initialize()

            Console.log("$currentTag Managers loaded successfully for onboarding fallback :: locale = " +
                    "${LocaleManager.obtain().getLanguageTag()}")

            Console.log("PROGRESS_DEBUG :: FALLBACK - Hiding progress layout immediately")

            activity.sideProgressView?.visibility = View.INVISIBLE

            CoroutineScope(Dispatchers.Main).launch {

                activity.runTracked(currentTag)
            }

        } catch (e: Exception) {

            Console.warning("$currentTag Failed to load managers in fallback: ${e.message}")

            activity.runTracked(currentTag)
        }
    }

    /**
     * Position of the current screen in a freshly loaded list, minus one when the welcome screen
     * is in that list. Example: for [welcome, a, b, growth] with b current, it gives 2 - 1 = 1. A
     * screen missing from the list gives -1, or -2 when welcome is present.
     */
    private fun getCurrentSecondaryIndex(): Int {

        val welcomeScreen = OnboardingScreen.V2WelcomeScreen

        val journeySteps = loadScreens("Update screen 2")

        return if (journeySteps.contains(welcomeScreen)) {

            // The welcome screen is not counted as a secondary step
            journeySteps.indexOf(OnboardingBaseActivity.currentScreen) - 1

        } else {

            journeySteps.indexOf(OnboardingBaseActivity.currentScreen)
        }
    }

    /**
     * The step count minus one, never below 0. Four steps give 3, and zero steps also give 0,
     * which still draws one indicator.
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
     * Counts the screens before the growth screen, leaving out the welcome screen and anything
     * before it. Example: [welcome, a, b, c, growth] gives 4 - (0 + 1) = 3. Without welcome it is
     * simply the growth index. Without growth, indexOf's -1 makes the result negative.
     */
    private fun getJourneyStepCount(): Int {

        val welcomeScreen = OnboardingScreen.V2WelcomeScreen
        val journeySteps = loadScreens("Update screen 1")

        val accessScreenIdx = journeySteps.indexOf(OnboardingScreen.V2JourneyGrowthScreen)

        return accessScreenIdx - if (!journeySteps.contains(welcomeScreen)) {

            0

        } else {

            journeySteps.indexOf(welcomeScreen) + 1
        }
    }

    /**
     * Builds the intro page in code inside mainContentContainer: a bottom image, a button that
     * redraws in mode 2, page dots above the button, a top image, a subtitle above the dots and a
     * title with a looping animation. Sizes come from the display height. Views get ids from
     * generateViewId so that the ABOVE rules can refer to them.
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
            // The button redraws the current page in mode 2 and does not move to another screen.
            activity.refreshScreen(2)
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

        indicatorContainer.id = View.generateViewId()

        val indicatorParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        indicatorParams.addRule(RelativeLayout.ABOVE, button.id)

        // The dots are filled before the container is added, so they are already in place at the
        // first layout pass.
        buildPageIndicators(activity, indicatorContainer, inflater)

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

        // Example: a 2400 px tall screen gives a 28.8 sp title and a 17.28 sp subtitle.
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

        OnboardingBaseActivity.currentScreen?.let { screen ->

            val marketingString = activity.getString(screen.getScreenTitleRes())

            val spannable = SpannableString(marketingString)

            // Words/phrases to color (case sensitive)
            val highlights = listOf("1 million", "learn", "Million")

            // Each phrase is coloured at its first occurrence only, with case matched exactly, so
            // "million" in lower case is not coloured.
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
        activity.mainContentContainer?.visibility = View.VISIBLE

        // Start the lottie animation
        lottieView.playAnimation()

        // Track analytics
        try {

            val screenParam = OnboardingBaseActivity.currentScreen?.screen?.asParam()

            AnalyticsProviders
                .getCoreAnalytics()
                .event(EventType.pageViewEvent())
                .param(screenParam)
                .send()

        } catch (e: Exception) {

            reportError(e)
        }
    }

    /**
     * The tags nest: updateScreenTag, then " Forge ::", then " Forge2 :: V2 ::". Each therefore
     * carries the current screen at the moment it is built.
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
     * Sets the image on iconImageView, not on backgroundImage. A null view is logged and the call
     * does nothing.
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
    /**
     * An instance field, so a new activity instance records the start timestamp again.
     */
    private var onboardingStarted = false

    /**
     * Sets the v2 layout and rebuilds everything tied to it: inset padding, window and root
     * backgrounds, system bar colours and the view fields, then onPostInit picks or resumes the
     * screen. Every call replaces all views, so listeners and state set on the old views are gone
     * afterwards.
     */
    private fun initUi() {

        AsyncExecutor.runAsync(this) {

            // Record when onboarding starts (only once)
            if (!onboardingStarted) {
                saveTimestamp("starting_onboarding_at")
                onboardingStarted = true
            }

            BaseActivity.logDebug("initUI", true)

            Console.log("LAYOUT_CHECK :: force V2 layout :: before setContentView")
            // The v2 layout is set on every call, even when it is already in place.
            setContentView(R.layout.activity_onboarding_v2)

            // Apply the window insets as padding on the root layout
            findViewById<View>(R.id.rootLayout)?.let { rootView ->

                ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->

                    // Log insets for OnboardingActivity diagnostics
                    logWindowInsets(insets, "OnboardingActivity - rootLayout (initUI)")

                    // Compute the padding with the default device info
                    val platformInfo = EdgeToEdgeHelper.DeviceInfo()
                    val padding = EdgeToEdgeHelper.computePadding(insets, platformInfo)
                    EdgeToEdgeHelper.applyPadding(view, padding, "OnboardingActivity - rootLayout (initUI)", logEnabled = true)

                    insets
                }
                ViewCompat.requestApplyInsets(rootView)
            }

            try {

                val idRoot = findViewById<View>(R.id.rootLayout) != null
                val idBtnLayout = findViewById<View>(R.id.buttonLayout) != null
                val idContinue = findViewById<View>(R.id.continueButton) != null
                val idList = findViewById<View>(R.id.contentLayout) != null
                val idRv1 = findViewById<View>(R.id.recyclerView1) != null

                Console.log("LAYOUT_CHECK :: after setContentView :: root=$idRoot, buttonLayout=$idBtnLayout, continue=$idContinue, list=$idList, rv1=$idRv1")

            } catch (_: Throwable) { }

            // Ensure window and decor align with onboarding background color to avoid activity reveal
            try {

                // The window, the decor and the root all get the onboarding background, so they
                // show the same colour wherever the content does not cover them.
                window?.setBackgroundDrawable(
                    android.graphics.drawable.ColorDrawable(
                        resources.getColor(
                            R.color.onboarding_background,
                            theme
                        )
                    )
                )

                window?.decorView?.setBackgroundColor(
                    resources.getColor(
                        R.color.onboarding_background,
                        theme
                    )
                )
                findViewById<View>(R.id.rootLayout)?.setBackgroundColor(
                    resources.getColor(
                        R.color.onboarding_background,
                        theme
                    )
                )

            } catch (_: Throwable) { }

            // Status/navigation bar appearance
            applySystemBarColors()

            // Bind views
            bindViews()

            // Store the title view's height
            progressHeight = titleView?.layoutParams?.height

            // Has to run after bindViews, because the handlers onPostInit calls use the cached
            // view fields.
            onPostInit("initUI")
        }
    }

    /**
     * A horizontal layout manager that jumps back to the first item when a scroll moves nothing,
     * for example at the end of the list. A scroll that consumes any pixels returns its amount
     * unchanged.
     */
    class SnappingLinearLayoutManager(
        context: Context,
        orientation: Int,
        reverse: Boolean,
    ) : LinearLayoutManager(context, orientation, reverse) {
        override fun scrollHorizontallyBy(
            dx: Int, recycler: RecyclerView.Recycler?,
            state: RecyclerView.State?,
        ): Int {
            // Prevent scrolling beyond boundaries
            val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
            // A return of 0 means the list is at its edge for this direction; a backward scroll at
            // the start also lands here.
            if (scrolled == 0) {
                // Reset to position 0 if trying to scroll beyond boundary
                scrollToPosition(0)
            }
            return scrolled
        }
    }

    /**
     * Returns five drawables for row 1, row 2 or any other number, using the German set when the
     * tag is exactly de. These are the carousel contents.
     */
    private fun getPageItemIds(page: Int): List<Int> {

        val designLocale = LocaleManager.obtain().getLanguageTag().lowercase()

        if (designLocale == "de") {

            return when (page) {

                1 -> listOf(
                    R.drawable.onboarding_de_page1_item1,
                    R.drawable.onboarding_de_page1_item2,
                    R.drawable.onboarding_de_page1_item3,
                    R.drawable.onboarding_de_page1_item4,
                    R.drawable.onboarding_de_page1_item5
                )

                2 -> listOf(
                    R.drawable.onboarding_de_page2_item1,
                    R.drawable.onboarding_de_page2_item2,
                    R.drawable.onboarding_de_page2_item3,
                    R.drawable.onboarding_de_page2_item4,
                    R.drawable.onboarding_de_page2_item5
                )

                else -> listOf(
                    R.drawable.onboarding_de_page3_item1,
                    R.drawable.onboarding_de_page3_item2,
                    R.drawable.onboarding_de_page3_item3,
                    R.drawable.onboarding_de_page3_item4,
                    R.drawable.onboarding_de_page3_item5
                )
            }
        }

        return when (page) {

            1 -> listOf(
                R.drawable.onboarding_page1_item1,
                R.drawable.onboarding_page1_item2,
                R.drawable.onboarding_page1_item3,
                R.drawable.onboarding_page1_item4,
                R.drawable.onboarding_page1_item5
            )

            2 -> listOf(
                R.drawable.onboarding_page2_item1,
                R.drawable.onboarding_page2_item2,
                R.drawable.onboarding_page2_item3,
                R.drawable.onboarding_page2_item4,
                R.drawable.onboarding_page2_item5
            )

            else -> listOf(
                R.drawable.onboarding_page3_item1,
                R.drawable.onboarding_page3_item2,
                R.drawable.onboarding_page3_item3,
                R.drawable.onboarding_page3_item4,
                R.drawable.onboarding_page3_item5
            )
        }
    }

    /**
     * Any exception while reading the identity also counts as having no session.
     */
    private fun hasValidSession(): Boolean {

        try {

            val current = AccessTokenManager.obtain().getIdentity().accessToken

            // A missing token and an expired token are both treated as no session.
            return current != null && current.isNotExpired()
        } catch (ignored: Exception) { }

        return false
    }

    private fun hideSkipOverlay() {

        bannerView?.apply {

            visibility = View.INVISIBLE
        }
    }

    private fun hidePreviousButton() {

        footerContainer?.visibility = View.INVISIBLE
    }

    private fun insertPromoCodeStep() {

        // If OnboardingBaseActivity.currentScreen is not in screens, indexOf gives -1 and the promo step is inserted at
        // index 0. A PromoCode entry already in the list is kept and no second one is added.
        if (screens.contains(OnboardingScreen.PromoCode)) return

        val insertPosition = screens.indexOf(OnboardingBaseActivity.currentScreen) + 1

        screens.add(insertPosition, OnboardingScreen.PromoCode)

        // The counter is redrawn because the list it counts has changed.
        updateProgress()
    }

    /**
     * Logs device, screen, inset and window flag details, but only when BuildInfo.FALSE_BOXED is
     * true. It reads currentWindowMetrics and its windowInsets, which exist from API 30.
     */
    private fun logDeviceDiagnostics() {

        if (!BuildInfo.FALSE_BOXED) {

            return
        }

        Console.log("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        Console.log("DEVICE DIAGNOSTICS - Onboarding Padding Issue")
        Console.log("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")

        // Device Info
        Console.log("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
        Console.log("Brand: ${Build.BRAND}")
        Console.log("Product: ${Build.PRODUCT}")
        Console.log("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        Console.log("Build ID: ${Build.ID}")

        // Screen Info
        val displayMetrics: DisplayMetrics = resources.displayMetrics
        Console.log("Screen: ${displayMetrics.widthPixels}x${displayMetrics.heightPixels}px")
        Console.log("Density: ${displayMetrics.density} (${displayMetrics.densityDpi} dpi)")
        val windowMetrics = windowManager.currentWindowMetrics
        val bounds = windowMetrics.bounds
        Console.log("Window Bounds: ${bounds.width()}x${bounds.height()}px")

        // System Insets
        val rootInsets = window.decorView.rootWindowInsets
        val cutout = rootInsets?.displayCutout

        if (cutout != null) {

            Console.log("Display Cutout: top=${cutout.safeInsetTop}, bottom=${cutout.safeInsetBottom}, left=${cutout.safeInsetLeft}, right=${cutout.safeInsetRight}")

        } else {

            Console.log("Display Cutout: None")
        }

        // Navigation Bar
        val insets = windowManager.currentWindowMetrics.windowInsets
        val navBarInsets = insets.getInsets(android.view.WindowInsets.Type.navigationBars())
        val navBarHeight = navBarInsets.bottom
        // The 50 px threshold only guesses the navigation mode, as the log text itself says.
        Console.log("Nav Bar Height: ${navBarHeight}px ${if (navBarHeight < 50) "(likely GESTURE)" else "(likely BUTTONS)"}")

        // Window Flags
        Console.log("Status Bar Color: 0x${Integer.toHexString(window.statusBarColor)}")
        Console.log("Nav Bar Color: 0x${Integer.toHexString(window.navigationBarColor)}")
        val windowFlags = window.attributes.flags
        Console.log("Window Flags: 0x${Integer.toHexString(windowFlags)}")
        Console.log("  FLAG_FULLSCREEN: ${(windowFlags and android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0}")
        Console.log("  FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS: ${(windowFlags and android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0}")

        // Display Cutout Mode
        Console.log("Display Cutout Mode: ${window.attributes.layoutInDisplayCutoutMode}")

        Console.log("Decor View Fits System Windows: ${window.decorView.fitsSystemWindows}")

        Console.log("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
    }

    //<editor-fold desc="Utility Functions">

    private fun runAction(action: Runnable) {
            action.run()
    }

    private fun animateScaleY(
        view: View,
        duration: Long,
        scale: Float,
        action: Runnable
    ) {
        // ViewPropertyAnimator starts by itself on the next frame, so no start() call is needed.
        // The end action runs only when the animation ends normally, not when it is cancelled.
        view.animate()
            .scaleY(scale)
            .setInterpolator(AccelerateInterpolator())
            .setDuration(duration)
            .withEndAction { runAction(action) }
    }

    /**
     * Rescales to a random value between 0.9 and 1.2 and starts itself again at the end of each
     * run, giving an endless pulse.
     */
    private fun pulseView(view: View, duration: Long) {
        animateScaleY(view, duration, randomFloat(0.9f, 1.2f)) {
            pulseView(view, duration)
        }
    }

    /**
     * Each pop lasts a third of baseDuration, 1666 ms normally or 666 ms in tests. The view then
     * waits the same time and pops again; nothing in the loop stops it.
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


    /**
     * Creates a new main-looper Handler for each wait, so these posts are not cleared by
     * autoScrollHandler.
     */
    private fun showViewDelayed(view: View, duration: Long) {
        Handler(mainLooper).postDelayed(
            { popView(view) }, duration
        )
    }

    //</editor-fold>

    // Logs layout details of the main views in debug builds
    private fun logViewLayout() {

        if (!YunoBuildConfig.DEBUG) {
            return
        }

        Console.log("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
        Console.log("VIEW LAYOUT INFORMATION")
        Console.log("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")

        // mainLayout may not exist in the current layout, and then the root section of the log is
        // skipped.
        val rootView = findViewById<View>(R.id.mainLayout)

        if (rootView != null) {

            Console.log("Root Layout: ${rootView.width}x${rootView.height}px")
            Console.log(
                "Root Padding: top=${rootView.paddingTop}, bottom=${rootView.paddingBottom}, left=" +
                        "${rootView.paddingLeft}, right=${rootView.paddingRight}"
            )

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

        if (!YunoBuildConfig.DEBUG) {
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
     * Advances currentScreen to the next entry and redraws. On the last screen it stores the
     * finish time, marks onboarding complete, loads content when a quiz is due and goes home;
     * isSkipping only reaches goToHome. A current screen missing from the list gives index -1,
     * which selects the first screen. An empty list goes straight to the finish.
     */
    private fun moveToNextScreen(isSkipping: Boolean = true) {

        val index = screens.indexOf(OnboardingBaseActivity.currentScreen)

        if (index < screens.size - 1) {

            val nextIndex = screens.indexOf(OnboardingBaseActivity.currentScreen) + 1
            val newScreen = screens[nextIndex]

            // Guards against the same screen appearing twice in a row, which would only redraw the
            // page already shown.
            if (OnboardingBaseActivity.currentScreen != newScreen) {

                Console.log("Onboarding :: Current screen: Next = $nextIndex")

                OnboardingBaseActivity.currentScreen = newScreen

                scheduleUpdateScreen()

            } else {

                Console.warning("Onboarding :: Current screen: Next = SAME, SKIPPING!")
            }

        } else {

            saveTimestamp("finished_app_onboarding_at")

            OnboardingManager.setCompleted()

            // A failing content load is recorded and does not keep the user from going home.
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

        val index = screens.indexOf(OnboardingBaseActivity.currentScreen)

        // Moving back only happens when the current screen is not the last one. The text is
        // cleared and the animator cancelled only when it does.
        if (index < screens.size - 1) {

            // Clear any existing text
            titleView?.text = ""
            descriptionView?.text = ""

            // Cancel any running animations
            animator?.cancel()

            // From index 0 the screen stays at 0. A current screen missing from the list, index
            // -1, also lands on 0.
            val previousIndex = if ((index - 1) >= 0) (index - 1) else 0
            val newScreen = screens[previousIndex]

            Console.log("Onboarding :: Current screen: Previous = $previousIndex")

            OnboardingBaseActivity.currentScreen = newScreen

            scheduleUpdateScreen()
        }
    }

    /**
     * Returning users, those with a valid session who are not newly registered, finish onboarding
     * here. Everyone else sees the personalize layout with a greeting and a button that moves on.
     * Doubt counts as new: no user, no session, or an AccessTokenUnavailableException from the
     * check all show the layout.
     */
    private fun showPersonalizeStart(context: OnboardingActivity) {

        try {

            val yuno = AnalyticsProviders.getCoreAnalytics()

            yuno
                .event(com.valrenix.core.analytics.yuno.EventType.pageViewEvent())
                .param(
                    OnboardingBaseActivity.currentScreen?.screen?.let { screenTitle ->
                        screenTitle.asParam()
                    }
                )
                .send()

        } catch (e: java.lang.Exception) {

            recordException(e)
        }

        // Check if user is newly registered
        val currentUser = YunoActivity.currentUser()
        // Each branch that cannot tell returns true, so only a clear answer of "not new" skips the
        // layout.
        val isNewUser = if (currentUser != null) {
            if (context.hasValidSession()) {
                try {
                    currentUser.isNewlyRegistered()
                } catch (e: AccessTokenUnavailableException) {
                    Console.warning("${context.getV2LogTag()} ${OnboardingScreen.V2PersonalizeStartScreen} :: isUserNew unavailable: ${e.message}")
                    true
                }
            } else {
                Console.warning("${context.getV2LogTag()} ${OnboardingScreen.V2PersonalizeStartScreen} :: Skipping isUserNew check, access token unavailable")
                true
            }
        } else {
            true
        }


        // finishFrom ends onboarding with this screen named as the source.
        if (!isNewUser) {

            context.finishFrom("V2PersonalizeStartScreen")
        
        } else {

            val username: String?
            val headingText: String

            // Get user name for personalization
            username = currentUser?.name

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
            val inflatedLayout = inflatedView as ConstraintLayout

            // Setup Lottie inside the inflated layout
            val lottieView: com.airbnb.lottie.LottieAnimationView =
                inflatedLayout.findViewById(R.id.animationView)

            lottieView.setAnimation(DesignR.raw.authorize_loading_stars_lottie)
            lottieView.setRepeatCount(com.airbnb.lottie.LottieDrawable.INFINITE)
            lottieView.playAnimation()

            // Move on to the next screen on click
            val backButton = inflatedLayout.findViewById<LinearLayout>(R.id.backButton)
            // handlePersonalizeContinue empties contentContainer, taking this layout and its
            // looping animation with it, before the next screen draws.
            backButton.setOnClickListener {
                HapticFeedbackUtil.clickFeedback(context)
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
            // The layout is added with MATCH_PARENT params, so it fills the container whatever its
            // XML root says.
            context.contentContainer?.addView(inflatedLayout, params)

            // Ensure parent visible
            context.contentContainer?.visibility = View.VISIBLE
        }
    }

    // Leaving the personalize screen: the step is logged and its layout, with the running
    // animation, is taken out before the next screen is drawn.
    private fun handlePersonalizeContinue() {

        recordStep("${getV2LogTag()} ${OnboardingScreen.V2PersonalizeStartScreen} :: Continue")

        contentContainer?.removeAllViews()
    }

    /**
     * Adds a header animation view to animationContainer and sets text sizes from the display
     * height: 2400 px gives a 28.8 sp description and a 23.04 sp title. Each call adds another
     * view.
     */
    private fun showLottieAnimation(context: OnboardingActivity) {

        try {

            val yuno = AnalyticsProviders.getCoreAnalytics()

            yuno
                .event(com.valrenix.core.analytics.yuno.EventType.pageViewEvent())
                .param(
                    OnboardingBaseActivity.currentScreen?.screen?.let { screenTitle ->
                        screenTitle.asParam()
                    }
                )
                .send()

        } catch (e: java.lang.Exception) {

            recordException(e)
        }

        val lottieView = LottieAnimationView(context)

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
        val textDescription = (screenHeight * 0.012).toFloat();
        val titleSize = (textDescription * 0.8).toFloat(); // 80%

        context.descriptionView?.textSize = textDescription
        context.titleView?.textSize = titleSize
    }

    /**
     * Reminder and facts page. It hides the title, keeps continue enabled and wired to
     * onNextClicked, sizes the options scroll and lays the notification permission overlay over
     * mainLayout, with allow and deny buttons. The arrow is lined up with the allow button once
     * that button has been laid out.
     */
    private fun setupPicker(context: OnboardingActivity) {

        try {

            val yuno = AnalyticsProviders.getCoreAnalytics()

            yuno
                .event(com.valrenix.core.analytics.yuno.EventType.pageViewEvent())
                .param(
                    OnboardingBaseActivity.currentScreen?.screen?.let { screenTitle ->
                        screenTitle.asParam()
                    }
                )
                .send()

        } catch (e: java.lang.Exception) {

            recordException(e)
        }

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

        val screenTitle = OnboardingBaseActivity.currentScreen?.getScreenTitle()?.replace("\n", " ")
        val analyticsPage = OnboardingBaseActivity.currentScreen?.isMultiSelectScreen()
        val message = "${context.getV2LogTag()} Picker :: $screenTitle ::"

        Console.log("$message START :: Multiselect = $analyticsPage")

        // This page moves on through onNextClicked, which also dismisses the overlay.
        context.continueButton?.setOnClickListener { view -> context.onNextClicked(view, message) }

        context.continueButton?.isEnabled = true

        val targetView = context.findViewById<LinearLayout>(R.id.next_button_container)

        targetView?.let {
            val margin = context.resources.getDimensionPixelSize(R.dimen.space_3_5x)

            val params = it.layoutParams
            if (params is ViewGroup.MarginLayoutParams) {
                params.setMargins(margin, 0, margin, 0)
            }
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

        // Scroll height is the animation container's height minus a sixth of the screen: 1200 -
        // 400 = 800 on a 2400 px screen. When that is not positive, MATCH_PARENT is used.
        var heightDesired = deviceHeight / 6

        val scrollView = context.findViewById<ScrollView>(R.id.scrollView)

        var newHeight = (context.animationContainer?.height ?: 0) - heightDesired

        if (newHeight <= 0) {

            newHeight = LinearLayout.LayoutParams.MATCH_PARENT
        }

        val scrollParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            newHeight
        )

        scrollView?.run {

            layoutParams = scrollParams
        }


        val overlayContainer = context.findViewById<RelativeLayout>(R.id.mainLayout)

        // A new overlay is inflated and added on every call. handleBackNavigation removes it from
        // its parent on the reminder screen.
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
            context.onAllowNotificationsClicked("push_status", view)
        }

        btnDeny?.setOnClickListener { view ->
            context.onDenyNotificationsClicked("push_status", view)
        }

        overlayContainer.addView(context.dimOverlay, dimOverlayParams)

        // The post waits for layout, when getLocationOnScreen and the widths hold their real
        // values.
        btnAllow?.post {
            context.align(btnAllow)
        }
    
        Console.log("$message END")
    
    }
    private var rootLayout: RelativeLayout? = null

    /**
     * Stays false until proceedWhenIdle has checked the session, so an early onPostResume does
     * nothing in onPostInit. It is set just before the choice between home and onboarding.
     */
    private val postInitAllowed = AtomicBoolean()

    private fun applyAttributesTag(): String {

        return "${getV2LogTag()} Apply current common attributes ::"
    }

    /**
     * Runs posted from onAttachedToWindow. An exception is logged and the bars keep their earlier
     * colours.
     */
    private fun applyWindowColors() {

        try {

            val color = ContextCompat.getColor(this, R.color.Ef)

            window.statusBarColor = color
            window.navigationBarColor = color

            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.isAppearanceLightStatusBars = true
            controller.isAppearanceLightNavigationBars = true

            Console.log(
                "$logTag onAttachedToWindow (posted) :: Window colors set: statusBar=0x" +
                        Integer.toHexString(window.statusBarColor) + ", navBar=0x" +
                        Integer.toHexString(window.navigationBarColor)
            )

        } catch (e: Exception) {

            Console.error("$logTag Error setting window colors in onAttachedToWindow", e)
        }
    }

    /**
     * Resumes or starts the flow; called after initUi and on each onPostResume. Some screens get
     * their own resume step: account sync, continuing the subscription, going home after the
     * paywall, restarting the welcome animator, going back when the session is lost, or skipping
     * past auth once signed in. Any other screen is redrawn. With no screen set, the list is
     * loaded, the notification prompt dropped if notifications are already allowed, and the first
     * screen chosen.
     */
    private fun onPostInit(tag: String) {

        var message = "Update screen :: " + (OnboardingBaseActivity.currentScreen ?: "To be set") + " :: V2 :: Post-init from '$tag' ::"

        // onPostInit does nothing until proceedWhenIdle allows it, including calls from
        // onPostResume during start-up.
        if (!postInitAllowed.get()) {

            Console.warning("$message Post-init not allowed")

            return
        }

        when (OnboardingBaseActivity.currentScreen) {

            OnboardingScreen.NotificationScreenPostInit,
            OnboardingScreen.NotificationScreenPrePaywall,
            OnboardingScreen.NotificationScreenPostSellingA,
            OnboardingScreen.NotificationScreenPostSellingB,
            OnboardingScreen.NotificationScreenPostSellingC -> {

                Console.log("$message Post-Resume with Pickers")

                // A freshly registered account is not synced again here.
                val current = YunoActivity.getAccount()

                if (current != null && current.isFreshlyRegistered == true) {

                    return
                }

                syncAccount()
            }

            OnboardingScreen.V2SubscribingScreen -> {

                continueSubscribing(false)
            }

            // Back from the paywall of the subscription step, the onboarding ends and home opens.
            OnboardingScreen.V2SubscriptionScreens -> {

                moveToNextScreen()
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

                // The page is skipped only with a valid session. The redraw below runs either way,
                // so without a session the auth page is simply drawn again.
                if (checkAccessToken(message)) {

                    // indexOf gives -1 when V2AuthScreen is absent, so newIndex becomes 0. When it
                    // is the last entry, newIndex equals size and OnboardingBaseActivity.currentScreen stays unchanged.
                    // Example: auth at index 2 of 5 screens moves OnboardingBaseActivity.currentScreen to index 3.
                    val newIndex = screens.indexOf(OnboardingScreen.V2AuthScreen) + 1

                    if (newIndex < screens.size) {

                        OnboardingBaseActivity.currentScreen = screens[newIndex]
                    }
                }

                scheduleUpdateScreen()
            }

            OnboardingScreen.V2LoadingScreen -> {

                val current = YunoActivity.getAccount()

                if (current != null && current.isFreshlyRegistered == true) {

                    return
                }

                syncAccount()
            }

            OnboardingScreen.V2ReminderScreen -> {

                Console.log("$message Post-Resume with Notifications permission")
            }

            else -> {

                // A screen that is already set is kept with its list; only while none is set is the
                // list loaded and its first screen shown.
                if (OnboardingBaseActivity.currentScreen == null) {

                    screens.clear()
                    screens.addAll(loadScreens("postInit"))

                    if (areNotificationsEnabled(this)) {

                        // Notifications are already permitted, so the prompt screen is skipped
                        val notificationScreen = screens.firstOrNull {

                            it == OnboardingScreen.NotificationScreenC ||
                                    it == OnboardingScreen.NotificationScreenB ||
                                    it == OnboardingScreen.NotificationScreenA
                        }

                        // Only the first matching prompt screen is removed; any later one stays in
                        // the list.
                        screens.remove(notificationScreen)
                    }

                    // With an empty list, OnboardingBaseActivity.currentScreen stays null.
                    if (screens.isNotEmpty()) {

                        OnboardingBaseActivity.currentScreen = screens.first()
                    }

                    Console.log("Onboarding :: Current screen: First")
                }

                scheduleUpdateScreen()
            }
        }
    }

    /**
     * Opens the subscription flow offering the yearly plan only. The screen name falls back to
     * "V2SubscriptionScreens" when no screen is set.
     */
    private fun openSubscriptionScreen() {

        try {

            val param = OnboardingBaseActivity.currentScreen?.screen?.let { asParam(it) }

            AnalyticsProviders.getCoreAnalytics().withType(
                EventType.pageViewEvent()
            ).withParam(
                param
            ).send()

        } catch (e: Exception) {

            recordException(e)
        }

        YunoActivity.startSubscription(
            this,
            "onboarding",
            OnboardingBaseActivity.currentScreen?.screen ?: "V2SubscriptionScreens",
            false,
            false,
            listOf(SubscriptionPlan.YEARLY.type),
            "SubscriptionActivities.flow_origin.onboarding"
        )
    }

    // Handle onboarding option selection for multi-select or single-select screens
    private fun toggleSelection(option: OnboardingOption) {

        val currentScreen = OnboardingBaseActivity.currentScreen

        // Tapping a selected option deselects it. Otherwise a single-choice screen drops its
        // earlier answer first, so it holds at most one, and a multi-choice screen adds the
        // option. Example: single choice with A chosen, tap B gives {B}, and tapping B again gives
        // {}.
        if (selectionsByScreen[currentScreen]?.contains(option) == true) {
            selectionsByScreen[currentScreen]?.remove(option) // Deselect
        } else {
            if (selectionsByScreen[currentScreen] == null) {
                OnboardingBaseActivity.currentScreen?.let {
                    selectionsByScreen[it] = mutableSetOf()
                }
            }

            OnboardingBaseActivity.currentScreen?.let {

                if (!it.isMultiSelectScreen()) {
                    selectionsByScreen[it]?.clear()
                }

                selectionsByScreen[it]?.add(option) // Select
            }
        }

        // The animation, header and rows are all redrawn after every toggle, so they match the new
        // set; the animation also restarts.
        setupLottieAnimation()
        updateHeaderContent()
        populateOptions()

        // Enable or disable the Continue button based on selection
        val screen = OnboardingBaseActivity.currentScreen
        // Continue is enabled only while the current screen has a non-empty set. An empty or
        // missing set disables it.
        continueButton?.isEnabled = screen != null && selectionsByScreen[screen]?.isEmpty() == false
    }

    /**
     * Hides the overlay, then moves on under the same null-or-non-empty rule as onContinueClicked.
     * On the reminder screen it also reports the push status as not_determined, both as an event
     * parameter and as a separate event.
     */
    private fun onNextClicked(
        v: View?, tag: String
    ) {

        dimOverlay?.visibility = View.GONE

        val message = "$tag Click ::"

        val screen = OnboardingBaseActivity.currentScreen

        if (screen != null) {

            val selections = selectionsByScreen[screen]

            if (selections == null || selections.isNotEmpty()) {

                Console.log("$message Moving to the next screen")

                if (screen == OnboardingScreen.V2ReminderScreen) {

                    try {

                        AnalyticsProviders.getCoreAnalytics().event("push_status")
                            .withParam(asParam("not_determined")).send()

                    } catch (e: Exception) {

                        recordException(e)
                    }

                    try {

                        AnalyticsProviders.getAdditionalAnalytics().event("push_not_determined")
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

    /**
     * Reports the opt-in to three analytics backends, stores the time and hides the overlay. On
     * API 33 and later it asks for the system permission, whose callback moves on. Older versions
     * move on at once.
     */
    private fun onAllowNotificationsClicked(eventName: String, v: View?) {

        HapticFeedbackUtil.clickFeedback(this)

        try {

            AnalyticsProviders.getDefaultAnalytics().event("Subscribe").send()

        } catch (e: Exception) {

            recordException(e)
        }

        try {

            AnalyticsProviders.getCoreAnalytics().event(eventName).withValue("authorized").send()

        } catch (e: Exception) {

            recordException(e)
        }

        try {

            AnalyticsProviders.getAdditionalAnalytics().event("push_authorized").send()

        } catch (e: Exception) {

            recordException(e)
        }

        saveTimestamp("allowed_push_notifications_at")

        dimOverlay?.visibility = View.GONE
        continueButton?.isEnabled = true

        if (Build.VERSION.SDK_INT >= 33) {

            permissionLauncher.launch("android.permission.POST_NOTIFICATIONS")

        } else {

            moveToNextScreen()
        }
    }

    /**
     * Reports the refusal to two backends, hides the overlay and moves on without asking for the
     * system permission.
     */
    private fun onDenyNotificationsClicked(eventName: String, v: View?) {

        HapticFeedbackUtil.clickFeedback(this)

        try {

            AnalyticsProviders.getCoreAnalytics().event(eventName).withParam(asParam("denied")).send()

        } catch (e: Exception) {

            recordException(e)
        }

        try {

            AnalyticsProviders.getAdditionalAnalytics().event("push_denied").send()

        } catch (e: Exception) {

            recordException(e)
        }

        dimOverlay?.visibility = View.GONE

        moveToNextScreen()
    }

    /**
     * Moves to the next topic card: progressStep goes up, the counter updates and that topic is
     * bound. Past the last topic, progressStep is reset and the flow moves on. Example: with 3
     * topics, going from step 2 to 3 fails 3 < 3, so the page ends.
     */
    private fun advanceStep() {

        val topics = getTopics()

        progressStep += 1
        updateProgress()

        if (progressStep < topics.size) {

            bindScreen(topics[progressStep])

        } else {

            progressStep = 0
            moveToNextScreen()
        }
    }

    /**
     * Fills the topic card for one topic: its texts, sizes, image, and yes, no and skip handlers
     * that carry this topic. A null topic leaves the card as it was.
     */
    private fun bindScreen(topic: OnboardingTopic?) {

        if (topic == null) {

            return
        }

        try {

            val screen = topic.slug

            AnalyticsProviders.getCoreAnalytics().withType(
                EventType.pageViewEvent()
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

        val textTopic = topic.title
        val textQuestion = topic.question
        val textDescription = topic.subtitle
        val textCountNumber = topic.learnersCount
        val textPercentage = topic.percentage
        val categoryValue = topic.category
        categoryLabel?.setAllCaps(false)

        val sizes = OnboardingTextSizingHelper.calculateTextSizes(this)

        val containerSizeDp = 16
        // The image square is the helper's first size times 16, so a size of 20 gives 320 px.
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

        // The fields are set across views: title shows the percentage, description the learners
        // count, and learnersCount the subtitle.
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
        skip?.setOnClickListener { onSkipClicked(topic, it) }

        val yes = findViewById<View>(R.id.tb)
        yes?.setOnClickListener { onYesClicked(topic, it) }

        val no = findViewById<View>(R.id.c6)
        no?.setOnClickListener { onNoClicked(topic, it) }

        // ==== image loading ====
        val img = topic.imageUrl
        // A blank or missing URL hides the image but keeps its space. Otherwise it loads with 12
        // dp rounded corners.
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

    /**
     * Sends an event named topicRate:<slug> with the answer (yes, no or skip) as its value.
     */
    private fun trackTopicRate(topic: OnboardingTopic, rateValue: String) {

        try {
            val name = topic.slug

            AnalyticsProviders.getCoreAnalytics()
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

    /**
     * Removes the promo code step if it is in the list and redraws the counter.
     */
    private fun removePromoCodeScreen() {

        if (screens.contains(OnboardingScreen.PromoCode)) {

            screens.remove(OnboardingScreen.PromoCode)
        }

        updateProgress()
    }

    /**
     * Sets up the Lottie loading layout and hides the regular content.
     */
    private fun setupAnimatedLayout(tag: String) {

        try {

            val param = OnboardingBaseActivity.currentScreen?.screen?.let { asParam(it) }

            AnalyticsProviders.getCoreAnalytics().withType(
                EventType.pageViewEvent()
            ).withParam(
                param
            ).send()

        } catch (e: Exception) {

            recordException(e)
        }

        // Hide title, content layout and continue button
        titleView?.run {

            visibility = View.INVISIBLE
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

        // realSize is the display height divided by 3.5, so 2400 px gives 685 px. It becomes the
        // final height of both the animation view and its container.
        val lottieRes = R.raw.o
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
        val containerHeight = rootLayout?.height ?: 0

        // Size Lottie to the screen width and 45% of the root layout height
        val squareSize = (containerHeight * 0.45).toInt()

        // This sets the width to the screen width. The later block replaces the height with
        // realSize, so only the width from here remains.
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

            playAnimation()

            layoutParams?.run {

                height = realSize

            } ?: run {

                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    realSize
                )
            }

            val message = "$tag Animation ::"

            Console.log("$message Setting up")

            // Each progress tick goes through onProgressUpdate with 25 % per step and 4 frames, so
            // the page moves on once the animation reaches 100 %.
            addAnimatorUpdateListener {

                onProgressUpdate(
                    message,
                    25,
                    this@OnboardingActivity,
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

        // With 4 frames, frame 1 and below mark the first image, frame 2 the middle one, and
        // frames 3 and 4 the last one. At frame 4 the flow moves on.
        when {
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

        dimOverlay?.findViewById<ImageView>(R.id.n1)?.let { arrowView ->

            val locationOnScreen = IntArray(2)
            container.getLocationOnScreen(locationOnScreen)

            // Calculate target X position (center of the container)
            val targetX = locationOnScreen[0] + (container.width / 2.0f) - (arrowView.width / 2.0f)

            // x is in the arrow parent's coordinates while targetX comes from screen coordinates.
            // The two agree when that parent starts at the screen's left edge.
            arrowView.x = targetX
        }
    }


    private fun areNotificationsEnabled(context: Context): Boolean {

        val nm = NotificationManagerCompat.from(context)

        return nm.areNotificationsEnabled()

    } // End of the 'areNotificationsEnabled' function

    private fun updateScreenTag(): String {

        val logTag = "Update screen :: ${OnboardingBaseActivity.currentScreen} :: V2 ::"

        return logTag

    } // End of the 'updateScreenTag' function

    /**
     * Installs the default continue action, which moves to the next screen. Pages that need their
     * own handler set it after this call.
     */
    private fun setupContinueClick() {

        continueButton?.setOnClickListener { view ->

            onDefaultClicked("Click :: DEFAULT ::", this, view)

        }

    } // End of the 'setupContinueClick' function

    /**
     * Plays one of two animations, depending on whether the current screen has any selection, at a
     * sixth of the screen height for both the view and its holder. It is called again after every
     * toggle, so the animation restarts each time.
     */
    private fun setupLottieAnimation() {

        val metrics = DisplayMetrics()

        windowManager.defaultDisplay.getMetrics(metrics)

        val screenHeight = metrics.heightPixels

        val animation = findViewById<ViewGroup>(ResourceIds.Id.jm)
        val animationView = findViewById<LottieAnimationView>(ResourceIds.Id.W0)

        var res = ResourceIds.RawIds.e
        val h = screenHeight / 6

        OnboardingBaseActivity.currentScreen?.let {

            val screenSelections = selectionsByScreen[it]

            if (!screenSelections.isNullOrEmpty()) {

                res = ResourceIds.RawIds.f

            } // End of selection check

        } // End of the value check

        animationView?.apply {

            setAnimation(res)
            playAnimation()

            layoutParams?.let {

                it.height = h

            } ?: run { layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, h) }

        }

        animation?.apply {

            layoutParams?.let {

                it.height = h

            } ?: run { layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, h) }

        }

    } // End of the 'setupLottieAnimation' function

    /**
     * The header image and title appear only when the screen has a non-zero title resource and a
     * subtitle image resource; otherwise both are hidden. The title uses 0.62 of the helper's
     * third size, and its margins come from 1.3 times that size: 20 gives 26 px top and bottom, 78
     * px start and 52 px end.
     */
    private fun updateHeaderContent() {

        val textSizes = OnboardingTextSizingHelper.calculateTextSizes(this)

        val titleSize = OnboardingBaseActivity.currentScreen?.let {

            it.getScreenTitleRes()

        }

        val headerImage = findViewById<ImageView>(ResourceIds.Id.z4)
        val headerTitle = findViewById<TextView>(ResourceIds.Id.B4)

        titleSize?.let {

            if (it > 0) {

                headerImage?.let { i ->

                    val subtitleResource = OnboardingBaseActivity.currentScreen?.let { it1 ->

                        it1.getScreenSubtitleRes()

                    } ?: 0

                    if (subtitleResource != 0) {

                        i.setImageResource(subtitleResource)

                        i.visibility = View.VISIBLE
                        val headerTextSize = textSizes[2]

                        headerTitle?.apply { textSize = headerTextSize * 0.62f }
                        headerTitle?.text = getString(it)

                        headerTitle?.visibility = View.VISIBLE

                        headerTitle?.layoutParams?.let { p ->

                            (p as? ViewGroup.MarginLayoutParams)?.apply {

                                val h = (headerTextSize * 1.3).toInt()
                                val hm = h * 2
                                setMargins((hm * 1.5f).toInt(), h, hm, h)

                            }

                        } // End of layout parameters

                        // The title's height is copied from the image's layout height, so the two
                        // line up.
                        val headerSubtitleContainer = i.layoutParams
                        val headerH = headerSubtitleContainer?.height
                        headerH?.let { h ->

                            headerTitle?.layoutParams?.height = h

                        }

                    } else {

                        i.visibility = View.GONE
                        headerTitle?.visibility = View.GONE

                    } // End of the invalid resource check

                    if (subtitleResource == 0) {

                        headerTitle?.visibility = View.GONE

                    } // End of the invalid resource check

                } // End of the null check

                if (headerImage == null) {

                    headerTitle?.visibility = View.GONE

                }

            } else {

                headerImage?.visibility = View.GONE
                headerTitle?.visibility = View.GONE

            } // End of the value check

        } // End of null check

        if (titleSize == null) {

            headerImage?.visibility = View.GONE
            headerTitle?.visibility = View.GONE

        } // End of null check

    } // End of the 'updateHeaderContent' function

    /**
     * Caches the views of whichever layout is currently set. The continue button and its label
     * each try two ids, so both layouts resolve. It also stores the title height, wires the
     * default continue action and hides the progress layout. It has to run after every
     * setContentView.
     */
    private fun bindViews() {

        contentLayout = findViewById(ResourceIds.Id.I2)

        continueButton = findViewById<LinearLayout>(ResourceIds.Id.b5)
            ?: findViewById<LinearLayout>(ResourceIds.Id.a5)

        continueLabel = findViewById<TextView>(ResourceIds.Id.d5)
            ?: findViewById<TextView>(ResourceIds.Id.c5)

        titleView = findViewById(ResourceIds.Id.Kf)

        animationContainer = findViewById(ResourceIds.Id.rm)

        answersContainer = findViewById(ResourceIds.Id.sm)
        contentContainer = findViewById(ResourceIds.Id.w5)
        bottomBar = findViewById(ResourceIds.Id.i2)

        footerLayout = findViewById(ResourceIds.Id.U0)
        backgroundImage = findViewById(ResourceIds.Id.g6)
        iconImage = findViewById(ResourceIds.Id.F1)

        footerContainer = findViewById(ResourceIds.Id.Bh)

        bannerView = findViewById(ResourceIds.Id.a8)

        progressLayout = findViewById(ResourceIds.Id.vh)
        progressIndicator = findViewById(ResourceIds.Id.If)

        headerText = findViewById(ResourceIds.Id.Jf)
        headerContainer = findViewById(ResourceIds.Id.lh)

        descriptionView = findViewById(ResourceIds.Id.vm)

        // Read again here so the stored height always belongs to the current layout's title.
        progressHeight = titleView?.layoutParams?.height

        continueButton?.let {

            setupContinueClick()

        } ?: Console.error("continueButton is null")

        progressLayout?.visibility = View.INVISIBLE

    }

    private fun setContinueLabel(label: String) {

        continueButton?.let {

            continueLabel?.text = label

        } ?: Console.error("continueButton is null")

    } // End of the 'setContinueLabel' function

    /**
     * Starts the pre-init sequence under execOrReject, so a failure goes to handleError.
     */
    private fun runPreInitCheck() {

        val logTag = "${getLogTag()} Check :: Pre-Init :: "

        execOrReject({ err ->

            handleError(err)

        }) { proceedWhenIdle(logTag, this) }

    } // End of the 'runPreInitCheck' function

    /**
     * Chooses home as the destination. It clears two home flags, resets content, sets
     * destinationClass and then runs the runnable on the calling thread before returning. A
     * failure in the reset is recorded and does not stop the rest.
     */
    private fun setDestinationHome(from: String, runnable: Runnable) {

        MainActivity.destinationIsHome.set(false)
        BaseActivity.setFlag("setDestinationToHome", false)

        val logTag = "${getLogTag()} Set destination home :: From = '$from' ::"

        Console.log("$logTag START")

        try {

            ContentManager.instance.reset()

        } catch (e: Exception) {

            Console.error("${getLogTag()} ERROR: ${e.message}")

            e.recordException()

        }

        destinationClass = MainActivity::class.java

        Console.log("$logTag END")

        runnable.run()

    } // End of the 'setDestinationHome' function
    private var storyAnimator: ObjectAnimator? = null
    private var secondaryContainer: RelativeLayout? = null

    private val logTag10 = "ONB_ACT"

    override fun getLogTag(): String = logTag10

    override fun isAutoAdvanceEnabled(): Boolean = autoAdvance

    /**
     * The theme and edge-to-edge are set before super.onCreate, so the window is configured before
     * the base class builds on it. Pre-init then waits and decides where to go.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        setTheme(R.style.Theme_Onboarding)

        val color = ContextCompat.getColor(this, R.color.purple_04)

        Console.log("${getLogTag()} onCreate :: purple_04 color = 0x${Integer.toHexString(color)}")

        enableEdgeToEdge(SystemBarStyle.light(color, color), SystemBarStyle.light(color, color))

        Console.log("${getLogTag()} onCreate :: enableEdgeToEdge called with purple_04")

        logDeviceDiagnostics()

        super.onCreate(savedInstanceState)

        val s = "${getLogTag()} Pre-Init ::"

        Console.log("$s START")

        try {
            overridePendingTransition(0, 0)
        } catch (e: Throwable) {
        }

        runPreInitCheck()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Posted so the colours are applied after the window has attached.
        window.decorView.post { applyWindowColors() }
    }

    /**
     * The scroll handler is emptied so no runnable touches views that are gone. currentScreen is
     * companion state, so clearing it after super makes the next instance start from its first
     * screen in onPostInit.
     */
    override fun onDestroy() {

        BaseActivity.setActive("OnboardingActivity.onDestroy", false)

        autoScrollHandler.removeCallbacksAndMessages(null)

        Console.log("${getLogTag()} onDestroy")

        super.onDestroy()

        OnboardingBaseActivity.currentScreen = null
    }

    override fun onStart() {
        super.onStart()

        val color = ContextCompat.getColor(this, R.color.purple_04)

        // Edge-to-edge and the bar colours are applied again on every start, over whatever an
        // earlier page set.
        enableEdgeToEdge(SystemBarStyle.light(color, color), SystemBarStyle.light(color, color))

        Console.log("${getLogTag()} onStart :: enableEdgeToEdge reapplied")

        window.statusBarColor = color
        window.navigationBarColor = color

        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }

    override fun onResume() {
        super.onResume()

        Console.log("${getLogTag()} Onboarding :: Current screen :: Resume: ${OnboardingBaseActivity.currentScreen}")

        try {
            val color = ContextCompat.getColor(this, R.color.purple_04)

            window.statusBarColor = color
            window.navigationBarColor = color

            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.isAppearanceLightStatusBars = true
            controller.isAppearanceLightNavigationBars = true

            Console.log(
                "${getLogTag()} Window colors set in onResume: statusBar=0x" +
                    Integer.toHexString(window.statusBarColor) + ", navBar=0x" +
                    Integer.toHexString(window.navigationBarColor)
            )

        } catch (e: Exception) {

            Console.error("${getLogTag()} Error setting window colors in onResume", e)
        }

        // onboarding_root may be missing from the current layout, and then the counter is not
        // refreshed here.
        val view = findViewById<View>(R.id.onboarding_root)

        view?.post { onLayoutPosted(this) }
    }

    override fun onPause() {
        super.onPause()

        try {
            overridePendingTransition(0, 0)
        } catch (e: Throwable) {
        }

        // storyAnimator is cancelled only when leaving while a story page is showing.
        if (OnboardingBaseActivity.currentScreen == OnboardingScreen.V2OnboardingStory) {

            storyAnimator?.cancel()
        }
    }

    override fun onPostResume() {
        super.onPostResume()

        // onPostInit runs on every resume; postInitAllowed keeps it idle until start-up has
        // decided where to go.
        onPostInit("onPostResume")

        try {
            val group = findViewById<ViewGroup>(android.R.id.content)

            // A new one-shot listener is added on each resume and removes itself after the next
            // draw.
            group?.viewTreeObserver?.addOnPreDrawListener(FirstFrameListener(group, this))

        } catch (e: Throwable) {
        }
    }

    /** Waits for playback and updates to settle, then navigates or starts onboarding. */
    private fun proceedWhenIdle(stage: String, activity: OnboardingActivity) {
        try {
            var hasUser: Boolean? = null
            var settings: Settings? = null
            var user: User? = null
            var validSession = false

            try {
                // getContext throwing IllegalStateException is treated the same as nothing
                // playing.
                val isPlaying = PlayerService.getContext().isPlayerPlaying()

                // While media is playing, onboarding is skipped and home chosen, then opened
                // through navigateToTarget2.
                if (isPlaying) {
                    Console.warning("$stage PLAYING IN PROGRESS")

                    val target = Runnable { navigateToTarget2(activity, stage) }
                    activity.setDestinationHome("Check for update", target)

                    return
                }

                Console.log("$stage PLAYING NOT IN PROGRESS")

            } catch (e: IllegalStateException) {

                Console.log("$stage PLAYING NOT IN PROGRESS :: ${e.message}")
            }

            val appx = BaseApplication

            if (appx.updateManager.isUpdating()) {

                Console.warning("$stage Waiting for the update to be completed :: START")

                // Waits up to 120 s while an update runs. If the update is still running after
                // that, an error is shown and nothing else happens.
                waitWhile(120000L) { appx.updateManager.isUpdating() }

                Console.log("$stage Waiting for the update to be completed :: END :: Is updating = ${appx.updateManager.isUpdating()}")

            } else {

                Console.log("$stage No update in progress")
            }

            if (appx.updateManager.isUpdating()) {
                activity.showError(IllegalStateException("Waiting for update to completed timed out"))
                return
            }

            Console.log("$stage END")

            try {
                user = UserManager.obtain().getUser(
                    from = "OnboardingActivity.onCreate"
                )

                settings = SettingsManager.obtain().getSettings()
                hasUser = settings?.hasUser

                validSession = activity.hasValidSession()

                // Post-init is allowed before the branch, so it is already true on both the home
                // path and the onboarding path.
                activity.postInitAllowed.set(true)

                // Home needs a valid session plus either a stored user flag or a user object. Any
                // other combination starts onboarding.
                if (validSession) {

                    if (hasUser == true || user != null) {

                        if (user != null) {

                            Console.log(
                                "$stage User is available :: User = $user"
                            )
                        }

                        val target = Runnable { navigateToTarget2(activity, stage) }

                        activity.setDestinationHome("Check for update", target)

                        return
                    }
                }

                Console.warning("$stage No valid user session; proceeding with onboarding")

                activity.initOnboardingScreen()

            } catch (e: Exception) {

                activity.showError(e)
            }

        } catch (e: Exception) {

            activity.showError(e)
        }
    }

    /**
     * Back goes one screen back while onboarding is enabled and the current screen is not the
     * first one. On the reminder screen the overlay is removed first. On the first screen, or when
     * onboarding is disabled, the flow resets to its first screen and the base class handles back.
     */
    override fun handleBackNavigation() {

        if (OnboardingBaseActivity.currentScreen?.let { screens.indexOf(it) > 0 } == true &&
            OnboardingManager.isEnabled()
        ) {
            // Special handling for reminder screen overlay
            if (dimOverlay != null && OnboardingBaseActivity.currentScreen == OnboardingScreen.V2ReminderScreen) {

                dimOverlay?.visibility = View.GONE

                if (dimOverlay?.parent is ViewGroup) {

                    (dimOverlay?.parent as ViewGroup).removeView(dimOverlay)
                }
            }

            moveToPreviousScreen()

        } else {

            resetNavigation()
            super.handleBackNavigation()
        }
    }

    /**
     * Warms Glide's disk cache for each topic image that is not blank, so the cards can load from
     * the cache. Failures only log, and only in debug builds.
     */
    private fun prefetchTopicImages(
        topics: List<OnboardingTopic>,
        stage: String,
        activity: OnboardingActivity,
    ) {
        try {
            topics.forEach {

                val url = it.imageUrl

                if (!url.isNullOrBlank()) {

                    Glide.with(activity).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).preload()
                }
            }

            if (BuildConfig.DEBUG) {

                Console.log("$stage Prefetched ${topics.size} topic images")
            }

        } catch (e: Exception) {

            if (BuildConfig.DEBUG) {

                Console.log("$stage Topic prefetch failed: ${e.message}")
            }
        }
    }

    /**
     * Warms the cache for story images in the same way. imageUrl is non-null here, so blank is the
     * only case skipped.
     */
    private fun prefetchStoryImages(
        stories: List<OnboardingStory>,
        stage: String,
        activity: OnboardingActivity,
    ) {
        try {
            stories.forEach {

                val url = it.imageUrl

                if (!url.isBlank()) {

                    Glide.with(activity).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).preload()
                }
            }

            if (BuildConfig.DEBUG) {

                Console.log("$stage Prefetched ${stories.size} story images")
            }

        } catch (e: Exception) {

            if (BuildConfig.DEBUG) {

                Console.log("$stage Story prefetch failed: ${e.message}")
            }
        }
    }

    /**
     * Opens destinationClass while keeping onboarding, and does nothing when none is set.
     */
    private fun navigateToTarget2(
        activity: OnboardingActivity,
        stage: String,
    ) {
        val target = activity.destinationClass

        target?.let {

            Console.log("$stage goTo = $it")

            activity.launchTarget(
                klass = it,
                keepOnboarding = true
            )
        }
    }

    /** Populate and style options for the current screen. */
    private fun populateOptions() {

        val textSizes: Array<Float> = OnboardingTextSizingHelper.calculateTextSizes(this)
        val title: String? = OnboardingBaseActivity.currentScreen?.let { it.getScreenTitle() }?.replace("\n", " ")
        val prefix = "${getV2LogTag()} Picker :: $title ::"
        val dm = DisplayMetrics()

        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(dm)

        // optionsHeight is a sixth of the display height, subtracted from the animation container
        // below.
        val optionsHeight = (dm.heightPixels / 6)

        // Current log prefix, shared with the option views
        val log = Ref.ObjectRef<String>()
        log.element = "$prefix Setting items"
        Console.log(log.element)

        val options: List<OnboardingOption>? = OnboardingBaseActivity.currentScreen?.let { it.getScreenOptions() }
        val subLayout = findViewById<LinearLayout>(R.id.options_container)
        val scrollView = findViewById<ScrollView>(R.id.options_scroll)

        options?.let { list ->

            log.element = "$prefix Items count = ${list.size}"
            Console.log(log.element)

            // Scroll height is the animation container's height minus that sixth, for example 1200
            // - 400 = 800. When the result is not positive, -1 stands for MATCH_PARENT.
            val heightValue = when {
                (animationContainer?.height ?: 0) - optionsHeight > 0 ->
                    (animationContainer?.height ?: 0) - optionsHeight

                else -> -1 // MATCH_PARENT

            }.also {

                if (it == -1) {

                    log.element = "$prefix No height, calculated"
                    Console.warning(log.element)
                }
            }

            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                heightValue
            )

            scrollView?.layoutParams = params

            scrollView?.layoutParams?.height?.let { height: Int ->

                log.element = "$prefix Calculating height :: START"
                Console.log(log.element)

                when {
                    // `height > 0` excludes MATCH_PARENT (-1), so when the container has no
                    // measured height the rows are not added at all.
                    height > 0 -> {

                        log.element = "$prefix Calculating height :: Available"
                        Console.log(log.element)

                        subLayout?.removeAllViews()

                        fun addOptionView(
                            option: OnboardingOption,
                        ) {

                            val view = createOptionView(prefix, option, this)

                            view?.let {

                                // The row's shape depends on its index. A one-item list takes the
                                // first-row look, because the 0 branch is checked first. Equal
                                // options share the position of the first one.
                                val i = list.indexOf(option)

                                val isSelected =
                                    selectionsByScreen[OnboardingBaseActivity.currentScreen]?.contains(option) ?: false

                                // Get references to view components
                                val tick = it.findViewById<View>(R.id.option_tick)
                                val icon = it.findViewById<ImageView>(R.id.option_icon)
                                val text = it.findViewById<TextView>(R.id.option_title)
                                val bottomLine = it.findViewById<View>(R.id.option_bottom_line)
                                val background = it.findViewById<ImageView>(R.id.option_background)
                                val topLine = it.findViewById<View>(R.id.option_top_line)

                                text?.setTextSize(textSizes[2] * .75f)
                                text?.text = option.title

                                option.icon?.let { resId ->

                                    if (resId > 0) {

                                        icon?.setImageResource(resId)
                                        icon?.visibility = View.VISIBLE

                                    } else {

                                        icon?.visibility = View.GONE
                                    }
                                }

                                if (option.icon == null) {

                                    icon?.visibility = View.GONE
                                }

                                // Set up lines and background for first, middle, and last items
                                when (i) {

                                    0 -> {

                                        bottomLine?.visibility = View.GONE
                                        topLine?.visibility = if (isSelected) View.INVISIBLE else View.VISIBLE
                                        background?.let { bg: ImageView ->

                                            bg.setImageResource(
                                                if (isSelected) R.drawable.option_first_selected
                                                else R.drawable.option_first
                                            )
                                        }
                                    }

                                    list.lastIndex -> {

                                        topLine?.visibility = View.GONE
                                        bottomLine?.visibility = if (isSelected) View.INVISIBLE else View.VISIBLE
                                        background?.setImageResource(
                                            if (isSelected) R.drawable.option_last_selected
                                            else R.drawable.option_last
                                        )
                                    }

                                    else -> {

                                        bottomLine?.visibility = if (isSelected) View.INVISIBLE else View.VISIBLE
                                        topLine?.visibility = if (isSelected) View.INVISIBLE else View.VISIBLE
                                        background?.setImageResource(
                                            if (isSelected) R.drawable.option_middle_selected
                                            else R.drawable.option_middle
                                        )
                                    }
                                }

                                // Tick visibility: show only if selected
                                tick?.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE

                                subLayout.addView(view)
                            }

                            list.indexOf(option).plus(1).let {

                                "${log.element} :: Added $it / ${list.size}"

                            }.also {

                                Console.log(it)
                            }
                        }

                        log.element = "$prefix Option view"
                        Console.log("${log.element} :: START")

                        list.forEach { addOptionView(option = it) }

                        Console.log("${log.element} :: END")
                    }
                }
            }
        }

        if (options == null) {

            Console.error("$prefix Items is null")

            scrollView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Overridden only to log the call before the base class finishes the activity.
     */
    override fun finish() {

        Console.log(
            "${getLogTag()} Finish :: called"
        )

        super.finish()
    }

    /**
     * The finish broadcast is only logged, so it does not close this activity.
     */
    override fun onFinishBroadcast(incoming: Intent?) {

        Console.log("ONB_ACT :: Ignoring the finish broadcast")
    }

    /**
     * Shows the current screen: the title and the description when given, the given layout, then
     * `setup` fills the screen's own views. These screens ask no question, so the shared question
     * is cleared.
     */
    private fun showScreen(
        question: Ref.ObjectRef<QuestionType?>,
        title: String? = null,
        description: String? = null,
        layout: ViewGroup? = null,
        setup: () -> Unit = {}
    ) {

        // Cleared first, so a page that asks a question has to set it itself, as
        // setupQuestionScreen does outside showScreen.
        question.element = null

        title?.let { titleView?.text = it }

        description?.let { descriptionView?.text = it }

        layout?.visibility = View.VISIBLE

        // setup runs before updateProgress, so the counter includes any progressStep set during
        // setup.
        setup()

        updateProgress()
    }

    /**
     * Each page's builder is a thin adapter that hands this activity to the shared helper named in
     * showCurrentScreen's dispatch.
     */
    private fun setupWelcomeScreen() = setupRecyclerViews(this)

    private fun setupIntroScreen() = buildOnboardingViews(this)

    private fun setupStartScreen(tag: String) = setupAnimatedLayout(tag)

    private fun setupAnimationScreen() = showLottieAnimation(this)

    /**
     * The facts page reuses the reminder page's builder, overlay included.
     */
    private fun setupFactsScreen() = setupPicker(this)

    private fun setupProgressScreen() = showGrowthScreen(this)

    private fun setupPersonalizeIntroScreen() = openPersonalizeStartScreen()

    private fun setupPersonalizeStartScreen() = showPersonalizeStart(this)

    private fun setupGreetingScreen() = setupContinueClick()

    private fun setupPersonalizeDoneScreen() = setupContinueClick()

    // A registered user confirms the account and goes on.
    private fun setupAccountScreen() {

        descriptionView?.text = YunoActivity.currentUser()?.email ?: ""
        setupContinueClick()
    }

    /**
     * Logs the story's 1-based position, shows its subtitle and background image, and installs the
     * default continue action.
     */
    private fun setupStoryScreen(
        description: String,
        imageUrl: String,
        stories: List<OnboardingStory>,
        tag: String,
        story: OnboardingStory
    ) {

        Console.log("$tag Story ${stories.indexOf(story) + 1} of ${stories.size}")

        descriptionView?.text = description
        backgroundImage?.loadImage(imageUrl, 0, true)

        setupContinueClick()
    }

    private fun logStories(stories: List<OnboardingStory>, tag: String) {

        stories.forEachIndexed { index, story -> Console.log("$tag Story $index = ${story.title}") }
    }

    private fun openLoginScreen() = goToLogin()

    // The screen name is only logged; the account screens start on their own first step.
    private fun showLogin(screen: String) {

        Console.log("${getLogTag2()} Show login :: Screen = '$screen'")
        goToLogin()
    }

    private fun showRegistration(screen: String) {

        Console.log("${getLogTag2()} Show registration :: Screen = '$screen'")
        goToRegistration()
    }

    // Without a signed-in user the questionnaire starts again from its first screen.
    private fun onLoggedOut(tag: String) {

        Console.log("$tag Logged out :: Starting onboarding from the first screen")

        // Clearing the destination makes sure a logged-out user stays in onboarding instead of
        // being sent home.
        destinationClass = null
        OnboardingBaseActivity.currentScreen = OnboardingBaseActivity.screens.firstOrNull()

        updateScreen()
    }

    /**
     * The token lookup runs inside exec. Both outcomes reach the caller's callbacks, and any throw
     * goes through onError, so the waiting latch always gets a call.
     */
    private fun obtainToken(onToken: (Any?) -> Unit, onError: (Throwable) -> Unit) {

        exec {

            try {

                onToken(AccessTokenManager.obtain().getIdentity().accessToken)

            } catch (e: Throwable) {

                onError(e)
            }
        }
    }

    private fun hasAccessToken(): Boolean = hasValidSession()

    /**
     * Same result as hasAccessToken, with the outcome logged under the caller's tag.
     */
    private fun checkAccessToken(tag: String): Boolean {

        val valid = hasValidSession()
        Console.log("$tag Access token valid = $valid")

        return valid
    }

    private fun goTo(destination: Class<*>) = openScreen(destination, true)

    private fun continueSubscribing(fromSkip: Boolean) {

        Console.log("${getLogTag2()} Continue subscribing :: From skip = $fromSkip")
        openSubscriptionScreen()
    }

    /**
     * The user refresh is started through exec, and its result is not awaited.
     */
    private fun syncAccount() = exec { refreshRemoteUser() }

    private fun refreshRemoteUser() {

        UserManager.obtain().getUser("OnboardingActivity.refreshRemoteUser", false)
    }

    // Running animations stop before another screen takes over.
    private fun prepareNavigation(from: String) {

        Console.log("${getLogTag2()} Prepare navigation :: From = '$from'")

        animator?.cancel()
        animator = null
    }

    /**
     * Stops the animator and returns currentScreen to the first screen before the base class
     * handles back.
     */
    private fun resetNavigation() {

        animator?.cancel()
        animator = null
        OnboardingBaseActivity.currentScreen = OnboardingBaseActivity.screens.firstOrNull()
    }

    private fun onLayoutPosted(activity: OnboardingActivity) {

        activity.updateProgress()
    }

    /**
     * runOnUiThread runs the update immediately when already on the UI thread, and posts it
     * otherwise.
     */
    private fun scheduleUpdateScreen() {

        runOnUiThread { updateScreen() }
    }

    /**
     * Stores the current time in epoch milliseconds as a string under the given key.
     */
    private fun saveTimestamp(key: String) {

        SettingsManager.obtain().putValue(key, System.currentTimeMillis().toString())
    }

    private fun recordStep(tag: String) {

        Console.log("$tag Step recorded :: Screen = ${OnboardingBaseActivity.currentScreen}")
    }

    private fun answerAnalytics() = AnalyticsBackend.trackable(OnboardingAnalytics())

    // The previous page's views go: its header, option rows, answers, categories and promo code;
    // the title and continue are shown and enabled again for the next page to fill; a question
    // page disables continue until it has an answer.
    private fun clearScreen() {

        // Stops the welcome carousels' scroll loop so it no longer scrolls views that are about to
        // be replaced.
        autoScrollHandler.removeCallbacksAndMessages(null)
        findViewById<View>(ResourceIds.Id.z4)?.visibility = View.GONE
        findViewById<View>(ResourceIds.Id.B4)?.visibility = View.GONE
        findViewById<ViewGroup>(R.id.options_container)?.removeAllViews()
        findViewById<ListView>(R.id.answers_list)?.adapter = null
        bannerView?.visibility = View.GONE
        footerContainer?.visibility = View.GONE
        titleView?.visibility = View.VISIBLE
        progressHeight?.let { titleView?.layoutParams?.height = it }
        continueButton?.visibility = View.VISIBLE
        continueButton?.isEnabled = true
    }

    private fun resetScreen() {

        titleView?.text = ""
        descriptionView?.text = ""
        progressStep = 0
    }

    private fun setupRegistrationTypesScreen() {

        // Replaces the default continue action that bindStoryScreen installed just before.
        continueButton?.setOnClickListener { onRegistrationTypesContinue() }
    }

    // A screen shows its title and summary (0 marks none) and a labelled continue that moves on;
    // then the screen's own builder, where showCurrentScreen has one, fills it.
    private fun bindStoryScreen(holder: Ref.ObjectRef<View>) {

        val screen = OnboardingBaseActivity.currentScreen ?: return

        screen.getScreenTitleRes().takeIf { it != 0 }?.let { titleView?.setText(it) }
        screen.getScreenSummaryRes().takeIf { it != 0 }?.let { descriptionView?.setText(it) }

        setupContinueClick()
        // A screen without a button resource falls back to the generic continue string.
        setContinueLabel(getString(screen.getScreenButtonRes() ?: R.string.lay_continue))

        showCurrentScreen(Ref.ObjectRef())
    }

    // A question screen lists the current screen's options.
    private fun bindQuestionScreen(holder: Ref.ObjectRef<View>) {

        populateOptions()
    }

    // Continue on a story ends its animation at once; the animation's listener then moves on.
    private fun onContinueClicked(a: OnboardingActivity, anim: ObjectAnimator, view: View?) {

        HapticFeedbackUtil.clickFeedback(a)

        // end() jumps the animator to its final value and calls onAnimationEnd, where
        // StoryAnimationListener moves on, even though the repeat count is infinite.
        anim.end()
    }
}
