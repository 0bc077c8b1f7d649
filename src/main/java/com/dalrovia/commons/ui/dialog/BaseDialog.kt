/*
 * Builds and shows an AlertDialog around a layout inflated from getLayoutId(), leaving subclasses
 * to fill in that view in bindView. show creates the dialog only while the dialog field is null,
 * and dismiss clears that field, so a show after a dismiss inflates and binds a fresh view.
 * Cancelling also goes through dismiss, and the dialog reports its dismissal to onDismiss, which
 * only logs.
 */
package com.dalrovia.commons.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import app.context.ContextProvider
import com.dalrovia.commons.logging.Console

abstract class BaseDialog(
    private val activity: Activity,
    private var themeResId: Int = 0
) : ContextProvider<Activity>,
    DialogInterface.OnDismissListener,
    ShowableDialog {

    private var dialog: Dialog? = null
    private val cancelable = true

    protected abstract fun getLogTag(): String

    abstract fun bindView(view: View)

    override fun getContext(): Activity = activity

    private fun createDialog(context: Context, themeResId: Int): View {

        val view = LayoutInflater.from(context).inflate(getLayoutId(), null)

        // A theme id of 0 or less, the default, builds the dialog with the given context
        // unchanged.
        val builderContext = if (themeResId > 0) ContextThemeWrapper(context, themeResId) else context

        dialog = AlertDialog.Builder(builderContext)
            .setView(view)
            .setCancelable(isCancelable())
            .setOnCancelListener { dismiss() }
            .setOnDismissListener(this)
            .create()

        return view
    }

    override fun dismiss() {

        dialog?.let {

            Console.log("${getLogTag()} We are about to dismiss dialog")

            it.dismiss()
            dialog = null
        }
    }

    /**
     * The field is always true here; a subclass can override this to stop back presses or outside
     * touches from cancelling.
     */
    protected open fun isCancelable() = cancelable

    protected fun getDialog(): Dialog? = dialog

    protected open fun getThemeResId(): Int = themeResId

    protected fun setDialog(dialog: Dialog?) {
        this.dialog = dialog
    }

    protected open fun setThemeResId(themeResId: Int) {
        this.themeResId = themeResId
    }

    override fun onDismiss(dialog: DialogInterface?) {

        Console.log("${getLogTag()} Dialog is dismissed")
    }

    override fun show() {

        if (dialog == null) {

            // bindView runs on the inflated view before the dialog is shown, so the subclass can
            // set it up first.
            bindView(createDialog(activity, getThemeResId()))
            dialog?.show()

        } else {

            Console.log("${getLogTag()} Dialog is already shown")
        }
    }
}
