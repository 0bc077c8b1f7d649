/*
 * Receives deep links. For the "magic" controller with a usable parameter, it hands the token to
 * MagicController. On success the activity closes itself; on failure it shows an error dialog, and
 * dismissing that dialog or tapping its continue button closes the activity. The success and
 * failure lambdas reach back into this activity, so their UI work is handed to runOnMain.
 * alertDialog holds the error dialog currently shown; each path that dismisses it also clears the
 * field, and onDestroy dismisses any dialog still on screen.
 */
package com.valrenix.screens.deep_linking

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.R
import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.activity.DeepLinkActivity
import com.dalrovia.commons.extensions.isEmptyValue
import com.dalrovia.commons.extensions.runOnMain
import com.dalrovia.commons.logging.Console
import com.valrenix.screens.deep_linking.controller.MagicController

class YunoDeepLinkActivity : DeepLinkActivity() {

    /**
     * Includes hashCode so that log lines from separate instances of this activity can be told
     * apart.
     */
    private val logTag = "Deep linking :: Yuno D.L. activity :: Hash = ${hashCode()} ::"
    private var alertDialog: AlertDialog? = null

    override fun getLogPrefix() = logTag

    override fun getDebugTag(): String = getLogPrefix() + " " + super.getDebugTag()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_deep_link)

        Console.log(getLogPrefix() + " CREATED")
    }

    /**
     * Any controller other than "magic" is only logged. A null parameter does nothing and logs
     * nothing. A parameter that isEmptyValue flags only logs a warning and leaves the activity
     * open.
     */
    override fun handleDeepLink(controller: String?, parameter: String?) {

        Console.log(getLogPrefix() + " HANDLE :: controller = '$controller', parameter = '$parameter'")

        when (controller) {

            "magic" -> {

                parameter?.let {

                    if (isEmptyValue(it)) {

                        Console.warning("${getLogPrefix()} Magic token is empty")
                    } else {

                        val activity = this

                        MagicController(this).handle(
                            parameter = it,
                            onSuccess = { activity.onMagicSuccess() },
                            onError = { activity.onMagicFailure() }
                        )
                    }
                }
            }

            else -> {

                Console.warning("${getLogPrefix()} Unknown controller: $controller")
            }
        }
    }

    private fun YunoDeepLinkActivity.onMagicSuccess() {

        runOnMain {

            finishAfterDeepLink()
        }
    }

    private fun YunoDeepLinkActivity.finishAfterDeepLink() {

        // Clears the shared "handleDeepLink" flag in BaseActivity before finishing; only the
        // success path does this, while the dialog paths call finish alone.
        BaseActivity.setFlag("handleDeepLink", false)

        finish()
    }

    private fun YunoDeepLinkActivity.onMagicFailure() {

        runOnMain {

            showErrorDialog()
        }
    }

    private fun YunoDeepLinkActivity.showErrorDialog() {

        val dialogBuilder = AlertDialog.Builder(this)

        val dialogView = layoutInflater

            .inflate(R.layout.dialog_magic_link_error, null)

        dialogBuilder.setView(dialogView)

        // Closing the dialog in any way, including the back key or a tap outside it, reaches
        // onDialogDismissed, which finishes the activity.
        dialogBuilder.setOnDismissListener { dialog -> onDialogDismissed(dialog) }

        val continueButton = dialogView

            .findViewById<View?>(com.valrenix.design.R.id.continue_button)

        alertDialog = dialogBuilder.create()

        alertDialog?.window?.decorView?.setBackgroundResource(com.valrenix.design.R.drawable.dialog_background)

        // The button's background and click listener are set only after show. continueButton was
        // looked up in the inflated view, so it is null only if the layout lacks that id.
        alertDialog?.show()

        continueButton?.apply {

            setBackgroundResource(com.valrenix.design.R.drawable.continue_button_background)

            setOnClickListener { onDialogButtonClicked(it) }
        }
    }

    private fun YunoDeepLinkActivity.onDialogDismissed(dialog: DialogInterface?) {

        runOnMain { finishFromDialog() }

        alertDialog?.dismiss()

        alertDialog = null
    }

    private fun YunoDeepLinkActivity.finishFromDialog() {

        finish()
    }

    private fun YunoDeepLinkActivity.onDialogButtonClicked(v: View) {

        runOnMain { finishActivity() }

        alertDialog?.dismiss()

        alertDialog = null
    }

    private fun YunoDeepLinkActivity.finishActivity() {

        finish()
    }

    private fun YunoDeepLinkActivity.dismissDialog() {

        if (alertDialog?.isShowing == true) {

            alertDialog?.dismiss()
        }

        alertDialog = null
    }

    override fun onDestroy() {

        // onDestroy runs on the UI thread, so runOnUiThread calls dismissDialog at once, before
        // super.onDestroy, and the dialog closes together with the activity.
        runOnUiThread { dismissDialog() }

        super.onDestroy()

        Console.log(getLogPrefix() + " DESTROYED")
    }
}
