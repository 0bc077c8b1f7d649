/*
 * Supplies creation extras from the optional override lambda when one is given. When the override
 * is null, it falls back to the activity's default view model creation extras.
 */
package com.valrenix.screens.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class FactoryOverrideProvider constructor(
    private val override: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        return override?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
