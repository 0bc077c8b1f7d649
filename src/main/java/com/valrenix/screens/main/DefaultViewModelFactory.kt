/*
 * A function object that returns the activity's default ViewModelProvider factory, read again on
 * each invocation.
 */
package com.valrenix.screens.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactory(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {

        return activity.defaultViewModelProviderFactory
    }
}
