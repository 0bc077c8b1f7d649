/*
 * Lazily supplies the activity's default view model factory, which is read on each invoke rather
 * than captured at construction.
 */
package com.valrenix.screens.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class DefaultFactoryProvider constructor(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
