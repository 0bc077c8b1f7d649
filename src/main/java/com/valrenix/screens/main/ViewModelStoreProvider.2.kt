package com.valrenix.screens.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Returns this activity's store, so view models are scoped to it.
 */
internal class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
