/*
 * Supplies ViewModel CreationExtras. The given action is tried first, and the activity's default
 * extras are used when the action is null or returns null.
 */
package com.valrenix.screens.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class CreationExtrasProvider(
    private val action: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * The action runs anew on every call.
     */
    override fun invoke(): CreationExtras {
        val action = action
        if (action != null) {
            val result = action()
            if (result != null) {
                return result
            }
        }
        // Falls back to the activity's default extras
        return activity.defaultViewModelCreationExtras
    }
}
