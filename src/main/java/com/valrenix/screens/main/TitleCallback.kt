/*
 * Shows an onboarding category's title in the main screen's title view once it arrives. Errors and
 * results without a title change nothing.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import app.onboarding.OnboardingCategory
import com.dalrovia.commons.extensions.onUiThread

internal class TitleCallback(
    private val activity: MainActivity
) : ResultHandler<OnboardingCategory> {

    override fun onError(error: Throwable) = Unit

    override fun onSuccess(category: OnboardingCategory?) {

        // The view is updated only when both category and title are non-null, and only through
        // onUiThread.
        category?.title?.let { title ->
            activity.onUiThread {

                showTitle(activity, title)
            }
        }
    }

    private fun showTitle(activity: MainActivity, title: String) {

        MainActivity.getTitleView(activity)?.text = title
    }
}
