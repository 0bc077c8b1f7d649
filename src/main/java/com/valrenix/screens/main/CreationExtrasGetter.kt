/*
 * Supplies ViewModel creation extras: the producer's result when it is non-null, otherwise the
 * activity's default creation extras.
 */
package com.valrenix.screens.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasGetter(
    private val producer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {

        return producer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
