/*
 * Welcome screen that shows an agreement line with two link spans, a continue button that opens
 * registration, and a login button that starts the login flow. A launch with the SHOW_LOGIN_BUNDLE
 * extra set to true skips the layout, goes straight to login and closes. The loading flag is
 * written only on the UI thread through setLoading. It disables continue, shows the progress
 * indicator, and blocks link taps and back. Login errors reset it, a successful magic login stores
 * the first-story flag and goes home, and window insets are turned into root padding.
 */
package com.valrenix.screens.onboarding

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.toast
import com.dalrovia.commons.logging.Console
import com.valrenix.core.settings.SettingsManager
import com.valrenix.screens.YunoActivity
import app.R
import localization.R as LocalizationR
import app.ui.EdgeToEdgeHelper
import app.ui.HapticFeedbackUtil

class WelcomeActivityV2 : YunoActivity() {

    private var titleView: TextView? = null
    private var logoView: ImageView? = null
    private var progressIndicator: CircularProgressIndicator? = null

    private var loading: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {

        // Both system bars use the light style with the welcome background color as their fixed
        // color.
        val windowColor = ContextCompat.getColor(this, R.color.welcome_background)

        enableEdgeToEdge(

            statusBarStyle = SystemBarStyle.light(windowColor, windowColor),

            navigationBarStyle = SystemBarStyle.light(windowColor, windowColor),
        )

        super.onCreate(savedInstanceState)

        Console.log("Account flow :: WelcomeActivityV2.onCreate")

        val bundle = intent.extras

        // Missing extras yield null, which fails the check. The early return skips setContentView
        // and every view lookup below.
        if (bundle?.getBoolean("SHOW_LOGIN_BUNDLE", false) == true) {

            goToLogin()

            finish()

            return
        }

        setContentView(R.layout.activity_welcome_v2)

        window.decorView.findViewById<View?>(android.R.id.content)?.let { root ->

            ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->

                applyInsets(view = view, insets = insets)
            }

            // Requests an initial inset pass so the padding is applied before the first change
            // arrives.
            ViewCompat.requestApplyInsets(root)
        }

        titleView = findViewById(R.id.agreement_text)

        // Build the agreement text with two clickable spans
        val totalLine = getString(LocalizationR.string.agreement_prefix) + " " +
                getString(LocalizationR.string.retention_policy) + " " +
                getString(LocalizationR.string.agreement_and) + " " +
                getString(LocalizationR.string.terms_of_service)

        val spannable = SpannableString(totalLine)

        val retentionClick = object : ClickableSpan() {

            override fun onClick(widget: View) {

                // Taps are ignored while loading, so no browser opens during login.
                if (!loading) {

                    val link = getString(LocalizationR.string.retention_policy_url)

                    openUrl(link)
                }
            }

            override fun updateDrawState(ds: TextPaint) {

                super.updateDrawState(ds)

                ds.isUnderlineText = true
                ds.isFakeBoldText = true
            }
        }

        val termsClick = object : ClickableSpan() {

            override fun onClick(widget: View) {

                if (!loading) {

                    val link = getString(LocalizationR.string.terms_of_service_url)

                    openUrl(link)
                }
            }

            override fun updateDrawState(ds: TextPaint) {

                super.updateDrawState(ds)

                ds.isUnderlineText = true
                ds.isFakeBoldText = true
            }
        }

        val retentionClickable = getString(LocalizationR.string.retention_policy)
        // indexOf finds the first match. With a 10-character prefix that doesn't contain the link
        // text, the span starts at 11 and ends at 11 plus the link length.
        val startRetention = totalLine.indexOf(retentionClickable)

        spannable.setSpan(

            retentionClick,
            startRetention,
            startRetention + retentionClickable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val endTerms = getString(LocalizationR.string.terms_of_service)
        // Same lookup for the terms text, which the line places last.
        val startTerms = totalLine.indexOf(endTerms)

        spannable.setSpan(

            termsClick,
            startTerms,
            startTerms + endTerms.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        titleView?.run {

            text = spannable
            movementMethod = LinkMovementMethod.getInstance()
            setHintTextColor(0)
        }

        // Continue and login are looked up as nullable, so a layout without them just gets no
        // listener.
        findViewById<LinearLayout?>(R.id.continue_button)?.setOnClickListener { button ->

            onContinueClicked(button = button)
        }

        findViewById<LinearLayout?>(R.id.login_button)?.setOnClickListener { button ->

            onLoginClicked(button = button)
        }

        progressIndicator = findViewById(R.id.progress_indicator)
        logoView = findViewById(R.id.logo)

        // Tapping the logo goes through onHelpClicked, which closes the screen the same way back
        // does.
        logoView?.setOnClickListener { button ->

            onHelpClicked(button = button)
        }
    }

    override fun onBack() {

        // Back does nothing while loading is true.
        if (!loading) {

            finish()
        }
    }

    override fun handleRegistrationError(e: Throwable?) {

        super.handleRegistrationError(e)

        e?.let {

            toast(it.message.toString())
        }

        // Clears loading and re-enables login, which brings back continue and hides the spinner.
        onUiThread {

            showLoginButton(v = this@WelcomeActivityV2)
        }
    }

    /**
     * Re-enables only the login button and leaves loading as it is, so continue stays disabled and
     * the spinner stays visible.
     */
    fun onHeartsError(error: Throwable) {

        onUiThread {

            enableLoginButton(v = this@WelcomeActivityV2)
        }
    }

    override fun onMagicLoginResult(success: Boolean) {

        super.onMagicLoginResult(success = success)

        if (success) {

            exec {

                val shouldShowFirstStory = true

                // The same settings key the onboarding base activity sets before going home.
                SettingsManager.obtain().putValue("SHOULD_SHOW_FIRST_STORY", shouldShowFirstStory)

                goToHome(fromOnboardingResults = true)
            }
        }
    }

    override val isBackEnabled: Boolean = true

    override fun onDestroy() {

        super.onDestroy()

        Console.log("Account flow :: WelcomeActivityV2.onDestroy")
    }

    private fun onLoginClicked(button: View) {

        HapticFeedbackUtil.clickFeedback(this)

        // The button is disabled at once, before the posted loading change runs, so a second tap
        // can't start the flow twice.
        button.isEnabled = false
        setLoading(value = true)

        exec {

            startNextStep(v = this@WelcomeActivityV2)
        }
    }

    private fun openUrl(link: String) {

        try {

            val intent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(link) }

            startActivity(intent)

        } catch (e: Exception) {

            // Failures such as no app to open the link are recorded only and never shown to the
            // user.
            recordException(e)
        }
    }

    private fun onContinueClicked(button: View) {

        HapticFeedbackUtil.clickFeedback(this)

        // Nothing here re-enables it. Only applyLoading(false) touches the continue button, not
        // this one.
        button.isEnabled = false

        goToRegistration()
    }

    private fun enableLoginButton(v: WelcomeActivityV2) {

        // A non-null lookup: this expects the login button to be in the layout.
        v.findViewById<LinearLayout>(R.id.login_button).isEnabled = true
    }

    private fun showLoginButton(v: WelcomeActivityV2) {

        v.setLoading(value = false)

        v.findViewById<LinearLayout>(

            R.id.login_button

        ).isEnabled = true
    }

    private fun setLoading(value: Boolean) {

        val v = this@WelcomeActivityV2

        // Posting to the UI thread keeps every write to loading on that thread, whatever thread
        // setLoading is called from.
        onUiThread {

            applyLoading(v, value)
        }
    }

    private fun applyLoading(v: WelcomeActivityV2, value: Boolean) {

        // Written on the UI thread. Span taps and onBack read this flag there.
        v.loading = value

        // true disables continue and shows the indicator, and false reverses both.
        if (value) {

            v.findViewById<LinearLayout?>(

                R.id.continue_button

            )?.isEnabled = false

            v.progressIndicator?.visibility = View.VISIBLE

        } else {

            v.findViewById<LinearLayout?>(

                R.id.continue_button

            )?.isEnabled = true

            v.progressIndicator?.visibility = View.GONE
        }
    }

    private fun onHelpClicked(button: View) {

        HapticFeedbackUtil.clickFeedback(this)
        onBack()
    }

    private fun startNextStep(v: WelcomeActivityV2) {

        v.startLoginFlow(R.string.login_title)
    }

    private fun applyInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {

        val info = EdgeToEdgeHelper.DeviceInfo()
        // Padding comes from the insets plus device info and is set on the content root.
        val padding = EdgeToEdgeHelper.computePadding(insets, info)

        EdgeToEdgeHelper.applyPadding(view, padding, "WelcomeActivityV2", false)

        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }
}
