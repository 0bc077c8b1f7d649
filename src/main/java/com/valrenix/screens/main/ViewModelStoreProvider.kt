package com.valrenix.screens.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Returns this activity's store, so view models are scoped to it.
 * Reads the activity's view model store on each invoke, not at construction.
 */
private class ViewModelStoreProvider constructor(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {

        return activity.viewModelStore
    }
}
