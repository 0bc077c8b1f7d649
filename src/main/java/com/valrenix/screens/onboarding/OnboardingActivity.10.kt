package com.valrenix.screens.onboarding

import app.account.User
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.BuildConfig
import app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.waitWhile
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.core.settings.Settings
import com.valrenix.core.settings.SettingsManager
import com.valrenix.player.PlayerService
import kotlin.jvm.internal.Ref
import onboarding.OnboardingScreen
import app.onboarding.OnboardingStory
import app.onboarding.OnboardingTopic
import screeninfo.getScreenOptions
import screeninfo.getScreenTitle
import app.ui.OnboardingTextSizingHelper
import java.util.concurrent.atomic.AtomicBoolean

class OnboardingActivity : OnboardingBaseActivity() {

    private var destinationClass: Class<*>? = null
    private var dimOverlay: RelativeLayout? = null
    private var animationContainer: RelativeLayout? = null
    private var storyAnimator: ObjectAnimator? = null
    private var secondaryContainer: RelativeLayout? = null
    private var selectionsByScreen: Map<OnboardingScreen, Set<OnboardingOption>> = mutableMapOf()

    private val logTag10 = "ONB_ACT"
    private val busyFlag = AtomicBoolean(false)
    private val autoAdvance = false

    override fun getLogTag(): String = logTag10

    override fun isAutoAdvanceEnabled(): Boolean = autoAdvance

    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme has to be set before super.onCreate so that views inflated during creation
        // pick up the onboarding styling.
        setTheme(R.style.Theme_Onboarding)

        val color = ContextCompat.getColor(this, R.color.purple_04)

        Console.log("${getLogTag()} onCreate :: purple_04 color = 0x${Integer.toHexString(color)}")

        // Both the status bar and the navigation bar get the same light style in purple_04. This
        // runs before super.onCreate, and onStart applies it again.
        enableEdgeToEdge(SystemBarStyle.light(color, color), SystemBarStyle.light(color, color))

        Console.log("${getLogTag()} onCreate :: enableEdgeToEdge called with purple_04")

        logDeviceDiagnostics()

        super.onCreate(savedInstanceState)

        val s = "${getLogTag()} Pre-Init ::"

        Console.log("$s START")

        try {
            // Passing zero for both animations turns off the window transition. Any failure here
            // is swallowed so that it cannot stop the pre-init check from running.
            overridePendingTransition(0, 0)
        } catch (e: Throwable) {
        }

        runPreInitCheck()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // This is posted to the decor view so the colours are applied after the window is
        // attached, not during the attach callback.
        window.decorView.post { applyWindowColors(this) }
    }

    override fun onDestroy() {

        // The activity is marked inactive before super.onDestroy runs. The shared current screen
        // is cleared only after it.
        BaseActivity.setActive("OnboardingActivity.onDestroy", false)

        Console.log("${getLogTag()} onDestroy")

        super.onDestroy()

        OnboardingBaseActivity.setCurrentScreen(null)
    }

    override fun onStart() {
        super.onStart()

        val color = ContextCompat.getColor(this, R.color.purple_04)

        enableEdgeToEdge(SystemBarStyle.light(color, color), SystemBarStyle.light(color, color))

        Console.log("${getLogTag()} onStart :: enableEdgeToEdge reapplied")

        // The colours are also written straight to the window, as well as through
        // enableEdgeToEdge, so that both bars keep purple_04 after the activity restarts.
        window.statusBarColor = color
        window.navigationBarColor = color

        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.i(true)
        controller.h(true)
    }

    override fun onResume() {
        super.onResume()

        Console.log("${getLogTag()} Onboarding :: Current screen :: Resume: ${getCurrentScreen()}")

        try {
            val color = ContextCompat.getColor(this, R.color.purple_04)

            window.statusBarColor = color
            window.navigationBarColor = color

            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.i(true)
            controller.h(true)

            Console.log(
                "${getLogTag()} Window colors set in onResume: statusBar=0x" +
                    Integer.toHexString(window.statusBarColor) + ", navBar=0x" +
                    Integer.toHexString(window.navigationBarColor)
            )

        } catch (e: Exception) {

            Console.error("${getLogTag()} Error setting window colors in onResume", e)
        }

        val view = findViewById<View>(R.id.onboarding_root)

        // This is posted so that onLayoutPosted runs after the root view has been through a layout
        // pass.
        view?.post { onLayoutPosted(this) }
    }

    override fun onPause() {
        super.onPause()

        try {
            overridePendingTransition(0, 0)
        } catch (e: Throwable) {
        }

        // The story animator is cancelled only while the story screen is showing. On any other
        // screen it is left as it is.
        if (getCurrentScreen() == OnboardingScreen.V2OnboardingStory) {

            storyAnimator?.cancel()
        }
    }

    override fun onPostResume() {
        super.onPostResume()

        onPostInit("onPostResume")

        try {
            val group = findViewById<ViewGroup>(android.R.id.content)

            // The listener is added on every onPostResume call, and only when the content view
            // exists. Errors are ignored.
            group?.viewTreeObserver?.addOnPreDrawListener(ContentPreDrawListener(group, this))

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
                // requireInstance throwing IllegalStateException is treated the same as nothing
                // playing.
                val isPlaying = PlayerService.requireInstance().isPlaying()

                if (isPlaying) {
                    Console.warning("$stage PLAYING IN PROGRESS")

                    // When playback is running, onboarding is skipped and the destination is
                    // launched with keepOnboarding set.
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

                // This is a bounded wait. After it returns, the update state is checked again
                // below.
                waitWhile(120000L) { isUserAuthorized() }

                Console.log("$stage Waiting for the update to be completed :: END :: Is updating = ${appx.updateManager.isUpdating()}")

            } else {

                Console.log("$stage No update in progress")
            }

            // If the update is still running after the wait, it counts as a timeout. An error is
            // shown and onboarding is not started.
            if (appx.updateManager.isUpdating()) {
                activity.showError(IllegalStateException("Waiting for update to completed timed out"))
                return
            }

            Console.log("$stage END")

            try {
                user = UserManager.obtain().getCurrentUser(
                    caller = "OnboardingActivity.onCreate"
                )

                settings = SettingsManager.obtain().getSettings()
                hasUser = settings?.hasUser

                validSession = activity.hasValidSession()

                // The busy flag is set before the branch, so it is already true on both the home
                // path and the onboarding path.
                activity.busyFlag.set(true)

                // Home is chosen only when the session is valid and either the settings report a
                // user or a current user exists. Every other case falls through to onboarding.
                if (validSession) {

                    if (hasUser == true || user != null) {

                        if (user != null) {

                            Console.log(
                                "$stage User is available :: User = $user"
                            )
                        }

                        val target = Runnable { navigateToTarget(activity, stage) }

                        activity.setDestinationHome("Check for update", target)

                        return
                    }
                }

                Console.warning("$stage No valid user session; proceeding with onboarding")

                activity.initOnboarding()

            } catch (e: Exception) {

                activity.showError(e)
            }

        } catch (e: Exception) {

            activity.showError(e)
        }
    }

    override fun handleBackNavigation() {

        // Going back within the flow needs a screen after the first one and the onboarding manager
        // enabled. The first screen, or a disabled manager, resets navigation and falls back to
        // the default back handling.
        if (getCurrentScreen()?.let { screens.indexOf(it) > 0 } == true &&
            OnboardingManager.isEnabled()
        ) {
            // Special handling for reminder screen overlay
            if (dimOverlay != null && getCurrentScreen() == OnboardingScreen.V2ReminderScreen) {

                // The reminder overlay is hidden and detached from its parent before moving back,
                // so it does not stay on top of the previous screen.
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

    private fun prefetchTopicImages(
        topics: List<OnboardingTopic>,
        stage: String,
        activity: OnboardingActivity,
    ) {
        try {
            topics.forEach {

                val url = it.imageUrl

                // Null or blank topic URLs are skipped. Any prefetch failure is only logged, and
                // only in debug builds.
                if (!url.isNullOrBlank()) {

                    Glide.with(activity).load(url).diskCacheStrategy(DiskCacheStrategy.a).J1()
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

    private fun prefetchStoryImages(
        stories: List<OnboardingStory>,
        stage: String,
        activity: OnboardingActivity,
    ) {
        try {
            stories.forEach {

                val url = it.imageUrl

                if (!url.isBlank()) {

                    Glide.with(activity).load(url).diskCacheStrategy(DiskCacheStrategy.a).J1()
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

    private fun navigateToTarget2(
        activity: OnboardingActivity,
        stage: String,
    ) {
        val target = activity.destinationClass

        // When no destination class is set, nothing is launched.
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
        val title: String? = getCurrentScreen()?.let { getScreenTitle(it) }?.replace("\n", " ")
        val prefix = "${getV2LogTag()} Picker :: $title ::"
        val dm = DisplayMetrics()

        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(dm)

        // This is one sixth of the display height. For example, 2400 px gives 400.
        val optionsHeight = (dm.heightPixels / 6)

        // Current log prefix, shared with the option views
        val log = Ref.ObjectRef<String>()
        log.element = "$prefix Setting items"
        Console.log(log.element)

        val options: List<OnboardingOption>? = getCurrentScreen()?.let { getScreenOptions(it) }
        val subLayout = findViewById<LinearLayout>(R.id.options_container)
        val scrollView = findViewById<ScrollView>(R.id.options_scroll)

        options?.let { list ->

            log.element = "$prefix Items count = ${list.size}"
            Console.log(log.element)

            // The scroll height is the container height minus optionsHeight. For example, 1800 -
            // 400 = 1400. When the container is not laid out yet (height 0), or is too short, -1
            // (MATCH_PARENT) is used instead.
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
                    // The options are rebuilt only for a positive height. With MATCH_PARENT (-1)
                    // the existing children are left untouched.
                    height > 0 -> {

                        log.element = "$prefix Calculating height :: Available"
                        Console.log(log.element)

                        subLayout?.removeAllViews()

                        fun addOptionView(
                            option: OnboardingOption,
                        ) {

                            val view = createOptionView(prefix, option, this, log)

                            view?.let {

                                // indexOf gives the first equal entry, so options that compare
                                // equal get the same position styling.
                                val i = list.indexOf(option)

                                val isSelected =
                                    selectionsByScreen[getCurrentScreen()]?.contains(option) ?: false

                                // Get references to view components
                                val tick = it.findViewById<View>(R.id.option_tick)
                                val icon = it.findViewById<ImageView>(R.id.option_icon)
                                val text = it.findViewById<TextView>(R.id.option_title)
                                val bottomLine = it.findViewById<View>(R.id.option_bottom_line)
                                val background = it.findViewById<ImageView>(R.id.option_background)
                                val topLine = it.findViewById<View>(R.id.option_top_line)

                                // textSizes must contain at least three entries.
                                text?.setTextSize(textSizes[2] * .75f)
                                text?.text = option.title

                                // A positive resource id shows the icon. Zero or a negative id
                                // hides it, and a null icon is hidden further down.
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

                                    // A one-item list matches index 0 first, so it gets the
                                    // first-item drawable rather than the last-item one.
                                    0 -> {

                                        bottomLine?.visibility = View.GONE
                                        // A selected row hides its separator with INVISIBLE, so
                                        // the row keeps the same height as an unselected one.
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

            // INVISIBLE keeps the space the scroll view takes up in the layout when there are no
            // options.
            scrollView?.visibility = View.INVISIBLE
        }
    }

    override fun finish() {

        Console.log(
            "${getLogTag()} Finish :: called"
        )

        super.finish()
    }

    override fun onFinishBroadcast(incoming: Intent?) {

        // Finish broadcasts are deliberately ignored, so onboarding stays open when one arrives.
        Console.log("ONB_ACT :: Ignoring the finish broadcast")
    }

    class SnappingLinearLayoutManager(
        context: Context,
        orientation: Int,
        reverseLayout: Boolean

    ) : LinearLayoutManager(context, orientation, reverseLayout) {

        override fun W1(
            dy: Int,
            recycler: RecyclerView.Recycler?,
            state: RecyclerView.State?
        ): Int {

            val scrolled = super.W1(dy, recycler, state)

            if (scrolled == 0) {
                V1(0)
            }

            return scrolled
        }
    }

    companion object {

        @JvmStatic
        val started = AtomicBoolean(false)
    }
}
