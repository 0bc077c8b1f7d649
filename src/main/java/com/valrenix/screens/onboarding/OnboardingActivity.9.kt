package com.valrenix.screens.onboarding

import android.animation.ValueAnimator
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import app.analytics.AnalyticsProviders
import app.analytics.getScreenAnswerKey
import app.analytics.getScreenOptions
import app.analytics.getScreenSubtitleRes
import app.analytics.getScreenTitle
import app.analytics.getScreenTitleRes
import app.analytics.isMultiSelectScreen
import app.onboarding.OnboardingScreen
import app.onboarding.OnboardingTopic
import app.resources8.ResourceIds
import app.ui.HapticFeedbackUtil
import app.ui.OnboardingTextSizingHelper
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.dalrovia.analytics.AnalyticsSink
import com.dalrovia.analytics.asParam
import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.execOrReject
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.core.analytics.yuno.EventType
import com.valrenix.screens.main.MainActivity
import java.util.concurrent.atomic.AtomicBoolean

// This file holds a section of the OnboardingActivity class: the view binding,
// the click handlers, the topic picker and the header and animation setup.
// Members it relies on, declared in other sections of the class:
//   private fun getV2LogTag(): String
//   private fun bindScreen(topic: OnboardingTopic)
//   private fun toggleSelection(option: OnboardingOption)
//   private fun populateOptions()
//   override fun getLogTag(): String
// and, in the companion object:
//   private fun onLoadError(activity: OnboardingActivity, err: Throwable)
//   private fun updateAnimationFrame(s: String, i1: Int, view: ImageView, view1: ImageView, view2: ImageView, activity: OnboardingActivity, i2: Int)
//   private fun proceedWhenIdle(s: String, activity: OnboardingActivity)
//   private fun prefetchTopicImages(list: List<OnboardingTopic>, s: String, activity: OnboardingActivity)
class OnboardingActivity : OnboardingBaseActivity() {

    private var titleView: TextView? = null
    private var headerText: TextView? = null
    private var contentLayout: LinearLayout? = null
    private var footerLayout: LinearLayout? = null
    private var headerContainer: RelativeLayout? = null
    private var footerContainer: LinearLayout? = null
    private var answersContainer: RelativeLayout? = null
    private var animationContainer: RelativeLayout? = null
    private var contentContainer: RelativeLayout? = null
    private var progressIndicator: LinearProgressIndicator? = null
    private var iconImage: ImageView? = null
    private var descriptionView: TextView? = null

    private var bannerView: RelativeLayout? = null

    private var progressLayout: View? = null

    private var backgroundImage: ImageView? = null

    private lateinit var selectionsByScreen: Map<OnboardingScreen, MutableSet<OnboardingOption>>

    private var continueButton: LinearLayout? = null
    private var continueLabel: TextView? = null

    private var bottomBar: RelativeLayout? = null


    private var progressHeight: Int? = null

    private var destinationClass: Class<*>? = null

    private var progressStep = 0


    private fun areNotificationsEnabled(context: Context): Boolean {

        val nm = NotificationManagerCompat.from(context)

        return nm.areNotificationsEnabled()

    } // End of the 'areNotificationsEnabled' function

    private fun updateScreenTag(): String {

        val logTag = "Update screen :: $firstScreen :: V2 ::"

        return logTag

    } // End of the 'updateScreenTag' function

    private fun setupContinueClick() {

        continueButton?.setOnClickListener { view ->

            onDefaultClicked("Click :: DEFAULT ::", this, view)

        }

    } // End of the 'setupContinueClick' function

    private fun setupLottieAnimation() {

        val metrics = DisplayMetrics()

        windowManager.defaultDisplay.getMetrics(metrics)

        val screenHeight = metrics.heightPixels

        val animation = findViewById<ViewGroup>(ResourceIds.Id.jm)
        val animationView = findViewById<LottieAnimationView>(ResourceIds.Id.W0)

        var res = ResourceIds.RawIds.e
        // The animation and its container take a sixth of the screen height; for example, 2400 px
        // gives 400 px.
        val h = screenHeight / 6

        firstScreen?.let {

            val screenSelections = selectionsByScreen[it]

            // The second animation is used only when the current screen already has at least one
            // selection. A null screen, a missing entry or an empty set keep the default.
            if (!screenSelections.isNullOrEmpty()) {

                res = ResourceIds.RawIds.f

            } // End of selection check

        } // End of the value check

        animationView?.apply {

            setAnimation(res)
            C()

            // An existing height is overwritten; with no params yet, new MATCH_PARENT × h params
            // are created.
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

    private fun updateHeaderContent() {

        val textSizes = OnboardingTextSizingHelper.calculateTextSizes(this)

        val titleSize = firstScreen?.let {

            getScreenTitleRes(it)

        }

        val headerImage = findViewById<ImageView>(ResourceIds.Id.z4)
        val headerTitle = findViewById<TextView>(ResourceIds.Id.B4)

        // The header image and title appear only when the title resource is above 0, the subtitle
        // resource is non-zero and the image view exists. Every other path hides both.
        titleSize?.let {

            if (it > 0) {

                headerImage?.let { i ->

                    val subtitleResource = firstScreen?.let { it1 ->

                        getScreenSubtitleRes(it1)

                    } ?: 0

                    if (subtitleResource != 0) {

                        i.setImageResource(subtitleResource)

                        i.visibility = View.VISIBLE
                        // The header is sized from the third entry returned by calculateTextSizes.
                        val headerTextSize = textSizes[2]

                        headerTitle?.apply { textSize = headerTextSize * 0.62f }
                        headerTitle?.text = getString(it)

                        headerTitle?.visibility = View.VISIBLE

                        headerTitle?.layoutParams?.let { p ->

                            (p as? ViewGroup.MarginLayoutParams)?.apply {

                                // Margins are derived from the text size; for example, 20 gives h
                                // = 26 and hm = 52, so the margins are 78 left, 26 top, 52 right
                                // and 26 bottom.
                                val h = (headerTextSize * 1.3).toInt()
                                val hm = h * 2
                                setMargins((hm * 1.5f).toInt(), h, hm, h)

                            }

                        } // End of layout parameters

                        // The title takes the image's height so both sit on the same band.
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

                // Without the image view the title has nothing to align to, so it is hidden too.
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

    private fun bindViews() {

        contentLayout = findViewById(ResourceIds.Id.I2)

        // Two layouts use different ids for the continue button and its label; the second id is
        // tried when the first is missing.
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

        // The title's height is captured now, before the picker and topic screens collapse it to 1
        // px.
        progressHeight = titleView?.layoutParams?.height

        // The click handler is attached only when a button was found; otherwise the missing button
        // is logged.
        continueButton?.let {

            setupContinueClick()

        } ?: Console.error("continueButton is null")

        // INVISIBLE keeps the progress area's space in the layout.
        progressLayout?.visibility = View.INVISIBLE

    }

    private fun setContinueLabel(label: String) {

        // The label is set only when the button itself exists, even if the label view was found.
        continueButton?.let {

            continueLabel?.text = label

        } ?: Console.error("continueButton is null")

    } // End of the 'setContinueLabel' function

    private fun runPreInitCheck() {

        val logTag = "${getLogTag()} Check :: Pre-Init :: "

        // Any error from proceedWhenIdle goes to onLoadError through the rejection callback.
        execOrReject({ err ->

            onLoadError(this, err)

        }) { proceedWhenIdle(logTag, this) }

    } // End of the 'runPreInitCheck' function

    private fun setDestinationHome(from: String, runnable: Runnable) {

        // Both home-destination flags are cleared before the content reset and navigation.
        MainActivity.destinationIsHome.set(false)
        BaseActivity.setFlag("setDestinationToHome", false)

        val logTag = "${getLogTag()} Set destination home :: From = '$from' ::"

        Console.log("$logTag START")

        try {

            // A failing reset is logged and recorded but does not block navigation.
            ContentManager.instance().reset()

        } catch (e: Exception) {

            Console.error("${getLogTag()} ERROR: ${e.message}")

            e.recordException()

        }

        destinationClass = MainActivity::class.java

        Console.log("$logTag END")

        // The runnable runs last, after destinationClass has been set to MainActivity.
        runnable.run()

    } // End of the 'setDestinationHome' function

    companion object {

        val started: AtomicBoolean = AtomicBoolean()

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
            val value = animation.animatedValue as Float
            val percentage = (value * 100).toInt()

            // Advances by one step whenever the percentage reaches a step that differs from the current one
            val step = percentage / maxSteps

            if (step > 0 && step != activity.progressStep) {

                activity.progressStep++

                val args = "$myLogTag Value = $percentage %, Step = ${activity.progressStep} / $frames"

                Console.log(args)

                val pr = activity.progressStep

                updateAnimationFrame(
                    from, frames, animationView,
                    animationViewSecondary, animationComposeContainer,
                    activity, pr
                )

            } // End of the progress step check

        } // End of the 'onProgressUpdate' function

        private fun setupPicker2(activity: OnboardingActivity) {

            // A failed screen event is only recorded, so the picker setup below still runs.
            try {

                val screenEvent = firstScreen?.screen?.let { asParam(it) }

                AnalyticsProviders.yunoAnalytics
                    .event(EventType.create())
                    .param(screenEvent)
                    .send()

            } catch (e: Exception) {

                e.recordException()

            } // End of the try-catch block

            // INVISIBLE alone would keep the title's space, so its height is also set to 1 to
            // collapse it.
            activity.titleView?.visibility = View.INVISIBLE
            activity.titleView?.layoutParams?.height = 1

            val displayMetrics = DisplayMetrics()

            activity.windowManager
                .defaultDisplay
                .getMetrics(displayMetrics)

            val title = firstScreen?.getScreenTitle()
            val isMultiselect = firstScreen?.isMultiSelectScreen()
            // Newlines are folded into spaces so a multi-line title stays on one log line.
            val from = title?.replace("\n", " ")
            val logTag = "${activity.getV2LogTag()} Picker :: $from ::"

            Console.log("$logTag START :: Multiselect = $isMultiselect")

            activity.continueButton?.setOnClickListener { view ->

                onContinueClicked(logTag, activity, view)

            } // End of the continue click

            // The continue button starts disabled each time the picker is set up.
            activity.continueButton?.isEnabled = false

            val wrapperIds = ResourceIds.Id.Ag
            val wrapperMsgs = ResourceIds.GroupOneIds.Zg

            val messageContainer = activity.findViewById<LinearLayout>(wrapperIds)

            messageContainer?.let { container ->

                val spacing = activity.resources.getDimensionPixelSize(wrapperMsgs)

                container.layoutParams?.let { layoutParams ->

                    if (layoutParams is ViewGroup.MarginLayoutParams) {

                        layoutParams.setMargins(spacing, 0, spacing, 0)

                    }

                } ?: run {

                    ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT)
                        .setMargins(spacing, 0, spacing, 0)

                } // End of the layout parameters
            } // End of the message container null check

            activity.setupLottieAnimation()
            activity.updateHeaderContent()
            activity.populateOptions()

            if (firstScreen == OnboardingScreen.V2HowDidYouHearAboutYunoScreen) {

                // On this screen the first option is chosen 150 ms after layout, and the container
                // only becomes visible inside selectFirstTopic. On every other screen it is shown
                // at once.
                val delay150 = 150L

                messageContainer?.postDelayed({

                    selectFirstTopic(messageContainer, activity)

                }, delay150)

            } else {

                messageContainer.visibility = View.VISIBLE

            } // End of the first screen check

            Console.log("$logTag END")

        } // End of the 'setupPicker2' function

        private fun onContinueClicked(
            logTag: String,
            activity: OnboardingActivity,
            view: View?
        ) {

            val myLogTag = "$logTag Click ::"

            HapticFeedbackUtil.clickFeedback(activity)

            firstScreen?.let { screen ->

                val screenSelections = activity.selectionsByScreen[screen]

                // The flow continues when this screen has no entry in the map, or when its set
                // holds at least one option. An entry with an empty set stops here and falls
                // through to the "No selection" log.
                if (screenSelections == null || screenSelections.isNotEmpty()) {

                    Console.log("$myLogTag Moving to the next screen")

                    try {

                        val selections = activity.selectionsByScreen[screen]
                        // A screen without an answer key is sent under an empty key.
                        val selectionsKey = screen.getScreenAnswerKey() ?: ""
                        val params = mutableListOf<AnalyticsSink<String>>()
                        // The pair holds the same list that the loop below fills, so everything
                        // added after this line is included in the event.
                        val entry = selectionsKey to params

                        selections?.let { set ->

                            if (set.size > 1) {

                                set.forEach { selection ->

                                    when (screen) {

                                        OnboardingScreen.V2TopicsOfInterest -> {

                                            params.addAnalyticsParam(selection.title)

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
                                    // The set cannot be empty here: the check above only lets a
                                    // non-empty set through, and a missing entry skips this block.
                                    // A null id is sent as an empty string.
                                    params.addAnalyticsParam(selection = first.id ?: "")

                                    activity.answerAnalytics()
                                        .withValues(entry)
                                        .send()

                                } catch (e: Exception) {

                                    e.recordException()

                                }

                            } else {

                                // A single selection on any other screen is reported through its
                                // titles rather than a list of ids.
                                val topicTitleProvider = TopicTitleProvider(set)
                                val titleEntry = selectionsKey to topicTitleProvider

                                try {

                                    activity.answerAnalytics()
                                        .withValue(titleEntry)
                                        .send()

                                } catch (e: Exception) {

                                    e.recordException()

                                }

                            } // End of the selection size check

                        } // End of the let block

                    } catch (e: IllegalArgumentException) {

                        e.recordException()

                    } // End of the try-catch block

                    // This runs whether or not any analytics event was sent.
                    activity.proceed()

                    return

                } // End of the selections check

            } // End of the first screen check

            // This is reached when there is no current screen or its selection set is empty.
            Console.log("$myLogTag No selection")

        } // End of the 'onContinueClicked' function

        private fun onDefaultClicked(
            logTag: String,
            activity: OnboardingActivity,
            view: View?
        ) {

            val myLogTag = "$logTag Clicked"

            Console.log(myLogTag)

            HapticFeedbackUtil.clickFeedback(activity)

            activity.proceed()

        } // End of the 'onDefaultClicked' function

        private fun MutableList<AnalyticsSink<String>>
                .addAnalyticsParam(
                selection: String?
            ) {

            // A null selection adds nothing; the sink returns the captured value.
            selection?.let { id ->

                val parameter = object : AnalyticsSink<String>() {

                    override fun obtain(): String {

                        return id

                    } // End of the 'obtain' function

                } // End of the analytics parameter

                add(parameter)

            } // End of the ID check

        } // End of the 'addAnalyticsParam' function

        private fun selectFirstTopic(container: LinearLayout, activity: OnboardingActivity) {

            firstScreen?.let { screen ->

                val options = screen.getScreenOptions()

                options?.let {

                    if (options.isNotEmpty()) {

                        val option = options[0]

                        activity.toggleSelection(option)

                        activity.toggleSelection(option)

                    } // End of the options check

                } // End of the options value check

            }

            container.visibility = View.VISIBLE

        } // End of the 'selectFirstTopic' function

        private fun showTopicRateChooser(activity: OnboardingActivity) {

            // The title and the content are collapsed to 1 px, which keeps their layout params but
            // frees the space.
            activity.titleView?.visibility = View.INVISIBLE
            activity.titleView?.layoutParams?.height = 1

            activity.contentLayout?.visibility = View.INVISIBLE
            activity.contentLayout?.layoutParams?.height = 1

            val textSizes = OnboardingTextSizingHelper.calculateTextSizes(activity)

            val coefficient = 0.85f
            // The description uses 85 % of the first computed size; for example, 20 becomes 17.
            val textSize = textSizes[0] * coefficient

            activity.descriptionView?.textSize = textSize

            val filter = OnboardingScreen.V2OnboardingTopicRateChooser
            val logTag = "${activity.getV2LogTag()} $filter ::"

            Console.log("$logTag START")

            // The index restarts at 0 so the chooser begins with the first topic and progress
            // counting starts over.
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

                // The container's width is forced to the full screen width, and its height comes
                // from a dimension resource.
                lp.width = screenWidth

                val imageHeight = ResourceIds.GroupOneIds.Cg
                lp.height = activity.resources.getDimensionPixelSize(imageHeight)

                containerView.layoutParams = lp

            } // End of the container null check

            image?.let {

                val imageLP = it.layoutParams
                imageLP.width = screenWidth
                it.layoutParams = imageLP

            } // End of the image null check

            val topics = loadTopics()

            Console.log("$logTag Topics = $topics")

            exec {

                prefetchTopicImages(topics, logTag, activity)

            } // End of the pre-fetching

            // This binds the topic at progressStep, which was reset to 0 above. loadTopics() must
            // return at least one topic for this index to exist.
            activity.bindScreen(topics[activity.progressStep])
            // The continue button is hidden and collapsed while topics are rated.
            activity.continueButton?.visibility = View.INVISIBLE
            activity.continueButton?.layoutParams?.height = 1

        } // End of the 'showTopicRateChooser' function

    } // End of the companion object

}
