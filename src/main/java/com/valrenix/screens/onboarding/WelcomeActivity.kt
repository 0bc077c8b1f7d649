/*
 * Shows a welcome screen with two buttons and a partly clickable login prompt. onCreate wires each
 * control to a companion helper that receives the activity explicitly. Each button disables itself
 * when tapped. onLoadError and onErrorDismissed re-enable only the secondary button, through
 * runOnUi.
 */
package com.valrenix.screens.onboarding

import utils.AppUtils
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import com.valrenix.screens.YunoActivity

@Deprecated("We have onboarding V2 now")
class WelcomeActivity : YunoActivity() {

    private var loginLinkView: TextView? = null

    /**
     * The flags let the layout draw under the status bar and request dark status bar icons.
     */
    private fun setupTransparentStatusBar() {
        window?.apply {
            decorView?.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }
        // An ARGB value of zero makes the status bar fully transparent, so the layout drawn
        // beneath it shows through.
        window?.statusBarColor = 0x00000000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.welcome)
        setupTransparentStatusBar()

        // Because these are safe calls, a layout without either view gets no listener instead of
        // failing.
        findViewById<LinearLayout>(R.id.getStartedButton)?.setOnClickListener { view -> onGetStartedClicked(this, view) }
        findViewById<LinearLayout>(R.id.secondaryButton)?.setOnClickListener{ view -> onSecondaryButtonClicked(this, view) }

        loginLinkView = findViewById(R.id.loginLink)

        // The span range comes from this string, so it must contain "Login". If it does not,
        // indexOf returns -1 and setSpan rejects the range. For example, a 22-character text with
        // "Login" at index 17 gets a span over 17 to 22.
        val loginText = getString(common.R.string.login_prompt)
        val loginLink = SpannableString(getString(common.R.string.login_prompt))
        // Only the part from "Login" to the end of the text is clickable
        loginLink.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                handleLoginSpanClick(this@WelcomeActivity)
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }, loginText.indexOf("Login"), loginText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        loginLinkView?.text = loginLink
        // Without LinkMovementMethod, the TextView does not pass taps on to the ClickableSpan.
        loginLinkView?.movementMethod = LinkMovementMethod.getInstance()
        loginLinkView?.setHintTextColor(Color.TRANSPARENT)
    }

    companion object {
        private fun onGetStartedClicked(activity: WelcomeActivity, view: View) {
            // Disabling the button blocks repeat taps, and nothing in this class enables this
            // button again.
            view.isEnabled = false
            activity.startGetStarted()
        }

        private fun onSecondaryButtonClicked(activity: WelcomeActivity, view: View) {
            view.isEnabled = false
            AppUtils.runInBackground {
                navigateToNextScreen(activity)
            }
        }

        /**
         * The span's onClick discards this Boolean result.
         */
        private fun handleLoginSpanClick(activity: WelcomeActivity): Boolean {
            return activity.shouldLogin()
        }

        private fun navigateToNextScreen(activity: WelcomeActivity) {
            val destinationScreenNavigationId = R.navigation.nextScreen
            activity.navigateTo(destinationScreenNavigationId)
        }

        private fun enableLayoutAfterLoadError(activity: WelcomeActivity) {
            activity.findViewById<LinearLayout>(R.id.secondaryButton).isEnabled = true
        }

        private fun enableLayoutAfterDismiss(activity: WelcomeActivity) {
            activity.findViewById<LinearLayout>(R.id.secondaryButton).isEnabled = true
        }
    }

    override fun onLoadError(error: Throwable) {
        super.onLoadError(error)
        AppUtils.runOnUi(this) { enableLayoutAfterLoadError(this) }
    }

    override fun onErrorDismissed(e: Throwable?) {
        super.onErrorDismissed(e)

        // A null message becomes the text "null" through toString.
        if (e != null) {
            AppUtils.showMessage(this, e.message.toString())
        }

        AppUtils.runOnUi(this) {enableLayoutAfterDismiss(this)}
    }
}
