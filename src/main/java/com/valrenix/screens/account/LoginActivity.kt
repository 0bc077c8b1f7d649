/*
 * Runs the e-mail and password sign-in screen. Two text watchers check each field on every edit,
 * and the login button is enabled only while both checks pass. A click builds Credentials and
 * passes them to the access-token manager. That manager's callback either shows an error dialog or
 * starts the post-login sequence: load settings, register the device for push messages, send login
 * analytics and reload the user, then open onboarding if required and move to the next screen.
 * While a request is in flight, setLoading locks every control and back navigation.
 */
package com.valrenix.screens.account

import app.analytics.AnalyticsProviders
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.DisplayMetrics
import android.view.View
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import app.R
import app.auth.Credentials
import app.async.ResultHandler
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.authentification.exception.CredentialsInvalidException
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.api.managers.fcm.FcmDeviceManager
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.core.analytics.yuno.EventType
import com.valrenix.core.settings.SettingsManager
import app.ui.HapticFeedbackUtil
import localization.QuizStringResources
import app.models.auth.AccessToken
import validation.InputValidator
import com.valrenix.screens.YunoActivity

class LoginActivity : YunoActivity() {

    /**
     * Receives the result of push-device registration after login. Success is only logged, and
     * failures are recorded and go no further, so they never reach the user or the navigation
     * started in handleLoginSuccess.
     */
    class FcmRegistrationCallback internal constructor() : ResultHandler<Unit> {

        override fun onSuccess(result: Unit?) {
            Console.log("FCM registration success")
        }

        override fun onError(error: Throwable) {
            AsyncExecutor.recordException(error)
        }
    }

    /**
     * Set just before the login request, so the token callback can check that credentials exist
     * when the result arrives.
     */
    private var credentials: Credentials? = null

    private var titleText: TextView? = null
    private var loginButton: LinearLayout? = null
    private var closeButton: LinearLayout? = null
    private var emailLayout: TextInputLayout? = null
    private var footerLayout: LinearLayout? = null
    private var forgotPasswordButton: LinearLayout? = null
    private var signUpLink: TextView? = null
    private var passwordLayout: TextInputLayout? = null
    private var emailInput: TextInputEditText? = null
    private var passwordInput: TextInputEditText? = null
    private var progressIndicator: CircularProgressIndicator? = null

    /**
     * Latest check result for each field. The watchers write these flags, and updateSubmitState
     * and the login click handler read them.
     */
    private var emailValid = false
    private var passwordValid = false

    /**
     * True between setLoading(true) and setLoading(false). navigateBack drops back requests while
     * it is set.
     */
    private var inProgress = false

    /**
     * The three checks are separate ifs, not an else chain. A non-null token with stored
     * credentials continues the login, and each null case unlocks the form and shows an error
     * dialog.
     */
    private val accessTokenCallback = object : ResultHandler<AccessToken> {

        override fun onSuccess(accessToken: AccessToken?) {

            if (credentials != null && accessToken != null) {

                handleLoginSuccess()
            }

            if (credentials == null) {

                val error = IllegalStateException("Null credentials after registration")

                setLoading(loading = false)
                showError(error)
            }

            if (accessToken == null) {

                val error = IllegalStateException("Obtained null access token")

                setLoading(loading = false)
                showError(error)
            }
        }

        // Any failure, including CredentialsInvalidException, first unlocks the form so the user
        // can retry, then goes to showError to become a dialog.
        override fun onError(error: Throwable) {

            setLoading(loading = false)
            showError(error)
        }
    }

    private val emailWatcher = object : TextWatcher {

        override fun beforeTextChanged(
            charSequence: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
            // Empty, no need for implementation here.
        }

        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            // Empty, no need for implementation here.
        }

        // Runs after every edit, so the error hint appears or disappears as the user types. For
        // example, an edit that makes the address fail isValidEmail sets the error and clears
        // emailValid, and updateSubmitState then disables the button.
        override fun afterTextChanged(s: Editable) {

            if (InputValidator.isValidEmail(s.toString())) {

                emailLayout?.error = null
                emailValid = true

            } else {

                emailLayout?.error = getString(QuizStringResources.string.invalid_email)
                emailValid = false
            }

            updateSubmitState()
        }
    }

    private val passwordWatcher = object : TextWatcher {

        override fun beforeTextChanged(
            charSequence: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
            // Empty, no need for implementation here.
        }

        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            // Empty, no need for implementation here.
        }

        // Works like the e-mail watcher, but checks the password field with isValidPassword.
        override fun afterTextChanged(s: Editable) {
            if (InputValidator.isValidPassword(s.toString())) {
                passwordLayout?.error = null
                passwordValid = true
            } else {
                passwordLayout?.error = getString(QuizStringResources.string.invalid_password)
                passwordValid = false
            }
            updateSubmitState()
        }
    }

    /**
     * The one place that decides whether the button is clickable. It is called from both watchers,
     * after view setup and when loading ends. Since both flags start false, the button stays
     * disabled until each field has passed its check.
     */
    private fun updateSubmitState() {

        loginButton?.isEnabled = emailValid && passwordValid
    }

    /**
     * Must run after setContentView, because every lookup here reads the inflated activity_login
     * layout.
     */
    private fun initViews() {

        // Reads the display height once. It is used only to decide below whether the large spacer
        // is shown.
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        val heightPixels = metrics.heightPixels

        titleText = findViewById(R.id.title_text)
        loginButton = findViewById(R.id.login_button)
        closeButton = findViewById(com.valrenix.design.R.id.close_button)
        forgotPasswordButton = findViewById(R.id.forgot_password_button)
        progressIndicator = findViewById(R.id.progress_indicator)

        emailInput = findViewById(com.valrenix.design.R.id.email_input)
        emailLayout = findViewById(com.valrenix.design.R.id.email_layout)
        passwordInput = findViewById(com.valrenix.design.R.id.password_input)
        passwordLayout = findViewById(com.valrenix.design.R.id.password_layout)
        signUpLink = findViewById(com.valrenix.design.R.id.sign_up_link)
        footerLayout = findViewById(com.valrenix.design.R.id.footer_layout)

        emailInput?.addTextChangedListener(emailWatcher)
        passwordInput?.addTextChangedListener(passwordWatcher)

        signUpLink?.setOnClickListener {

            goToRegistration()
        }

        // The button disables itself before the check, so a second tap cannot start a second
        // request. It is enabled again by updateSubmitState when loading ends or a field changes.
        loginButton?.setOnClickListener {

            AsyncExecutor.hideKeyboard(this, it)
            it.isEnabled = false
            if (emailValid && passwordValid) {

                performLogin()
            }
        }

        forgotPasswordButton?.setOnClickListener {

            goToForgotPassword()
        }

        updateSubmitState()

        // Installs an end-icon listener that switches the password between masked and plain text.
        // Any exception thrown while installing it is discarded.
        passwordLayout?.let { layout ->

            try {
                layout.setEndIconOnClickListener {

                    HapticFeedbackUtil.clickFeedback(this)

                    val editText = layout.editText

                    if (editText != null) {

                        // A null transformation shows the plain text, so each tap flips between
                        // the hidden and visible states.
                        val isPassword = editText.transformationMethod is PasswordTransformationMethod

                        if (isPassword) {

                            editText.transformationMethod = null

                        } else {

                            editText.transformationMethod = PasswordTransformationMethod.getInstance()
                        }

                        // Move the cursor to the end.
                        editText.setSelection(editText.text?.length ?: 0)
                    }
                }

            } catch (_: Throwable) {
                // ignore
            }
        }

        // Looks up the same close button ID again. Its click plays haptic feedback and goes
        // through navigateBack, which does nothing while a request is running.
        val closeButton = findViewById<LinearLayout>(com.valrenix.design.R.id.close_button)

        closeButton.setOnClickListener {

            HapticFeedbackUtil.clickFeedback(this@LoginActivity)

            navigateBack()
        }

        // On a display shorter than 1900 px (for example 1800), the spacer is removed to free
        // vertical room. At 1900 px or more it stays visible.
        val space = findViewById<Space>(com.valrenix.design.R.id.large_space)

        space?.visibility = if (heightPixels < 1900) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Stores the credentials in the field before sending, because the token callback checks that
     * field. The form is locked only after the request has been handed off.
     */
    private fun performLogin() {

        val email = emailInput?.text.toString()
        val password = passwordInput?.text.toString()

        val newCredentials = Credentials(email, password)
        credentials = newCredentials

        val manager = AccessTokenManager.factory.supply()

        manager.loginWithCredentials(newCredentials, accessTokenCallback)

        setLoading(loading = true)
    }

    /**
     * Called from the token callback once a token is available. It clears the onLoggedIn activity
     * flag and loads settings, throwing IllegalStateException if no settings data is present. It
     * then marks the user as obtained and goes on to push registration and analytics.
     */
    private fun handleLoginSuccess() {

        BaseActivity.activityFlags.setFlag("onLoggedIn", false)

        val tag = "Account flow :: LoginActivity :: onLoggedIn ::"

        Console.log("$tag START")

        val settings = SettingsManager.supply()

        settings.load()

        val registered = settings.obtainData()

        if (registered == null) {

            throw IllegalStateException("Null settings")
        }

        settings.markUserObtained()

        val fcmRegistrationCallback = FcmRegistrationCallback()
        val fcmDeviceManager = FcmDeviceManager.factory.supply()

        fcmDeviceManager.register(fcmRegistrationCallback)

        // Analytics failures are recorded and do not interrupt the login flow.
        try {

            AnalyticsProviders.getCoreAnalytics().event(
                "login").label("Email").send()

            AnalyticsProviders.getSecondaryAnalytics().event(
                "login").label("method:Email").send()

        } catch (e: Exception) {

            AsyncExecutor.recordException(e)
        }

        // This block runs after the user reload. It opens onboarding first when required, and
        // calls navigateNext in either case.
        reloadUser("onLoggedIn", false) {

            Console.log("$tag END")

            if (OnboardingManager.shouldShowOnboarding()) {

                openOnboarding()
            }

            navigateNext()
        }
    }

    /**
     * After a successful magic login, a background task sets the first-story flag in settings and
     * goes home. A failed result reaches only the base implementation.
     */
    override fun onMagicLoginResult(success: Boolean) {

        super.onMagicLoginResult(success)

        if (success) {

            AsyncExecutor.exec {

                SettingsManager.supply().putValue(
                    "SHOULD_SHOW_FIRST_STORY", true
                )

                goToHome(true)
            }
        }
    }

    /**
     * Invalid credentials get a fixed localized message. Other errors show their own message, and
     * an error with a null message is only logged, with no dialog.
     */
    private fun showError(e: Throwable) {

        Console.error(e)

        if (e is CredentialsInvalidException) {

            val title = getString(QuizStringResources.string.login_error_title)
            val message = getString(QuizStringResources.string.invalid_credentials)

            showDialog(title, message)

        } else {

            e.message?.let {

                val title = getString(QuizStringResources.string.login_error_title)

                showDialog(title, it)
            }
        }
    }

    /**
     * Runs its work on the UI thread, so network callbacks can call it. Unlocking does not enable
     * the login button directly; updateSubmitState works it out again from the check flags.
     */
    private fun setLoading(loading: Boolean) {

        AsyncExecutor.runOnUi(this@LoginActivity) {

            inProgress = loading

            if (loading) {

                closeButton?.isEnabled = false
                loginButton?.isEnabled = false
                forgotPasswordButton?.isEnabled = false
                emailInput?.isEnabled = false
                passwordInput?.isEnabled = false
                signUpLink?.isEnabled = false

                progressIndicator?.visibility = View.VISIBLE

            } else {

                updateSubmitState()

                closeButton?.isEnabled = true
                forgotPasswordButton?.isEnabled = true
                emailInput?.isEnabled = true
                passwordInput?.isEnabled = true
                signUpLink?.isEnabled = true

                progressIndicator?.visibility = View.GONE
            }
        }
    }

    /**
     * Posted to the UI executor because callers may run off the main thread. The dialog can be
     * cancelled, and OK only dismisses it.
     */
    private fun showDialog(title: String, message: String) {

        Executor.UI.execute {

            com.google.android.material.dialog.MaterialAlertDialogBuilder(this@LoginActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(QuizStringResources.string.ok)) { dialogInterface, _ ->

                    dialogInterface.dismiss()

                }.setCancelable(true).show()
        }
    }

    /**
     * Unlocks the form after the base class has handled a registration error.
     */
    override fun handleRegistrationError(throwable: Throwable?) {
        super.handleRegistrationError(throwable)

        AsyncExecutor.runOnUi(this@LoginActivity) {
            setLoading(loading = false)
        }
    }

    /**
     * Back navigation is dropped while a login request is in flight, so the screen cannot close
     * with a callback still pending.
     */
    override fun navigateBack() {

        if (inProgress) {

            return
        }

        super.navigateBack()
    }

    /**
     * The page-view event is sent before the layout is set. If analytics fails, the exception is
     * recorded and setup continues.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        Console.log("Account flow :: LoginActivity.onCreate")

        try {

            val screenLabel = "authScreen_password"
            val eventType = EventType.pageViewEvent()

            AnalyticsProviders.getCoreAnalytics().type(eventType).label(screenLabel).send()

        } catch (e: Exception) {

            AsyncExecutor.recordException(e)
        }

        setContentView(R.layout.activity_login)

        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()

        Console.log("Account flow :: LoginActivity.onDestroy")
    }

    /**
     * Hides the forgot-password button and footer while the keyboard is open, leaving more room
     * for the input fields, and shows both again when it closes.
     */
    override fun onKeyboardVisibilityChanged(visible: Boolean) {

        super.onKeyboardVisibilityChanged(visible)

        if (visible) {

            forgotPasswordButton?.visibility = View.GONE
            footerLayout?.visibility = View.GONE

        } else {

            forgotPasswordButton?.visibility = View.VISIBLE
            footerLayout?.visibility = View.VISIBLE
        }
    }
}
