package com.valrenix.screens.onboarding

import adapter.OnboardingAdapter
import analytics.AnalyticsTracker
import analytics.getScreenSummaryRes
import analytics.getScreenTitleRes
import android.Manifest
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsCompat
import app.R
import com.dalrovia.analytics.asParam
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.execWithErrorHandler
import com.dalrovia.commons.extensions.highlight
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.core.analytics.yuno.EventType
import com.valrenix.screens.YunoActivity
import onboarding.OnboardingScreen
import question.QuestionType
import app.ui.EdgeToEdgeHelper
import app.ui.HapticFeedbackUtil
import app.ui.OnboardingTextSizingHelper
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import kotlin.jvm.internal.Ref

class OnboardingActivity : OnboardingBaseActivity() {

    companion object {

        @JvmStatic
        val flag: AtomicBoolean = AtomicBoolean()
    }

    /**
     * Registered as a property initializer so it exists before the activity starts. Registering
     * after that point throws. The result callback is empty, so the answer is never read.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Index of the story shown on the story screen. It is compared against the story count before
     * use.
     */
    private var progressStep = 0

    private var titleView: TextView? = null
    private var descriptionView: TextView? = null
    private var continueButton: LinearLayout? = null
    private lateinit var adapter: OnboardingAdapter
    private var backgroundImage: ImageView? = null
    private var contentLayout: RelativeLayout? = null
    /**
     * Answers per screen, keyed by the screen. The key may be null when no screen is current.
     */
    private var selectionsByScreen:
            MutableMap<OnboardingScreen?, MutableSet<OnboardingOption>> = mutableMapOf()

    /**
     * Errors from building the UI go to handleError instead of propagating. In that case the END
     * log line is not written.
     */
    private fun runTracked(logTag: String) {

        execWithErrorHandler({ err ->

            handleError(err)

        }) {

            onLoadFinished(logTag)
        }
    }

    private fun onLoadFinished(logTag: String) {

        initializeUi()

        Console.log("$logTag END")
    }

    /*
     * [question] holds the question shown on the current screen and is shared with the caller.
     */
    private fun setupQuestionScreen(question: Ref.ObjectRef<QuestionType?>) {

        val logTag = questionLogTag() + " V1 ::"

        Console.log("$logTag START")

        // Every branch sets question.element, and the else branch covers the notification screen
        // and any screen not listed.
        when (OnboardingBaseActivity.getFirstScreen()) {

            OnboardingScreen.V2OnboardingReferralScreen -> {

                titleView?.text = getString(QuestionType.ReferralType.question)
                question.element = QuestionType.ReferralType

                backgroundImage?.setImageResource(QuestionType.ReferralType.dottieIcon)
                setDottieBackground(QuestionType.ReferralType.background)
            }

            OnboardingScreen.V2OnboardingKnowledgeScreen -> {

                titleView?.text = getString(QuestionType.KnowledgeRate.question)
                question.element = QuestionType.KnowledgeRate

                backgroundImage?.setImageResource(QuestionType.KnowledgeRate.dottieIcon)
                setDottieBackground(QuestionType.KnowledgeRate.background)
            }

            OnboardingScreen.V2OnboardingReasonScreen -> {

                titleView?.text = getString(QuestionType.ReasonForUsingApp.question)
                question.element = QuestionType.ReasonForUsingApp

                backgroundImage?.setImageResource(QuestionType.ReasonForUsingApp.dottieIcon)
                setDottieBackground(QuestionType.ReasonForUsingApp.background)
            }

            OnboardingScreen.V2OnboardingDailyTargetScreen -> {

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

                // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
                // devices get no prompt. The request is sent every time this branch runs, and the
                // empty callback ignores the result, so a denial does not change the flow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                    permissionLauncher.launch(
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                }
            }
        }

        val selected = question.element

        if (selected != null) {

            adapter = OnboardingAdapter(this, selected)

            val listView: ListView = findViewById(R.id.answers_list)

            listView.setOnItemClickListener { parent, view, position, id ->

                onOptionClicked(this, listView, parent, view, position, id)
            }

            listView.adapter = adapter
        }
    }

    private fun bindScreenContent(description: Ref.ObjectRef<String>) {

        try {

            // An analytics failure is recorded and does not stop the screen from being filled in.
            AnalyticsTracker.builder().event(

                EventType.screenOpened()

            ).screen(

                OnboardingBaseActivity.getFirstScreen()?.screen?.asParam()

            ).send()

        } catch (e: Exception) {

            recordException(e)
        }

        val screen = OnboardingBaseActivity.getFirstScreen()

        if (screen != null) {

            val content = getString(screen.getScreenTitleRes())

            description.element = content

            descriptionView?.text = content.highlight(

                R.color.highlight,

                listOf(

                    "Award-winning",
                    "preisgekrönten"
                )
            )

            val textSizes = OnboardingTextSizingHelper.calculateTextSizes(this)

            // The description uses 80% of textSizes[0].
            descriptionView?.textSize = textSizes[0] * 0.8f
        }

        val textSizes = OnboardingTextSizingHelper.calculateTextSizes(this)

        val primaryImage: ImageView? = findViewById(R.id.primary_image)
        val secondaryText: TextView? = findViewById(R.id.secondary_text)
        val secondaryImage: ImageView? = findViewById(R.id.secondary_image)
        val primaryText: TextView? = findViewById(R.id.primary_text)

        // All three sizes scale from textSizes[2]. For example, 40 gives 36, 34 and 26.
        secondaryText?.textSize = textSizes[2] * 0.9f
        primaryText?.textSize = textSizes[2] * 0.85f
        titleView?.textSize = textSizes[2] * 0.65f

        var secondaryImageRes = R.drawable.secondary_image_default
        var primaryImageRes = R.drawable.primary_image_default

        // Lowercased so "DE" and "de" both match. Every other language uses the default images.
        val language = LocaleManager.obtain().getLanguageCode().lowercase()

        if (language == "de") {

            primaryImageRes = R.drawable.primary_image_de
            secondaryImageRes = R.drawable.secondary_image_de
        }

        primaryImage?.setImageResource(primaryImageRes)
        secondaryImage?.setImageResource(secondaryImageRes)

        secondaryText?.text = getString(R.string.onboarding_secondary_text)
    }

    private fun bindHighlightedTitle(description: Ref.ObjectRef<String>) {
        try {
            AnalyticsTracker.builder()
                .event(EventType.screenOpened())
                .screen(OnboardingBaseActivity.getFirstScreen()?.screen?.asParam())
                .send()
        } catch (e: Exception) {
            recordException(e)
        }

        val screen = OnboardingBaseActivity.getFirstScreen()

        if (screen != null) {
            description.element = getString(screen.getScreenSummaryRes())

            val spannableTitle = SpannableString(description.element)

            // The keywords cover both the English and the German text. indexOf is case-sensitive
            // and finds only the first match, so later repeats of a keyword stay uncoloured.
            for (keyword in listOf("quizzes", "vertiefe", "Wissen", "Quiz")) {
                val colorResId = R.color.highlight
                val startIndex = description.element.indexOf(keyword)

                if (startIndex != -1) {
                    // The span end is exclusive. For example, "Wissen" found at index 10 colours
                    // characters 10 to 15 (end index 16).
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

        // The description size is 1.2% of the screen height, applied as sp by the textSize setter.
        // For example, a height of 2400 px gives 28.8.
        val titleTextSize = (screenMetrics.heightPixels * 0.012).toFloat()

        // On this screen the title is hidden and the coloured description carries the text.
        titleView?.visibility = View.GONE

        descriptionView?.textSize = titleTextSize
    }

    private fun onOptionClicked(
        activity: OnboardingActivity,
        lv: ListView,
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {

        HapticFeedbackUtil.clickFeedback(activity)

        // Continue becomes available only after an answer is picked.
        activity.continueButton?.isEnabled = true

        // This cast relies on the adapter set in setupQuestionScreen being an OnboardingAdapter.
        val adapter = lv.adapter as OnboardingAdapter
        adapter.setSelectedIndex(position)

        when (OnboardingBaseActivity.getFirstScreen()) {

            OnboardingScreen.V2OnboardingReferralScreen -> {

                activity.backgroundImage?.setImageResource(
                    QuestionType.ReferralType.dottieSelected
                )

                // Row 0 on the referral screen adds the promo code step, and any other row removes
                // it. Changing the answer therefore undoes the earlier choice.
                if (position == 0) {
                    activity.insertPromoCodeStep()
                } else {
                    activity.removePromoCodeScreen()
                }
            }

            OnboardingScreen.V2OnboardingKnowledgeScreen -> {

                val knowledgeQuestion = QuestionType.KnowledgeRate
                // The position indexes answersKeys directly, so the list rows must be in the same
                // order as answersKeys. A position outside that range throws.
                val storyKey =
                    knowledgeQuestion.answersKeys[position]

                activity.saveSelectedStory(storyKey)

                activity.backgroundImage?.setImageResource(
                    knowledgeQuestion.dottieSelected
                )
            }

            OnboardingScreen.V2OnboardingReasonScreen -> {

                val reasonQuestion =
                    QuestionType.ReasonForUsingApp

                activity.saveSelectedScreen(
                    reasonQuestion.answersKeys[position]
                )

                activity.backgroundImage?.setImageResource(
                    reasonQuestion.dottieSelected
                )
            }

            OnboardingScreen.V2OnboardingDailyTargetScreen -> {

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

        Console.log(screenLogTag() + " START")

        when (OnboardingBaseActivity.getFirstScreen()) {

            OnboardingScreen.V2AccountScreen,
            OnboardingScreen.V2SignUpScreen,
            OnboardingScreen.V2SignInScreen,
            OnboardingScreen.V2EmailScreen,
            OnboardingScreen.V2PasswordScreen -> {

                // Earlier answers recorded for this screen are dropped before the account flow
                // continues.
                selectionsByScreen[OnboardingBaseActivity.getFirstScreen()]?.clear()

                val user = YunoActivity.currentUser()

                // Only a registered user gets the account setup here. Everyone else is sent to
                // login, and this method shows no screen for them.
                if (user != null && user.isRegistered) {

                    showScreen(question, "", "") { setupAccountScreen() }
                    return
                }

                openLoginScreen()
                return
            }

            OnboardingScreen.V2IntroScreen -> {

                showScreen(question, "", "") { setupIntroScreen() }
                return
            }

            OnboardingScreen.V2OnboardingStartScreen -> {

                val startTag =
                    screenLogTag() + " :: " + OnboardingBaseActivity.getFirstScreen() + " ::"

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
                    screenLogTag() + " " + OnboardingScreen.V2OnboardingStory + " ::"

                Console.log("$storyTag START")

                val stories = OnboardingBaseActivity.getStories()

                exec { logStories(stories, storyTag) }

                // With no stories, the story screen is skipped entirely instead of showing an
                // empty page.
                if (stories.isEmpty()) {

                    moveToNextScreen()
                    return
                }

                if (stories.isNotEmpty() && progressStep < stories.size) {

                    Console.log("$storyTag Stories = $stories")

                    val story = stories[progressStep]
                    val imageRes = story.imageRes
                    val descriptionRes = story.descriptionRes

                    showScreen(question, story.title, "") {
                        setupStoryScreen(descriptionRes, imageRes, stories, storyTag, story)
                    }

                } else {

                    showScreen(question)
                }

                Console.log(
                    screenLogTag() + " " + OnboardingScreen.V2OnboardingStory + " :: END"
                )
                return
            }

            OnboardingScreen.V2OnboardingFactsScreen -> {

                showScreen(question, "", "") { setupFactsScreen() }
                return
            }

            OnboardingScreen.V2OnboardingAwardScreen -> {

                // This holder is shared with bindScreenContent, which sets it to the screen title
                // text.
                val description = Ref.ObjectRef<String>()
                description.element = ""

                val screen = OnboardingBaseActivity.getFirstScreen()

                showScreen(
                    question,
                    if (screen != null) getString(screen.getScreenSummaryRes()) else "",
                    description.element,
                    contentLayout
                ) { bindScreenContent(description) }
                return
            }

            OnboardingScreen.V2OnboardingQuizScreen -> {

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

                // The remote refresh needs an access token. Without one it is skipped and only a
                // warning is logged.
                if (hasAccessToken()) {

                    try {

                        // A failure while refreshing is recorded, and the screen is still shown.
                        exec { refreshRemoteUser() }

                    } catch (e: Exception) {

                        recordException(e)
                    }

                } else {

                    Console.warning(
                        screenLogTag() + " " + OnboardingScreen.V2PersonalizeStartScreen +
                                " :: Skipping remote user refresh, access token unavailable"
                    )
                }

                showScreen(question, "", "") { setupPersonalizeStartScreen() }
            }

            OnboardingScreen.V2PersonalizeGreetingScreen -> {

                val user = YunoActivity.currentUser()

                val message = if (user?.name != null) {

                    // The leading space separates the name from the text before it only when a
                    // name exists.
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

            else -> {}
        }
    }

    /**
     * The insets are returned unconsumed, so child views still receive them.
     */
    private fun applyRootInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {

        logInsets(insets, "OnboardingActivity - rootLayout (updateScreen)")

        val config = EdgeToEdgeHelper.PaddingConfig()

        EdgeToEdgeHelper.applyPadding(
            view,
            EdgeToEdgeHelper.calculatePadding(insets, config),
            "OnboardingActivity - rootLayout (updateScreen)",
            true
        )

        return insets
    }
}
