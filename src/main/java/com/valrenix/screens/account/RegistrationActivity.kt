/*
 * A three-step sign-up screen asks for a display name, then an email, then a password, and finally
 * sends the email and password as credentials for registration. bindViews wires the name step. Its
 * submit click calls updateStep, which rebinds the same button to move from the email step to the
 * password step and then to submitRegistration. The registration result comes back through
 * registrationCallback. On success it goes to completeAuthentication, which reloads the user and
 * navigates on; on failure it goes to handleRegistrationError, which shows a toast or a dialog.
 * The flags loading, emailStep, stepReady, emailValid and passwordValid are shared across these
 * methods and together decide which controls are enabled.
 */
package com.valrenix.screens.account

import app.analytics.AnalyticsProviders
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.auth.Credentials
import app.async.ResultHandler
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dalrovia.commons.authentification.exception.CredentialsInUseException
import com.dalrovia.commons.authentification.exception.CredentialsInvalidException
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.api.managers.fcm.FcmDeviceManager
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.core.analytics.yuno.EventType
import com.valrenix.core.settings.SettingsManager
import com.valrenix.design.DesignResourceIds
import com.valrenix.screens.YunoActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder as DialogBuilder
import localization.QuizStringResources
import resources.ResourceIds
import app.models.auth.AccessToken
import app.ui.HapticFeedbackUtil
import validation.InputValidator

class RegistrationActivity : YunoActivity() {

    private var loginLink: LinearLayout? = null

    private var submitButton: LinearLayout? = null

    private var loadingIndicator: CircularProgressIndicator? = null

    /**
     * Set only inside setLoading's UI-thread block; while true, the terms links ignore clicks and
     * onBack does nothing.
     */
    private var loading: Boolean = false

    private var nameLayout: TextInputLayout? = null

    private var emailLayout: TextInputLayout? = null

    private var passwordLayout: TextInputLayout? = null

    private var termsText: TextView? = null

    /**
     * True only while the email step is shown. It is false both in the name step and in the
     * password step, and stepReady tells those two apart.
     */
    private var emailStep = false

    private var descriptionText: TextView? = null

    private var emailInput: TextInputEditText? = null

    private var passwordInput: TextInputEditText? = null

    private var nameInput: TextInputEditText? = null

    private var emailValid = false

    private var passwordValid = false

    /**
     * Stays false during the name step, so the email and password watchers cannot change the
     * submit button before updateStep first runs.
     */
    private var stepReady = false

    private var backButton: LinearLayout? = null

    private var helperText: TextView? = null

    private var progressBar: LinearProgressIndicator? = null

    private var switchModeText: TextView? = null

    private var extraLayout: LinearLayout? = null

    /**
     * Holds the credentials of the last registration attempt; onSuccess treats a null value here
     * as an error.
     */
    private var credentials: Credentials? = null

    /**
     * Receives the outcome of registerWithCredentials; UI changes are posted with
     * AsyncExecutor.onUiThread.
     */
    private val registrationCallback = object : ResultHandler<AccessToken> {

        override fun onError(error: Throwable) {

            handleRegistrationError(error)

            AsyncExecutor.onUiThread(this@RegistrationActivity) {

                // handleRegistrationError already resets loading; this also hides the indicator
                // that the password-step submit made visible.
                loadingIndicator?.visibility = View.GONE

                setLoading(false)
            }
        }

        // The three checks are independent. With both credentials and payload set, authentication
        // completes without push registration; a null in either one is routed to
        // handleRegistrationError with its own message.
        override fun onSuccess(payload: AccessToken?) {

            if (credentials != null) {

                if (payload != null) {

                    completeAuthentication(false)
                }
            }

            if (credentials == null) {

                handleRegistrationError(IllegalStateException("Null credentials after registration"))

                AsyncExecutor.onUiThread(this@RegistrationActivity) {

                    setLoading(false)
                }
            }

            if (payload == null) {

                handleRegistrationError(IllegalStateException("Obtained null access token"))

                AsyncExecutor.onUiThread(this@RegistrationActivity) {

                    setLoading(false)
                }
            }
        }
    }

    private val nameWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        // Shows an error only when the trimmed name is exactly one character. The button rule is
        // separate: "Jo" has length 2 and enables submit, while "J" shows the error and disables
        // it.
        override fun afterTextChanged(s: Editable?) {

            val nameTrimmed = s.toString().trim()

            if (nameTrimmed.length == 1) {

                nameLayout?.error = getString(QuizStringResources.QuizStringKeys.name_too_short)

            } else {

                nameLayout?.error = null
            }

            submitButton?.isEnabled = s.toString().count() >= 2
        }
    }

    private fun bindViews() {

        loginLink = findViewById(ResourceIds.Id.login_link)
        submitButton = findViewById(ResourceIds.Id.submit_button)
        loadingIndicator = findViewById(ResourceIds.Id.loading_indicator)
        nameLayout = findViewById(DesignResourceIds.ValueResources.name_layout)
        switchModeText = findViewById(ResourceIds.Id.switch_mode_text)
        emailLayout = findViewById(DesignResourceIds.ValueResources.email_layout)
        nameInput = findViewById(DesignResourceIds.ValueResources.name_input)
        emailInput = findViewById(DesignResourceIds.ValueResources.email_input)
        backButton = findViewById(DesignResourceIds.ValueResources.back_button)
        passwordLayout = findViewById(DesignResourceIds.ValueResources.password_layout)
        extraLayout = findViewById(DesignResourceIds.ValueResources.extra_layout)
        passwordInput = findViewById(DesignResourceIds.ValueResources.password_input)
        progressBar = findViewById(DesignResourceIds.ValueResources.progress_bar)
        descriptionText = findViewById(DesignResourceIds.ValueResources.description_text)
        helperText = findViewById(DesignResourceIds.ValueResources.helper_text)
        // The bar tracks the three steps: name = 1, email = 2, password = 3 (updateStep sets 2 or
        // 3).
        progressBar?.setMax(3)
        progressBar?.setProgress(1)
        nameInput?.addTextChangedListener(nameWatcher)

        // In the name step a click only moves to the email step; updateStep replaces this listener
        // with the one that handles the later steps.
        submitButton?.setOnClickListener { view ->

            HapticFeedbackUtil.clickFeedback(this)

            AsyncExecutor.hideKeyboard(this, view)

            emailStep = true

            updateStep()
        }

        // The watcher fires only on edits, so the initial enabled state is derived here from
        // whatever text the field already holds, using the same length-2 rule.
        nameInput?.text.toString().count().let {

            submitButton?.isEnabled = it >= 2
        }

        // The link disables itself and sets loading, which locks all inputs before goToLogin runs
        // off the UI thread.
        loginLink?.setOnClickListener {

            HapticFeedbackUtil.clickFeedback(this)

            loginLink?.isEnabled = false

            setLoading(true)

            AsyncExecutor.runAsync {

                goToLogin()
            }
        }

        findViewById<LinearLayout>(DesignResourceIds.ValueResources.back_button).setOnClickListener {

            HapticFeedbackUtil.clickFeedback(this)

            onBack()
        }

        setupTermsText()

        emailInput?.addTextChangedListener(emailWatcher)
        passwordInput?.addTextChangedListener(passwordWatcher)

        // The end icon toggles password masking; any exception thrown while attaching the listener
        // is swallowed, so the screen still opens.
        passwordLayout?.let { layout ->

            try {

                layout.setEndIconOnClickListener {

                    HapticFeedbackUtil.clickFeedback(this)

                    togglePasswordVisibility(layout)
                }

            } catch (e: Throwable) {

                // Failures while attaching the end icon listener are ignored
            }
        }

        // Records a page view for the name step; analytics failures are reported through
        // recordException instead of being thrown.
        try {

            AnalyticsProviders.getCoreAnalytics().target(EventType.pageViewEvent())
                .event("authScreen_name_v2")
                .send()

        } catch (e: Exception) {

            AsyncExecutor.recordException(e)
        }
    }

    /**
     * The email text is used as the username. credentials is stored before the request so that
     * registrationCallback can check it. Submit is disabled first, so another tap cannot start a
     * second request while this one runs.
     */
    private fun submitRegistration() {

        val extractedUsername = emailInput?.text.toString()
        val providedPassword = passwordInput?.text.toString()

        val newCredentials = Credentials(

            extractedUsername,
            providedPassword
        )

        credentials = newCredentials

        submitButton?.isEnabled = false

        AccessTokenManager.obtain().registerWithCredentials(newCredentials, registrationCallback)

        AsyncExecutor.onUiThread(this) {

            setLoading(true)
        }
    }

    private val passwordWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        // Updates passwordValid on every edit; the flag only reaches the button through
        // updateSubmitEnabled, and only once stepReady is set.
        override fun afterTextChanged(s: Editable?) {

            if (InputValidator.isValidPassword(s.toString())) {

                passwordLayout?.error = null

                passwordValid = true

            } else {

                passwordLayout?.error = getString(QuizStringResources.QuizStringKeys.invalid_password)

                passwordValid = false
            }

            updateSubmitEnabled()
        }
    }

    private val emailWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        // Same pattern as the password watcher, using isValidEmail and the emailValid flag.
        override fun afterTextChanged(s: Editable?) {

            if (InputValidator.isValidEmail(s.toString())) {

                emailLayout?.error = null

                emailValid = true

            } else {

                emailLayout?.error = getString(QuizStringResources.QuizStringKeys.invalid_email)

                emailValid = false
            }

            updateSubmitEnabled()
        }
    }

    /**
     * Does nothing before updateStep has run. After that, emailStep selects the flag: the email
     * step uses emailValid and the password step uses passwordValid.
     */
    private fun updateSubmitEnabled() {

        if (stepReady) {

            if (emailStep) {

                submitButton?.isEnabled = emailValid

            } else {

                submitButton?.isEnabled = passwordValid
            }
        }
    }

    private fun setupTermsText() {

        termsText = findViewById(ResourceIds.Id.terms_text)

        // The four strings are joined with single spaces, for example "prefix terms and privacy".
        // The spans below locate their labels with indexOf, which returns the first match in this
        // joined text.
        val fullText = getString(QuizStringResources.QuizStringKeys.terms_prefix) + " " +
                getString(QuizStringResources.QuizStringKeys.terms_of_use) + " " +
                getString(QuizStringResources.QuizStringKeys.terms_and) + " " +
                getString(QuizStringResources.QuizStringKeys.privacy_policy)

        val spannable = SpannableString(fullText)

        val termsClickable = object : ClickableSpan() {

            override fun onClick(widget: View) {

                // Link clicks are ignored while a request is in progress.
                if (!loading) {

                    val url = getString(QuizStringResources.QuizStringKeys.terms_of_use_url)

                    openUrl(url)
                }
            }

            override fun updateDrawState(ds: TextPaint) {

                super.updateDrawState(ds)

                ds.isUnderlineText = true
            }
        }

        val privacyClickable = object : ClickableSpan() {

            override fun onClick(widget: View) {

                if (!loading) {

                    val url = getString(QuizStringResources.QuizStringKeys.privacy_policy_url)

                    openUrl(url)
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }

        val termsOfUseLabel = getString(QuizStringResources.QuizStringKeys.terms_of_use)

        // The span covers from the first index of the label to that index plus the label's length,
        // with exclusive ends so that text typed at the edges is not linked.
        spannable.setSpan(
            termsClickable,
            fullText.indexOf(termsOfUseLabel),
            fullText.indexOf(termsOfUseLabel) + termsOfUseLabel.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val privacyPolicyLabel = getString(QuizStringResources.QuizStringKeys.privacy_policy)

        spannable.setSpan(
            privacyClickable,
            fullText.indexOf(privacyPolicyLabel),
            fullText.indexOf(privacyPolicyLabel) + privacyPolicyLabel.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        termsText?.text = spannable

        // LinkMovementMethod is what makes the ClickableSpans respond to taps inside a plain
        // TextView.
        termsText?.movementMethod = LinkMovementMethod.getInstance()

        // An ARGB value of 0 is fully transparent, so no hint is drawn.
        termsText?.setHintTextColor(0)
    }

    private fun openUrl(url: String) {

        // ACTION_VIEW with the parsed URI leaves it to the system to choose the app that opens the
        // link.
        val intent = Intent(Intent.ACTION_VIEW)

        intent.data = Uri.parse(url)

        startActivity(intent)
    }

    /**
     * The state change is posted to the UI thread, so loading flips when the block runs, not when
     * this method is called.
     */
    private fun setLoading(isLoading: Boolean) {

        AsyncExecutor.onUiThread(this) {

            loading = isLoading

            if (isLoading) {

                backButton?.isEnabled = false
                loginLink?.isEnabled = false
                submitButton?.isEnabled = false
                nameInput?.isEnabled = false
                emailInput?.isEnabled = false
                passwordInput?.isEnabled = false
                loadingIndicator?.visibility = View.VISIBLE

            } else {

                backButton?.isEnabled = true
                loginLink?.isEnabled = true
                // The submit button is not simply re-enabled; it is re-derived from the validity
                // flags, so an invalid field keeps it disabled after a failed request.
                updateSubmitEnabled()
                nameInput?.isEnabled = true
                emailInput?.isEnabled = true
                passwordInput?.isEnabled = true
                loadingIndicator?.visibility = View.GONE
            }
        }
    }

    /**
     * Runs when entering the email step and again when entering the password step; emailStep must
     * already be set for the target step.
     */
    private fun updateStep() {

        try {

            // Sends a separate page view for each step, with the same swallow-and-record handling
            // as the name step.
            if (emailStep) {

                AnalyticsProviders.getCoreAnalytics().target(EventType.pageViewEvent())
                    .event("authScreen_email_v2")
                    .send()

            } else {

                AnalyticsProviders.getCoreAnalytics().target(EventType.pageViewEvent())
                    .event("authScreen_password_v2")
                    .send()
            }

        } catch (e: Exception) {

            AsyncExecutor.recordException(e)
        }

        // Submit stays disabled until the next edit in the visible field runs updateSubmitEnabled.
        submitButton?.isEnabled = false

        // Rebinds back to onBack; the listener set in bindViews already does the same.
        backButton?.setOnClickListener {

            HapticFeedbackUtil.clickFeedback(this)

            onBack()
        }

        switchModeText?.text =

            if (emailStep) {

                getString(QuizStringResources.QuizStringKeys.email_step_label)

            } else {

                getString(QuizStringResources.QuizStringKeys.password_step_label)
            }

        val description =

            if (emailStep) {

                // The email-step description is formatted with the name typed in the first step.
                getString(QuizStringResources.QuizStringKeys.email_step_description, nameLayout?.editText?.text.toString())

            } else {

                getString(QuizStringResources.QuizStringKeys.password_step_description)
            }

        descriptionText?.text = description

        // Only one of the email and password layouts is visible at a time.
        emailLayout?.visibility = if (emailStep) View.VISIBLE else View.GONE

        passwordLayout?.visibility = if (emailStep) View.GONE else View.VISIBLE

        progressBar?.setProgress(if (emailStep) 2 else 3)

        // Example: in the email step, a tap sets emailStep to false and re-enters updateStep to
        // show the password step; in the password step, a tap saves the name when it is non-empty
        // and then submits the registration.
        submitButton?.setOnClickListener { view ->

            HapticFeedbackUtil.clickFeedback(this)

            AsyncExecutor.hideKeyboard(this, view)

            // The email step is followed by the password step, which submits the registration
            if (emailStep) {

                emailStep = false

                updateStep()

            } else {

                val presentationName = nameLayout?.editText?.text.toString()

                if (AsyncExecutor.isNotEmpty(presentationName)) {

                    savePresentationName(presentationName)
                }

                loadingIndicator?.visibility = View.VISIBLE

                submitRegistration()
            }
        }

        // Set only after all the step views are configured, which is what lets the watchers start
        // driving the submit button.
        stepReady = true

        // Swaps the name step's container for the shared email and password container.
        findViewById<LinearLayout>(ResourceIds.Id.step_container).visibility = View.VISIBLE
        findViewById<LinearLayout>(ResourceIds.Id.name_container).visibility = View.GONE
    }

    /**
     * The toast appears only when an error object is given, but the login link is re-enabled in
     * either case.
     */
    private fun showError(throwable: Throwable?, message: Int) {

        if (throwable != null) {

            AsyncExecutor.toast(this, getString(message))
        }

        AsyncExecutor.onUiThread(this) {

            loginLink?.isEnabled = true
        }
    }

    private fun showErrorDialog(message: String, logoutLabel: String) {

        AsyncExecutor.onUiThread(this) {

            // The dialog uses message as the title and logoutLabel as the body; its single button
            // dismisses the dialog and goes to login.
            DialogBuilder(this)
                .setTitle(message)
                .setMessage(logoutLabel)
                .setPositiveButton(getString(QuizStringResources.QuizStringKeys.log_in)) { dialog, _ ->

                    dialog.dismiss()

                    goToLogin()
                }
                .setCancelable(true)
                .show()
        }
    }

    /**
     * Loading is cleared first so the form is usable again. Then the exception type picks the
     * feedback: offline and unknown errors give the generic toast, invalid credentials give a
     * specific toast, and credentials already in use give a dialog that offers login.
     */
    override fun handleRegistrationError(throwable: Throwable?) {

        super.handleRegistrationError(throwable)

        setLoading(false)

        when (throwable) {

            is OfflineException -> {

                showError(throwable, QuizStringResources.QuizStringKeys.generic_error)
            }

            is CredentialsInvalidException -> {

                showError(throwable, QuizStringResources.QuizStringKeys.invalid_credentials)
            }

            is CredentialsInUseException -> {

                val message = getString(QuizStringResources.QuizStringKeys.credentials_in_use_title)
                val logoutLabel = getString(QuizStringResources.QuizStringKeys.credentials_in_use_message)

                showErrorDialog(message, logoutLabel)
            }

            else -> {

                showError(throwable, QuizStringResources.QuizStringKeys.generic_error)
            }
        }
    }

    /**
     * The name goes to the server with the registration, in the onboarding profile.
     */
    private fun savePresentationName(name: String) {

        OnboardingManager.obtain().getCategoryStats().name = name
    }

    /**
     * After sign-up the settings are read again and the user marked as obtained; with pushToken
     * the device is registered for push. Then the onboarding goes on when it is open and not
     * finished, otherwise home opens.
     */
    private fun completeAuthentication(pushToken: Boolean) {

        val settings = SettingsManager.supply()

        settings.load()
        settings.markUserObtained()

        if (pushToken) {

            FcmDeviceManager.factory.supply().register(LoginActivity.FcmRegistrationCallback())
        }

        // The block runs after the user reload; navigateNext is called whether or not
        // openOnboarding was called just before it.
        reloadUser("completeAuthentication", false) {

            setLoading(false)

            if (OnboardingManager.shouldShowOnboarding()) {

                openOnboarding()
            }

            navigateNext()
        }
    }

    /**
     * A null transformation shows the plain text; otherwise masking is restored.
     */
    private fun togglePasswordVisibility(layout: TextInputLayout) {

        val editText = layout.editText ?: return

        val currentTransformation = editText.transformationMethod

        if (currentTransformation is PasswordTransformationMethod) {

            editText.transformationMethod = null

        } else {

            editText.transformationMethod = PasswordTransformationMethod.getInstance()
        }

        // Moves the cursor back to the end of the text after the display change; an empty or null
        // text gives position 0.
        editText.setSelection(editText.text?.length ?: 0)
    }

    /**
     * Hides the login link and the extra layout while scrolled down and shows them again
     * otherwise.
     */
    fun onScrollStateChanged(scrolledDown: Boolean) {

        if (scrolledDown) {

            loginLink?.visibility = View.GONE

            extraLayout?.visibility = View.GONE

        } else {

            loginLink?.visibility = View.VISIBLE

            extraLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Ignored while loading. Otherwise it returns to onboarding if onboarding is active, or to the
     * welcome screen if not, and then closes this screen.
     */
    override fun onBack() {

        if (!loading) {

            if (OnboardingManager.isOnboarding()) {

                goToOnboarding("Back from registration screen")

            } else {

                goToWelcomeScreen("Back from registration screen")
            }

            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        Console.log("Account flow :: RegistrationActivity.onCreate")

        setContentView(ResourceIds.Layout.activity_registration)

        bindViews()
    }

    /**
     * When resume is true, the flag is stored and home is opened off the UI thread.
     */
    override fun onMagicLoginResult(resume: Boolean) {

        super.onMagicLoginResult(resume)

        if (resume) {

            AsyncExecutor.runAsync {

                SettingsManager.obtain().putValue("SHOULD_SHOW_FIRST_STORY", true)

                goToHome(true)
            }
        }
    }

    override fun onDestroy() {

        super.onDestroy()

        Console.log("Account flow :: RegistrationActivity.onDestroy")
    }
}
