/*
 * Reacts to the category result that arrives after a language change. It saves the category title,
 * or a default title when the result is null or untitled, and the category id in settings if the
 * title differs from the stored one. It adopts the category as the current selection only when
 * none is set. It then clears the force-all-categories setting. A failed lookup changes nothing,
 * because onError is empty.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import app.onboarding.OnboardingCategory
import app.quiz.QuizStringResources
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.logging.Console
import com.valrenix.core.settings.SettingsManager

internal class LanguageChangeCallback(
    private val activity: MainActivity
) : ResultHandler<OnboardingCategory> {

    override fun onError(error: Throwable) {

        // Errors are ignored.
    }

    override fun onSuccess(category: OnboardingCategory?) {

        try {
            // Update local favorite category title based on current language.
            val title = category?.title ?: activity.getString(QuizStringResources.QuizStringKeys.default_category_title)

            // When the title matches the stored one, both writes are skipped, so the id is not
            // rewritten either. A null category stores the default title and an empty id.
            if (title != SettingsManager.instance.getValue("favorite_category_title", "")) {

                SettingsManager.instance.putValue("favorite_category_title", title)
                SettingsManager.instance.putValue("favorite_category_id", category?.id?.toString() ?: "")
            }

            // Only apply backend favorite if no category is currently selected.
            val currentId = MainActivity.getCurrentCategoryId(activity)

            // Both conditions must hold: no category currently selected and a non-null id. Only
            // then is the title shown and a refresh requested.
            if (currentId == null && category?.id != null) {

                Console.log("[Category] Applying backend favorite after language change: ${category.id}")

                MainActivity.setCategoryId(activity, category.id)

                // Only the view change goes through onUiThread. setCategoryId and
                // onRefreshRequested run on whatever thread delivers onSuccess.
                activity.onUiThread {

                    showTitle(activity, title)
                }

                MainActivity.onRefreshRequested(activity)
            }

            // Clear force_all flag.
            try {

                // This runs on every successful result, whether or not a category was applied. A
                // failed write is swallowed and does not undo the steps above.
                SettingsManager.instance.putValue("force_all_categories_next_launch", false)

            } catch (_: Exception) {
            }

        } finally {
        }
    }

    private fun showTitle(activity: MainActivity, title: String) {

        MainActivity.getTitleView(activity)?.text = title
    }
}
