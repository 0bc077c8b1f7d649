/*
 * Shows a password-reset form with an email field that is checked on every edit, a submit button
 * that is enabled only for a valid address, and a legal notice with two tappable links. Submitting
 * hides the keyboard, disables the form and passes the email to AccessTokenManager together with
 * ResetCallback. The callback re-enables the form and then either reveals the success layout or
 * shows an error dialog whose action goes to login. emailValid is the state shared between the
 * text watcher and the submit button. A successful magic login sets a settings flag and opens
 * home.
 */
package com.valrenix.screens.account

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dalrovia.commons.authentification.exception.GoogleCredentialsInUseException
import com.dalrovia.commons.extensions.execute
import com.dalrovia.commons.extensions.hideKeyboard
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.core.settings.SettingsManager
import com.valrenix.screens.YunoActivity
import app.async.ResultHandler
import validation.InputValidator
import app.R as AppR
import com.valrenix.design.R as DesignR
import localization.R as LocalizationR

class ForgotPasswordActivity : YunoActivity() {

    /**
     * Written only by EmailTextWatcher and read by updateSubmitEnabled; starting at false keeps
     * submit disabled until the first valid edit.
     */
    private var emailValid = false
    private var cancelButton: LinearLayout? = null
    private var emailLayout: TextInputLayout? = null
    private var loadingLayout: ConstraintLayout? = null
    private var submitButton: LinearLayout? = null
    private var backButton: LinearLayout? = null
    private var emailInput: TextInputEditText? = null
    private var legalText: TextView? = null

    /**
     * One handler instance is reused for every reset request this screen sends.
     */
    private val resetCallback = ResetCallback()

    private val emailWatcher = EmailTextWatcher()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(AppR.layout.activity_forgot_password)

        bindViews()
    }

    /**
     * Runs the base behavior first and then always calls goToLogin; both the back and cancel
     * buttons come through here.
     */
    override fun navigateBack() {
        super.navigateBack()

        goToLogin()
    }

    /**
     * Only a successful result does anything: the settings write and the home navigation run
     * inside execute.
     */
    override fun onMagicLoginResult(isLogged: Boolean) {

        super.onMagicLoginResult(isLogged)

        if (isLogged) {

            execute {

                markFirstStoryShown()
            }
        }
    }

    private fun bindViews() {

        submitButton = findViewById(AppR.id.submit_button)
        backButton = findViewById(AppR.id.back_button)
        emailLayout = findViewById(DesignR.id.email_layout)
        emailInput = findViewById(DesignR.id.email_input)
        cancelButton = findViewById(DesignR.id.cancel_button)
        // Hidden at start; showSuccessView makes it visible only after a request succeeds.
        loadingLayout = findViewById(AppR.id.success_layout)
        loadingLayout?.visibility = View.GONE

        backButton?.setOnClickListener { navigateBack() }

        submitButton?.setOnClickListener {

            hideKeyboard(it)

            // The button is enabled only after the watcher has accepted this text, so a disabled
            // button never reaches this call.
            requestPasswordReset(emailInput?.text.toString())
        }

        cancelButton?.setOnClickListener {

            navigateBack()
        }

        // The watcher fires only on edits, so the initial button state has to be applied
        // separately below.
        emailInput?.addTextChangedListener(emailWatcher)

        setupLegalText()

        // emailValid is still false here, so the button starts disabled.
        updateSubmitEnabled()
    }

    private fun setupLegalText() {

        legalText = findViewById(AppR.id.legal_text)

        val terms = getString(LocalizationR.string.legal_notice)
        val tosLabel = getString(LocalizationR.string.terms_of_service)
        val and = getString(LocalizationR.string.and_separator)
        val privacyLabel = getString(LocalizationR.string.privacy_policy)

        // The link ranges below come from searching this joined string, so the single spaces used
        // as separators affect the offsets.
        val fullText = "$terms $tosLabel $and $privacyLabel"

        val spannable = SpannableString(fullText)

        val tosClickable = object : ClickableSpan() {

            override fun onClick(view: View) {

                openLink(getString(LocalizationR.string.terms_of_service_url))
            }

            override fun updateDrawState(ds: TextPaint) {

                super.updateDrawState(ds)

                // super applies the link color, and the underline is added on top of it.
                ds.isUnderlineText = true
            }
        }

        val privacyClickable = object : ClickableSpan() {

            override fun onClick(view: View) {

                openLink(getString(LocalizationR.string.privacy_policy_url))
            }

            override fun updateDrawState(ds: TextPaint) {

                super.updateDrawState(ds)

                ds.isUnderlineText = true
            }
        }

        // indexOf returns the first match, so the span lands on an earlier copy if the notice
        // contains the same words; e.g. notice "See" and label "Terms" give start 4 and end 9.
        val tosStart = fullText.indexOf(tosLabel)
        val tosEnd = tosStart + tosLabel.length

        spannable.setSpan(tosClickable, tosStart, tosEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The same first-match rule applies, so a privacy label that also appears earlier in the
        // text gets its span there.
        val privStart = fullText.indexOf(privacyLabel)
        val privEnd = privStart + privacyLabel.length

        spannable.setSpan(privacyClickable, privStart, privEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        legalText?.text = spannable
        // Without LinkMovementMethod, taps never reach the ClickableSpan onClick methods.
        legalText?.movementMethod = LinkMovementMethod.getInstance()
        legalText?.setHintTextColor(Color.TRANSPARENT)
    }

    private fun openLink(url: String) {

        // ACTION_VIEW lets the system choose the app that handles the parsed URL.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

        startActivity(browserIntent)
    }

    /**
     * Disables the form before the call so a second tap cannot send another request. The catch
     * only covers exceptions thrown synchronously by requestPasswordReset; failures reported later reach
     * resetCallback.onError instead.
     */
    private fun requestPasswordReset(email: String) {

        setLoading(true)

        try {

            AccessTokenManager.obtain().requestPasswordReset(email, resetCallback)

        } catch (e: Exception) {

            // In this path the form is re-enabled without any dialog being shown.
            e.recordException()

            setLoading(false)
        }
    }

    /**
     * Posts through onUiThread so both the click handler and the ResetCallback paths can call it.
     */
    private fun setLoading(loading: Boolean) {

        onUiThread {

            if (loading) {

                submitButton?.isEnabled = false
                emailInput?.isEnabled = false

            } else {

                // Re-enabling restores the button from emailValid rather than forcing it on.
                updateSubmitEnabled()
                emailInput?.isEnabled = true
            }
        }
    }

    private fun showErrorDialog() {

        // Title and message use the same string resource.
        val title = getString(LocalizationR.string.password_reset_failed)

        val message = getString(LocalizationR.string.password_reset_failed)

        // The dialog's action returns the user to login.
        showErrorMessage(title, message) { goToLogin() }
    }

    private fun showSuccessView() {

        onUiThread {

            loadingLayout?.visibility = View.VISIBLE
        }
    }

    private fun updateSubmitEnabled() {

        submitButton?.isEnabled = emailValid
    }

    private fun markFirstStoryShown() {

        SettingsManager.obtain().putValue("SHOULD_SHOW_FIRST_STORY", true)

        goToHome(true)
    }

    /**
     * Only afterTextChanged does work; the other two methods are empty but required by
     * TextWatcher.
     */
    private inner class EmailTextWatcher : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {

            val email = s.toString()

            if (InputValidator.isValidEmailAddress(email)) {

                emailLayout?.error = null

                emailValid = true

            } else {

                // Any text that fails validation shows this error, including an empty field after
                // the text is erased.
                emailLayout?.error = getString(LocalizationR.string.invalid_email)

                emailValid = false
            }

            updateSubmitEnabled()
        }
    }

    /**
     * The result type is Unit, so success carries no data, only the signal.
     */
    private inner class ResetCallback : ResultHandler<Unit> {

        override fun onSuccess(response: Unit) {

            showRequestSuccess()
        }

        override fun onError(error: Throwable) {

            // This branch shows its own message and does not call setLoading(false), so the form
            // stays disabled while the dialog leads to login.
            if (error is GoogleCredentialsInUseException) {
                onUiThread {
                    val title = getString(LocalizationR.string.password_reset_failed)
                    val message = getString(LocalizationR.string.google_credentials_in_use)
                    showErrorMessage(title, message) { goToLogin() }
                }
            } else {
                // Every other error re-enables the form and shows the generic failure dialog.
                showRequestError()
            }
        }
    }

    private fun showRequestSuccess() {

        // The form is re-enabled before the success layout is shown.
        setLoading(false)

        showSuccessView()
    }

    private fun showRequestError() {

        setLoading(false)

        showErrorDialog()
    }
}
