/*
 * Lets the user type a referral code and submit it through UserManager.applyReferralCode2. The
 * text watcher keeps the submit button disabled until the input field holds text, and the back
 * button just finishes the screen. A failed submission finishes the screen; a successful one
 * reloads the user and only then shows the PopupReferralCode fragment.
 */
package com.valrenix.screens.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import app.async.ResultHandler
import app.resources.R
import com.google.android.material.textfield.TextInputEditText
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.user.UserManager
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.popup.fragments.PopupReferralCode

class ReferralCodeActivity : YunoActivity() {

    /**
     * Both views stay null until onCreate finds them, which is why every use goes through a safe
     * call.
     */
    private var backLayout : LinearLayout? = null
    private var submitLayout : LinearLayout? = null
    /**
     * Only afterTextChanged acts, and any non-empty text, even a single space, enables submit.
     */
    private val textWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable?) {

            submitLayout?.isEnabled = !(s == null || s.isEmpty())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.landing_referral_code)

        backLayout = findViewById(R.id.ReferralCodeGoBack)

        backLayout?.setOnClickListener(::onBackClicked)

        submitLayout = findViewById(R.id.ReferralCodeMainButton)

        submitLayout?.setOnClickListener(::onSubmitClicked)

        findViewById<TextInputEditText>(R.id.ReferralCodeInputField)?.addTextChangedListener(
            textWatcher)

        // Submit starts disabled because the watcher only runs on a later edit, not for the text
        // the field starts with.
        submitLayout?.isEnabled = false
    }

    private fun onBackClicked(view: View) {

        finish()
    }

    private fun onSubmitClicked(view: View) {

        val code = findViewById<TextInputEditText>(
            R.id.ReferralCodeInputField)?.text.toString()

        // The code is sent exactly as typed, without trimming.
        submitReferralCode(code)
    }

    private fun submitReferralCode(code: String) {

        Console.info("EnterReferralCode :: Code : $code")

        (UserManager.obtain() as UserManager).applyReferralCode2(

            code,

            object : ResultHandler<Unit> {

                override fun onError(error: Throwable) {

                    Console.info("EnterReferralCode :: Failed")

                    // A failure closes the screen without any message to the user.
                    finish()
                }

                // On success the screen stays open and the popup is shown over it, once the user
                // with the unlimited hearts the code gives is read again.
                override fun onSuccess(value: Unit) {

                    Console.info("EnterReferralCode :: Completed")

                    // The popup is shown from the reload's completion lambda, so it appears only
                    // after the user has been read again.
                    reloadUser("EnterReferralCode", false) { showEnjoyUnlimitedPopup() }
                }
            }
        )
    }

    private fun showEnjoyUnlimitedPopup() {

        onUiThread {

            // Posted to the UI thread because the reload's completion may run elsewhere, and the
            // fragment is added under the tag EnjoyUnlimitedHearts.
            PopupReferralCode().show(supportFragmentManager, "EnjoyUnlimitedHearts")
        }
    }
}
