package com.dalrovia.commons.ui.dialog

/**
 * A dialog built from a layout, shown and dismissed by its owner.
 */
interface ShowableDialog {

    fun getLayoutId(): Int

    fun show()

    fun dismiss()
}
