package com.valrenix.screens.onboarding

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.dalrovia.analytics.asParam
import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.core.analytics.yuno.EventType
import com.valrenix.screens.account.LoginActivity
import app.adapter.ImageCarouselAdapter
import app.analytics.AnalyticsProviders
import app.analytics.isScreenOptional
import app.onboarding.OnboardingScreen
import app.resources8.BuildInfo
import app.ui.EdgeToEdgeHelper
import app.ui.HapticFeedbackUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

class OnboardingActivity : OnboardingBaseActivity() {

    private var contentLayout: LinearLayout? = null
    /**
     * Guards the "starting_onboarding_at" event so it is sent once per activity instance, even
     * though initUi runs again from both growth-screen buttons.
     */
    private var onboardingStarted = false
    private var progressLayout: View? = null
    private var continueButton: LinearLayout? = null
    private var titleView: TextView? = null
    private var progressHeight: Int? = null
    private var footerContainer: LinearLayout? = null
    private var footerLayout: LinearLayout? = null
    private var contentContainer: RelativeLayout? = null
    private var bannerView: RelativeLayout? = null

    private fun initUi() {

        AsyncExecutor.runAsync(this) {

            // Record when onboarding starts (only once)
            if (!onboardingStarted) {
                trackAnalyticsEvent("starting_onboarding_at")
                onboardingStarted = true
            }

            BaseActivity.logDebug("initUI", true)

            Console.log("LAYOUT_CHECK :: force V2 layout :: before setContentView")
            // Every call inflates a fresh hierarchy, so bindViews and progressHeight further down
            // must run after this line.
            setContentView(R.layout.activity_onboarding_v2)

            // Apply the window insets as padding on the root layout
            findViewById<View>(R.id.rootLayout)?.let { rootView ->

                ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->

                    // Log insets for OnboardingActivity diagnostics
                    logWindowInsets(insets, "OnboardingActivity - rootLayout (initUI)")

                    // Compute the padding with the default device info
                    val platformInfo = EdgeToEdgeHelper.DeviceInfo()
                    val padding = EdgeToEdgeHelper.computePadding(insets, platformInfo)
                    EdgeToEdgeHelper.applyPadding(view, padding, "OnboardingActivity - rootLayout (initUI)", debug = true)

                    // Insets are returned unconsumed, so child views still receive them after the
                    // root has applied its padding.
                    insets
                }
                // Makes the listener run for a view that is already attached, rather than waiting
                // for the next insets change.
                ViewCompat.requestApplyInsets(rootView)
            }

            try {

                // These lookups only feed the log line below, and any failure here is ignored.
                val idRoot = findViewById<View>(R.id.rootLayout) != null
                val idBtnLayout = findViewById<View>(R.id.buttonLayout) != null
                val idContinue = findViewById<View>(R.id.continueButton) != null
                val idList = findViewById<View>(R.id.contentLayout) != null
                val idRv1 = findViewById<View>(R.id.recyclerView1) != null

                Console.log("LAYOUT_CHECK :: after setContentView :: root=$idRoot, buttonLayout=$idBtnLayout, continue=$idContinue, list=$idList, rv1=$idRv1")

            } catch (_: Throwable) { }

            // Ensure window and decor align with onboarding background color to avoid activity reveal
            try {

                // The same color is set on the window, the decor view and the root, so nothing of
                // another color shows around or behind the layout while it appears.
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

            onPostInit("initUI")
        }
    }

    class SnappingLinearLayoutManager(
        context: Context,
        orientation: Int,
        reverse: Boolean,
    ) : LinearLayoutManager(context, orientation, reverse) {
        /**
         * Any call that moves nothing jumps back to item 0. This covers hitting either end and a
         * dx of 0, so repeated horizontal scrolling wraps the carousel to its start instead of
         * stopping.
         */
        override fun scrollHorizontallyBy(
            dx: Int, recycler: RecyclerView.Recycler?,
            state: RecyclerView.State?,
        ): Int {
            // Prevent scrolling beyond boundaries
            val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
            if (scrolled == 0) {
                // Reset to position 0 if trying to scroll beyond boundary
                scrollToPosition(0)
            }
            return scrolled
        }
    }

    private fun getPageItemIds(page: Int): List<Int> {

        val designLocale = LocaleManager.obtain().getLanguageTag().lowercase()

        // The whole language tag is matched against "de", so a tag with a region such as "de-de"
        // gets the default drawables.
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

        // Page 1 and page 2 have their own lists; any other page number, including 0 or negatives,
        // gets the page 3 list. Each list always has five items.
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

    private fun hasValidSession(): Boolean {

        try {

            val current = AccessTokenManager.obtain().supply().getCurrentAccessToken()

            // A missing token and an invalid token are both treated as no session.
            return current != null && current.isValid()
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

        // If firstScreen is not in screens, indexOf gives -1 and the promo step is inserted at
        // index 0. Each call adds another PromoCode entry.
        val insertPosition = screens.indexOf(firstScreen) + 1

        screens.add(insertPosition, OnboardingScreen.PromoCode)

        // Runs after the insert so the progress reflects the new screen count.
        updateProgress()
    }

    private fun logDeviceDiagnostics() {

        // Diagnostics are printed only when BuildInfo.FALSE_BOXED is true.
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
        // currentWindowMetrics exists only from API 30.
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
        // The 50 is a raw pixel count with no density scaling, and it only changes the log label.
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

    companion object {

        @JvmStatic
        val started = AtomicBoolean(false)

        private fun buildPageIndicators(layout: RelativeLayout, inflater: LayoutInflater) {

            val screen = firstScreen

            // Indicators are built only when a first screen exists and is optional; otherwise the
            // container is left unchanged.
            if (screen == null || !isScreenOptional(screen)) {

                return
            }

            val container = layout.findViewById<LinearLayout?>(R.id.indicatorContainer)

            if (container == null) {

                return
            }

            // The container is cleared before the lastSecondaryIndex check, so a negative index
            // leaves it empty rather than showing old dots.
            container.removeAllViews()

            val last = lastSecondaryIndex()
            if (last < 0) {

                return
            }

            var i = 0

            // Adds one dot for each index from 0 to last inclusive; last = 2 gives three dots.
            // Only the dot at getCurrentSecondaryIndex() gets the active image.
            while (true) {

                // Inflated with a null parent, so layout params from the item's root XML are not
                // applied. The container's defaults are used instead.
                val indicator = inflater.inflate(
                    com.valrenix.design.R.layout.indicator_v2_item,
                    null
                ) as LinearLayout

                container.addView(indicator)

                val selected = i == getCurrentSecondaryIndex()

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

        private fun setupRecyclerViews(activity: OnboardingActivity) {

            // If the expected layout is missing, it is inflated again. bindViews and
            // progressHeight must then be refreshed in the same order initUi uses, because the old
            // view fields point at the replaced hierarchy.
            if (activity.findViewById<View?>(R.id.recyclerView1) == null) {

                Console.warning("LAYOUT_CHECK :: recyclerView1 missing in V2WelcomeScreen :: re-applying activity_onboarding_v2")

                activity.setContentView(R.layout.activity_onboarding_v2)

                activity.bindViews()

                activity.progressHeight = activity.titleView?.layoutParams?.height

                Console.log("PROGRESS_DEBUG :: V2WelcomeScreen - Hiding progress after setContentView")

                activity.progressLayout?.visibility = View.INVISIBLE
            }

            // Track screen view with the first screen's name
            try {

                // The screen-view event is sent with a null param when there is no first screen. A
                // failure to send is logged and does not stop the setup below.
                val item = firstScreen
                val screenName = item?.screen?.asParam()

                AnalyticsProviders.getYunoAnalytics().event(EventType.screenView())
                    .params(screenName).send()

            } catch (e: Exception) {

                AsyncExecutor.logException(e)
            }

            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

            // "density" here holds the screen height in pixels, not a density. For a height of
            // 2400 px, textSize is 24 (sp, because the TextView setter takes sp) and itemSize is
            // 444 px.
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
            val layoutManager2 = SnappingLinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            val layoutManager3 = SnappingLinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)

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

                // Returning true consumes every touch, so the carousels can only move through the
                // auto-scroll runnable below.
                recyclerView.setOnTouchListener { _, _ ->

                    // Consume all touch events to prevent user interaction
                    return@setOnTouchListener true
                }
            }

            recyclerView2?.let { recyclerView ->

                recyclerView.adapter = adapter2
                recyclerView.layoutManager = layoutManager2

                // The margin is minus half an item; for itemSize 444 it is -222. This value is
                // passed only to the second carousel.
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
            val handler = Handler(Looper.getMainLooper())

            val runnable = AutoScrollRunnable(
                recyclerView1 = recyclerView1,
                recyclerView2 = recyclerView2,
                recyclerView3 = recyclerView3,
                layoutManager1 = layoutManager1,
                adapter1 = adapter1,
                handler = handler,
            )

            // Posted once on the main looper; the carousel views it references are touched only on
            // that thread.
            handler.post(runnable)
        }

        private fun showGrowthScreen(activity: OnboardingActivity) {

            // Track growth screen view with V2 postfix
            try {

                AnalyticsProviders.getYunoAnalytics().event(EventType.screenView())
                    .name("journeyGrowthScreen_v2").send()
            } catch (e: Exception) {

                AsyncExecutor.logException(e)
            }

            // Existing content is removed first, so the growth view is the only child of the
            // container.
            activity.contentContainer?.removeAllViews()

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

            val designLocale = LocaleManager.obtain()
                .getLanguageTag().lowercase()

            // Uses the same exact "de" match as getPageItemIds.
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

            // Rebuilds the activity layout, which replaces the growth view, before the screen is
            // reloaded. onboardingStarted keeps the start event from being sent again.
            activity.initUi()

            activity.reloadScreen()
        }

        private fun onLoginClicked(activity: OnboardingActivity, view: View) {

            HapticFeedbackUtil.clickFeedback(activity)

            // The layout is rebuilt before LoginActivity opens, so returning to this activity
            // shows the regular onboarding layout.
            activity.initUi()

            activity.openScreen(LoginActivity::class.java, false)
        }

        private fun openPersonalizeStartScreen() {

            Console.log("Set locale to :: POST REGISTRATION FLOW")

            try {

                // Errors from the request go to ErrorOnlyCallback. Exceptions thrown while
                // starting it are logged and never rethrown.
                UserManager.obtain()
                    .getMe2(
                        "V2PersonalizeStartScreen",
                        ErrorOnlyCallback(), true
                    )

            } catch (e: Exception) {

                AsyncExecutor.logException(e)
            }
        }
    }
}
