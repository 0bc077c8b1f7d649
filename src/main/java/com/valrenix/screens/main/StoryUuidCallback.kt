/*
 * Passes the id of the returned onboarding category to the callback, or null when the category is
 * null or the lookup fails.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import app.onboarding.OnboardingCategory
import java.util.UUID

internal class StoryUuidCallback(

    private val callback: (UUID?) -> Unit

) : ResultHandler<OnboardingCategory?> {

    override fun onSuccess(value: OnboardingCategory?) {

        callback(value?.id)
    }

    override fun onError(error: Throwable) {

        callback(null)
    }
}
