package com.valrenix.screens.onboarding

import analytics.AnalyticsEvent
import analytics.isCountable
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.isNotEmptyString
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.messaging.firebase.FirebaseMessagingManager
import com.valrenix.api.extensions.obtainToken
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.api.managers.accessToken.AccessTokenUnavailableException
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.api.managers.quizes.QuizzesManager
import com.valrenix.core.analytics.yuno.YunoAnalyticsProvider
import com.valrenix.core.settings.SettingsManager
import com.valrenix.screens.main.MainActivity
import com.valrenix.screens.splash.SplashActivity
import app.ui.HapticFeedbackUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import model.OnboardingScreen
import app.onboarding.OnboardingStory
import resources.R
import ui.ScreenController
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class OnboardingActivity : OnboardingBaseActivity() {

    companion object {

        val started = AtomicBoolean()

        @JvmStatic
        fun warmUp() {
        }

        /**
         * A null layout counts as having no children.
         */
        private fun tintWaves(first: LinearLayout?, second: LinearLayout?, color: Int) {

            val firstCount = first?.childCount ?: 0
            val secondCount = second?.childCount ?: 0

            for (i in 0 until firstCount) {

                tintWave(color, first?.getChildAt(i))
            }

            for (i in 0 until secondCount) {

                tintWave(color, second?.getChildAt(i))
            }
        }

        private fun tintWave(color: Int, view: View?) {

            val image = view?.findViewById<ImageView>(R.id.wave_image)

            image?.imageTintList = ColorStateList.valueOf(color)
        }
    }

    private val promoWatcher = PromoCodeWatcher()

    private var destinationClass: Class<*>? = null

    private var progressLayout: View? = null
    private var progressIndicator: LinearProgressIndicator? = null
    private var headerText: TextView? = null
    private var titleView: TextView? = null
    private var footerContainer: LinearLayout? = null
    private var progressStep = 0
    private var progressHeight: Int? = null

    /**
     * Blocks the calling thread on latches until the token work finishes. Returns true when
     * onboarding should go on (logged out, no credentials, token unavailable) and false on any
     * other exception.
     */
    private fun firstRunCheckup(): Boolean {

        val start = System.currentTimeMillis()
        val tag = "First run checkup ::"

        Console.log("$tag START")

        try {

            SettingsManager.obtain().initialize()
            FirebaseMessagingManager.initialize()
            OnboardingManager.obtain().initialize()
            QuizzesManager.obtain().initialize()

            val settings = SettingsManager.obtain().obtain()

            if (settings?.loggedIn != true) {

                Console.log("$tag No user available to obtain")

                onUiThread {

                    Console.log("PROGRESS_DEBUG :: LOGGED_OUT - Hiding progress layout immediately")

                    progressLayout?.visibility = View.INVISIBLE

                    CoroutineScope(Dispatchers.Main).launch {

                        onLoggedOut(tag)
                    }
                }

                // The logged-out path counts as success. onLoggedOut is launched on the main
                // dispatcher, so it runs after this method has already returned.
                return true
            }

            val googleToken = AccessTokenManager.obtain().obtain().googleToken

            Console.log("$tag Google toke loaded :: Time = ${System.currentTimeMillis() - start} ms")

            if (googleToken.isNotEmptyString()) {

                if (googleToken != null) {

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

                    // No timeout here, so if neither obtainToken callback ever fires, this call
                    // never returns.
                    tokenLatch.await()

                    // The result depends on destinationClass having been set by the time the latch
                    // opens. A null token or an error leaves the earlier value in place.
                    return destinationClass != null
                }

                return true
            }

            val credentials = AccessTokenManager.obtain().obtain().credentials

            Console.log("$tag Obtained credentials :: Time = ${System.currentTimeMillis() - start} ms")

            if (credentials == null) {

                return true
            }

            val latch = CountDownLatch(1)
            val result = AtomicBoolean()

            AccessTokenManager.obtain()
                .authorize(credentials, FirstRunAuthorizationCallback(tag, start, result, latch))

            try {

                // After 120 s the wait gives up and only logs. result then keeps whatever the
                // callback set, and it is false if the callback never ran.
                if (latch.await(120L, TimeUnit.SECONDS)) {

                    Console.log("$tag Latch ended :: Time = ${System.currentTimeMillis() - start} ms")

                } else {

                    Console.error("$tag Latch timed out :: Time = ${System.currentTimeMillis() - start} ms")
                }

            } catch (e: Exception) {

                e.recordException()

                Console.error("$tag Latch failed :: Time = ${System.currentTimeMillis() - start} ms")

                // An interrupted wait is treated as a failed authorization, whatever the callback
                // had set.
                result.set(false)
            }

            // This makes sure the home destination is recorded before returning. The false branch
            // counts down at once, so the wait below returns immediately.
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

                // A timeout here is only recorded. The authorization result is still returned.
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

            // A missing access token is not an error here. Onboarding goes on as for a logged-out
            // user.
            Console.warning(e.message)

            return true

        } catch (e: IllegalStateException) {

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

    private fun setupPromoCodeScreen() {

        val promoCodeInput = findViewById<TextInputEditText>(R.id.promo_code_input)

        promoCodeInput?.addTextChangedListener(promoWatcher)

        // Apply starts disabled, and only promoWatcher is attached to the input here.
        findViewById<LinearLayout>(R.id.promo_code_apply).isEnabled = false

        findViewById<LinearLayout>(R.id.promo_code_apply).setOnClickListener {

            HapticFeedbackUtil.perform(this)

            val promoCode = findViewById<TextInputEditText>(R.id.promo_code_input)?.text.toString().trim()

            if (promoCode.isNotEmptyString()) {

                Console.log("Promo code: $promoCode")

                applyPromoCode(promoCode)

            } else {

                Console.log("Promo code: NONE")
            }

            // The flow moves on whether or not a code was entered.
            moveToNextScreen()
        }

        findViewById<LinearLayout>(R.id.promo_code_skip).setOnClickListener {

            HapticFeedbackUtil.perform(this)

            moveToNextScreen()
        }

        footerContainer?.visibility = View.VISIBLE
    }

    private fun fillWaves(count: Long, height: Int, width: Double, color: Int, layout: LinearLayout) {

        // Clears earlier waves so repeated calls replace them rather than add more.
        layout.removeAllViews()

        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        val waveLayout = R.layout.item_wave

        for (wave in 0L until count) {

            Console.log("Wave: $wave")

            // Inflating without a parent drops the item's own XML layout params, so they are set
            // by hand below.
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
                // width is truncated. For example, 8.7 gives 8 px with 4 px margins on each side,
                // so each wave spans 16 px.
                imageParams.width = width.toInt()

                val margin = imageParams.width / 2

                imageParams.marginEnd = margin
                imageParams.marginStart = margin

                image.layoutParams = imageParams
                image.imageTintList = ColorStateList.valueOf(color)

                popView(image)
            }

            layout.addView(item)
        }
    }

    private fun updateProgress() {

        val countable = ArrayList<OnboardingScreen>()

        OnboardingBaseActivity.screens.forEach {

            if (it.isCountable()) {

                countable.add(it)
            }
        }

        // For example, with 5 countable screens and 4 story steps, max is 8. On the third
        // countable screen at story step 2, the header reads "5 / 8".
        progressIndicator?.max = countable.size + OnboardingBaseActivity.storySteps.size - 1

        // If currentScreen is not countable, indexOf gives -1, so only progressStep counts.
        progressIndicator?.progress =
            countable.indexOf(OnboardingBaseActivity.currentScreen) + 1 + progressStep

        val text = "${countable.indexOf(OnboardingBaseActivity.currentScreen) + 1 + progressStep} / " +
                "${countable.size + OnboardingBaseActivity.storySteps.size - 1}"

        headerText?.text = text
    }

    private fun onStoryClicked(animator: ObjectAnimator) {

        val tag = "${getV2LogTag()} ${OnboardingScreen.V2OnboardingStory} :: Click ::"

        Console.log("$tag Clicked")

        HapticFeedbackUtil.perform(this)

        // Cancelling first stops further progress updates from advancing progressStep once the
        // next screen is shown.
        animator.cancel()

        moveToNextScreen()
    }

    private fun updateScreen() {

        onUiThread {

            Console.log("${updateScreenTag()} START")

            // The content view is set only when the layout is not there yet
            val layoutSet = try {

                // rv1 marks that the onboarding layout is already in place. Any lookup failure is
                // treated as not set.
                findViewById<View>(R.id.rv1) != null

            } catch (e: Throwable) {

                false
            }

            if (!layoutSet) {

                setContentView(R.layout.activity_onboarding)

                val root = findViewById<View>(R.id.root)

                if (root != null) {

                    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->

                        applyRootInsets(view, insets)
                    }

                    ViewCompat.requestApplyInsets(root)
                }

                bindViews()

                // Captures the title height from the freshly inflated layout, before any screen
                // binding changes it.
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

            refreshScreen(2)
        }
    }

    private fun onStoryProgress(
        stepDuration: Int, tag: String, stories: List<OnboardingStory>, viewLayout: Int,
        storyView: TextView, progressCircular: CircularProgressIndicator, btnPrev: ImageView,
        btnChat: ImageView, btnSkip: TextView, continueButtonText: String?, btnNext: ImageView,
        waveRow: LinearLayout, progressBar: LinearLayout, animator: ValueAnimator
    ) {

        val progress = animator.animatedValue as Int
        // For example, with stepDuration 3000 and an animated value of 6500, step is 2.
        val step = progress / stepDuration

        // progressStep moves by at most one per update. If frames skip a step, later updates catch
        // up one at a time.
        if (step > 0 && step != progressStep) {

            progressStep++

            Console.log("$tag Progress = $progress, Step = $progressStep")

            // stories must have more entries than the highest step the animator reaches, or this
            // index goes out of range.
            bindStoryViews(
                viewLayout, storyView, this, progressCircular, btnPrev, btnChat, btnSkip,
                continueButtonText, btnNext, waveRow, progressBar, stories[progressStep]
            )
        }
    }

    private fun startStories(
        stories: List<OnboardingStory>, viewLayout: Int, storyView: TextView,
        progressCircular: CircularProgressIndicator, btnPrev: ImageView, btnChat: ImageView,
        btnSkip: TextView, continueButtonText: String?, btnNext: ImageView, waveRow: LinearLayout,
        progressBar: LinearLayout
    ) {

        // Restarts step counting, which also drives the header numbers in updateProgress.
        progressStep = 0

        bindStoryViews(
            viewLayout, storyView, this, progressCircular, btnPrev, btnChat, btnSkip,
            continueButtonText, btnNext, waveRow, progressBar, stories[0]
        )
    }

    private fun initOnboardingScreen() {

        MainActivity.running.set(false)

        val tag = "${getLogTag()} Init onboarding screen ::"

        Console.log("$tag START")

        // When another activity is on top, that activity is brought back instead of showing
        // onboarding. The splash screen is the exception.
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

                // Reorder-to-front brings an existing instance of that activity forward instead of
                // creating a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

                startActivity(intent)

                return
            }

            Console.log("$tag Top activity is SplashActivity, proceeding with initUI")

            exec({ onInitUiRejected(it) }) { initUi(tag) }

            return
        }

        Console.log("$tag Run first check")

        // Failures are passed to onFirstCheckRejected rather than thrown here.
        exec({ onFirstCheckRejected(it) }) { runFirstCheck(tag) }
    }

    private fun refreshScreen(mode: Int) {

        Console.log("${refreshScreenTag()} START")

        val holder = Ref.ObjectRef<ScreenController>()

        clearScreen()
        resetScreen()

        // Mode 2 binds a story screen. Any other mode binds a question screen.
        if (mode == 2) {

            bindStoryScreen(holder)

        } else {

            bindQuestionScreen(holder)

            when (OnboardingBaseActivity.currentScreen) {

                OnboardingScreen.V2RegistrationTypes -> setupRegistrationTypesScreen()

                OnboardingScreen.V2PromoCode -> setupPromoCodeScreen()

                else -> refreshScreen(2)
            }
        }

        Console.log("${refreshScreenTag()} END")
    }

    private fun onRegistrationTypesContinue() {

        // An analytics failure is only recorded and does not stop navigation.
        try {

            AnalyticsEvent.create()
                .provider(YunoAnalyticsProvider.instance())
                .name("authScreen_registration_types")
                .send()

        } catch (e: Exception) {

            e.recordException()
        }

        val tag = "${getV2LogTag()} ${OnboardingBaseActivity.currentScreen} ::"

        Console.log("$tag START")

        // With a usable token, the flow moves on to the next screen. Otherwise it goes to
        // registration or login, depending on the flow.
        if (checkAccessToken(tag)) {

            val next = OnboardingBaseActivity.screens.indexOf(OnboardingBaseActivity.currentScreen) + 1

            // Guards against the current screen being the last one, or not being in the list at
            // all.
            if (next < OnboardingBaseActivity.screens.size) {

                OnboardingBaseActivity.currentScreen = OnboardingBaseActivity.screens[next]

                updateScreen()

            } else {

                val message = "Unexpected '${OnboardingBaseActivity.currentScreen}' screen' state"

                IllegalStateException(message).recordException()
            }

        } else {

            if (OnboardingManager.isRegistrationFlow()) {

                // An empty name is passed when there is no current screen.
                showRegistration(OnboardingBaseActivity.currentScreen?.screen ?: "")

            } else {

                showLogin(OnboardingBaseActivity.currentScreen?.screen ?: "")
            }
        }
    }
}
