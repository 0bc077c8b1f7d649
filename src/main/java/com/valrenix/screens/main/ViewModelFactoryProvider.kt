/*
 * Hands out the activity's default ViewModel factory, reading it afresh on every call rather than
 * caching it.
 */
package com.valrenix.screens.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class ViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory { return activity.defaultViewModelProviderFactory }
}
