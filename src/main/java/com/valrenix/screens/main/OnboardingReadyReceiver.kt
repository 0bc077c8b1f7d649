package com.valrenix.screens.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalrovia.commons.logging.Console
import com.valrenix.screens.main.data.CategoriesProvider

class OnboardingReadyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        Console.log("[Category] Forwarding onboarding ready to CategoriesProvider")

        // Any exception from the provider is logged and not rethrown, so a failure never escapes onReceive.
        try {

            CategoriesProvider.onOnboardingReady()

        } catch (e: Exception) {
            Console.log("[Category] CategoriesProvider failed on onboarding ready: $e")
        }
    }
}
