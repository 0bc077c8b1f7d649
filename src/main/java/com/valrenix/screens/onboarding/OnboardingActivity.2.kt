package com.valrenix.screens.onboarding

import app.adapter.CategoryAdapter
import app.adapter.IdentityListener
import adapter.OptionsAdapter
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
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.google.android.material.progressindicator.CircularProgressIndicator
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
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.messaging.firebase.FcmManager
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.api.managers.quizes.QuizRegistry
import com.valrenix.api.managers.user.UserManager
import com.valrenix.core.analytics.yuno.EventType
import com.valrenix.core.settings.SettingsManager
import com.valrenix.design.R as DesignR
import app.onboarding.OnboardingScreen
import app.onboarding.OnboardingStory
import app.onboarding.OnboardingStoryCategory
import app.ui.HapticFeedbackUtil
import app.ui.OnboardingTextSizingHelper
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class OnboardingActivity : OnboardingBaseActivity() {

    companion object {

        /**
         * One flag is shared by every instance of this activity.
         */
        private val ACTIVE = AtomicBoolean(false)

        val active: AtomicBoolean
            get() = ACTIVE
    }

    private fun bindTitleText(s: String, tv: TextView) {
        tv.text = s
    }

    private fun bindMainTitle(
        MainTitle: StyledText?,
        LOG_TAG: String,
        story: OnboardingStory,
        tv: TextView
    ) {

        // When there is no styled title, a warning is logged and the plain story title is shown
        // instead.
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

    private fun onStartClicked(a: OnboardingActivity, v: View) {

        // Haptic feedback is given before advancing.
        HapticFeedbackUtil.perform(a)

        a.advance()
    }

    private fun applySystemBarColors() {

        val w = window

        w.statusBarColor = getColor(DesignR.color.onboarding_background)
        w.navigationBarColor = getColor(DesignR.color.onboarding_background)

        // Light appearance means dark status bar and navigation bar icons.
        WindowInsetsControllerCompat(w, w.decorView).apply {

            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    private val autoAdvance: Boolean = true

    /**
     * The instance hash keeps log lines from separate activity instances apart.
     */
    private val logTag: String = "Onboarding :: Screen :: Hash = ${hashCode()} ::"

    private var initialized: Boolean = false

    private var destination: Class<*>? = null

    private lateinit var adapter: OptionsAdapter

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

    private var progressStep: Int = 0

    private var animator: ObjectAnimator? = null
    private val baseDuration: Long = 1250L

    private val processing = AtomicBoolean()

    /**
     * Each screen's selections are kept as a set, so picking the same option twice stores it only
     * once.
     */
    private var selectionsByScreen: MutableMap<OnboardingScreen, MutableSet<OnboardingOption>> =
        mutableMapOf()

    /**
     * registerForActivityResult has to run before the activity is started, which is why it sits in
     * a field initializer.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->

        onPermissionResult(this, isGranted)
    }

    // Enables the next button only while the input holds text
    private val inputWatcher = object : TextWatcher {

        override fun afterTextChanged(editable: Editable?) {

            findViewById<LinearLayout>(R.id.input_next).isEnabled = !editable.isNullOrEmpty()
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    private fun isUserAuthorized(): Boolean = BaseApplication.obtainUser().isAuthorized()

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

        a.titleView?.layoutParams?.let {

            // The compact view is hidden and shrunk to one pixel, so it keeps almost no vertical
            // space.
            it.height = 1
        }

        val mainTitle: TextView? = a.findViewById(R.id.main_title)

        val fs = OnboardingTextSizingHelper.calculate(a)

        // The helper's values are read by index: 0 is the compact size, 1 the expanded size and 2
        // the title height. The first two are scaled to 85%.
        val mainTitleCompact = fs[0] * 0.85f
        val mainTitleExpanded = fs[1] * 0.85f
        val titleHeight = fs[2]

        // The description gets the compact size and the main title gets the expanded size.
        a.descriptionView?.textSize = mainTitleCompact

        mainTitle?.textSize = mainTitleExpanded

        // Analytics failures are only recorded, so they never stop the story from being bound.
        try {

            // The screen is null when no current screen is set.
            val screen = OnboardingBaseActivity.currentScreen?.screen?.let { screenOf(it) }

            AnalyticsProviders.obtain()
                .provider(EventType.obtain())
                .screen(screen)
                .log()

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

        val containerHeight = a.animationContainer?.height ?: 0

        // Every size below derives from this value. With a container height of 1000 px it is 550
        // px. If the container has not been laid out yet, the height is 0 and all derived sizes
        // collapse to 0.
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
                // The wrapper takes 55% of the space left under the ring, for example (1000 - 550)
                // * 0.55 = 247 px.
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

                // For example 550 / 4.5 gives 122 px.
                height = (topSpacing / 4.5).toInt()
            }
        }

        // Ring thickness and margin unit: (0.8 * 550).toInt() / 12 = 440 / 12 = 36 px, with a
        // corner radius of 18.
        val horizontalMargin = (0.8 * topSpacing).toInt() / 12

        indicator?.setIndicatorSize(topSpacing)
        indicator?.setTrackColor(trackColor)
        indicator?.setIndicatorColor(barColor)

        indicator?.setTrackCornerRadius(horizontalMargin / 2)
        indicator?.setTrackThickness(horizontalMargin)

        // Integer percentage of the progress cycle per checkpoint, for example 100 / 3 = 33, so
        // the last segment ends at 99 rather than 100. An empty checkPoints list throws
        // ArithmeticException here.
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

        // For example 550 / 3.5 gives 157 px. The background below is then 157 * 0.35 = 54 px
        // square.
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

            loadStoryIcon(it, a, OnboardingStoryCategory.from(story.category))
        }

        // Width left on each side of the ring, for example (1080 - 550) / 2 = 265 px. Both wave
        // rows get this width.
        val justOneThirdWidth = (screenWidth - topSpacing) / 2

        val emptyTextsSpaceWidth = justOneThirdWidth
        val square = topSpacing / 4

        sliderLeft?.let { slider ->

            slider.layoutParams = slider.layoutParams.apply {

                width = screenWidth
                height = topSpacing
            }

            val c = horizontalMargin * 0.65
            // Number of waves that fit in one side. With c = 36 * 0.65 = 23.4, round(265 / 46.8) =
            // round(5.66) = 6.
            val x = Math.round(emptyTextsSpaceWidth / (2 * c))

            val log = "$LOG_TAG Waves ::"

            Console.log("$log Count = $x")

            expandFirstRowView?.let { v ->

                v.layoutParams = v.layoutParams.apply {

                    width = emptyTextsSpaceWidth
                }

                inflateWaves(a, x, square, c, trackColor, v)
            }

            expandSecondRowView?.let { v ->

                v.layoutParams = v.layoutParams.apply {

                    width = emptyTextsSpaceWidth
                }

                inflateWaves(a, x, square, c, trackColor, v)
            }
        }

        ObjectAnimator.ofInt(indicator, "progress", 100)?.let { anim ->

            a.animator = anim

            // The indicator loops from 0 to 100 forever, restarting each cycle, until the animator
            // is stopped elsewhere.
            anim.repeatMode = ValueAnimator.RESTART
            anim.repeatCount = ValueAnimator.INFINITE
            anim.interpolator = LinearInterpolator()
            // One full sweep of the indicator spends baseDuration on each checkpoint, for example
            // 4 checkpoints give 1250 * 4 = 5000 ms per loop.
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

            // Each bind replaces the click listener, so Continue always acts on the animator
            // created in this call.
            a.continueButton?.setOnClickListener { x3 -> onContinueClicked(a, anim, x3) }

            anim.start()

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

    private fun goToDestination(a: OnboardingActivity, LOG_TAG: String) {

        // Nothing happens when no destination is set. The managers reload before navigation so the
        // next screen reads fresh state.
        a.destination?.let { destination ->

            SettingsManager.obtain().reload()
            FcmManager.reload()
            OnboardingManager.obtain().reload()
            QuizRegistry.obtain().reload()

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

        a.onOptionSelected(nextOption)
    }

    private fun createOptionView(
        LOG_TAG: String,
        nextOption: OnboardingOption,
        a: OnboardingActivity
    ): RelativeLayout? {

        Console.log("$LOG_TAG Option = $nextOption")

        // If no inflater is available, no option view is created and null is returned.
        val inflater = a.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        return (inflater?.inflate(
            R.layout.onboarding_option,
            null
        ) as RelativeLayout?)?.apply {

            // With a null parent the inflated root has no layout params of its own, so width and
            // the fixed option height are set here.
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

    private fun didWentNext(LOG_TAG: String): Boolean {

        try {

            // A non-null token counts as signed in and moves onboarding forward. If the lookup
            // throws, the exception is recorded and the result is false.
            if (UserManager.obtain().obtainToken("OnboardingActivity.didWentNext") != null) {

                Console.log("$LOG_TAG Access token obtained")

                advance()

                return true
            }
        } catch (e: Exception) {

            e.recordException()
        }

        return false
    }

    private fun handleError(e: Throwable) {

        showError(e)
        e.recordException()

        Console.error("${getLogTag()} :: ERROR: ${e.message}")

        val a = this

        // finish() runs on the UI thread, whichever thread reported the error.
        onUiThread { closeScreen(a) }
    }

    private fun closeScreen(a: OnboardingActivity): Unit {

        a.finish()
    }

    private fun setupOptionsList() {

        // Next stays disabled until a category is picked. No shown code disables it again after
        // that.
        findViewById<LinearLayout>(R.id.categories_next).isEnabled = false

        val adapter = CategoryAdapter(
            categories(),
            object : IdentityListener {

                override fun onSelected(id: UUID) {

                    selectCategory(id)

                    findViewById<LinearLayout>(R.id.categories_next).isEnabled = true
                }
            }
        )

        // Categories are laid out in two columns.
        val manager = GridLayoutManager(this, 2)

        findViewById<RecyclerView>(R.id.categories_list)?.apply {

            layoutManager = manager

            this.adapter = adapter
        }

        findViewById<LinearLayout>(R.id.categories_next).setOnClickListener { v ->

            onStartClicked(this, v)
        }

        bannerView?.visibility = View.VISIBLE
    }

    @SuppressLint("DiscouragedApi")
    private fun loadStoryIcon(
        icon: ImageView?,
        a: OnboardingActivity,
        category: OnboardingStoryCategory?
    ) {

        icon?.apply {

            if (category != null) {

                try {

                    // Locale.ROOT keeps the lowercase language code independent of the device
                    // locale, for example "tag_<category>_en".
                    val currentLanguage = LocaleManager.obtain().getLanguage().lowercase(Locale.ROOT)

                    val resourceKey = "tag_${category.category}_$currentLanguage"

                    Console.log("${a.getV2LogTag()} ${OnboardingScreen.V2OnboardingStory} :: Tag resource key = $resourceKey")

                    // getIdentifier returns 0 when no drawable has that name. The icon is then
                    // hidden but keeps its layout space.
                    val resId = a.resources.getIdentifier(resourceKey, "drawable", a.packageName)

                    if (resId > 0) {

                        setImageResource(resId)

                    } else {

                        visibility = View.INVISIBLE
                    }

                } catch (e: Exception) {

                    // On an exception the icon keeps whatever image and visibility it already had.
                    e.recordException()
                }
            }

            // Without a category the icon is hidden.
            if (category == null) {

                visibility = View.INVISIBLE
            }
        }
    }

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
        val barColor = story.indicatorColor
        val waveColor = story.trackColor
        val wrapper = story.mainTitle

        try {

            AnalyticsProviders.obtain()
                .provider(EventType.obtain())
                .event("onboardingStory: ${story.title}")
                .log()

        } catch (e: Exception) {

            e.recordException()
        }

        mainTitle?.runDelayed(100L) { v ->

            bindTitleText(headerTextCompact, v)
        }

        a.descriptionView?.runDelayed(100L) { v ->

            bindMainTitle(wrapper, LOG_TAG, story, v)
        }

        // These story colors override the ones that bindStory set on the indicator.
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
            OnboardingStoryCategory.from(story.category)
        )

        tintLayoutIcons(
            expandFirstRowView,
            expandSecondRowView,
            waveColor
        )
    }
}
