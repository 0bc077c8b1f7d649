/*
 * Answers onboarding questions from Firebase Remote Config values and sends the user's category
 * choices to the backend. Reads go through getRemoteConfig, which looks a key up in the map
 * returned by RemoteConfigurations.obtain(). JSON values are parsed with Gson, and any parse
 * failure is recorded and replaced by an empty list or a default object. Each write first resolves
 * an access token through withAccessIdentityCallbacks; a companion helper then checks
 * connectivity, executes the request synchronously and hands the response to ResponseDispatcher,
 * which reports to the caller's ResultHandler. getOnboardingCategories2 instead fetches from the
 * API and waits on a latch for the dispatched result, then returns it or throws.
 */
package com.valrenix.api.services.onboarding

import android.content.Context
import app.async.ResultHandler
import app.onboarding.OnboardingCategory
import app.onboarding.OnboardingHomepage
import app.onboarding.OnboardingStory
import app.onboarding.OnboardingTopic
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.gson.Gson
import com.google.gson.stream.MalformedJsonException
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.extensions.isEmptyString
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.messaging.firebase.RemoteConfigurations
import com.dalrovia.commons.net.api.ResponseDispatcher
import com.dalrovia.commons.net.api.ResponseHandler
import com.dalrovia.commons.net.connectivity.ConnectivityChecker
import com.valrenix.api.extensions.withAccessIdentityCallbacks
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.managers.onboarding.OnboardingManager
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

/**
 * ctx is only passed to the connectivity checks, while apiService carries both the category fetch
 * and the two save endpoints.
 */
internal class OnboardingServiceActions(

    private val ctx: Context,
    private val apiService: OnboardingService,
    private val connectivity: ConnectivityChecker

) : OnboardingService.Actions {

    companion object {

        /**
         * Remote Config keys read through getRemoteConfig; the locale-dependent keys are built
         * inline instead, by appending a language tag to a prefix.
         */
        const val newHomepageKey = "yuno_new_homepage"
        const val registrationTestsKey = "registrationTests"
        const val onboardingScreensKey = "onboardingScreens"
        const val newOnboardingScreensAndroidKey = "newOnboardingScreensAndroid"
        const val testTabsShowNotificationsKey = "test_tabs_show_notifications"
        const val showCategoryChooserScreenKey = "showCategoryChooserScreen"
        const val showPlayYourFirstStoryScreenKey =
            "showPlayYourFirstStoryScreen"
        const val variantKey = "variant"
        const val homepageKey = "homepage"

        /**
         * Sends one chosen category id to the save-favorite-category endpoint. When offline it
         * fails with OfflineException and makes no request. An exception from the call is logged
         * and passed to onError rather than escaping. It lives in the companion, so it reaches the
         * instance's connectivity checker, context and API service through the actions argument.
         */
        private fun sendCategoryChoice(
            actions: OnboardingServiceActions,
            categoryId: UUID,
            callback: ResultHandler<Unit>,
            token: String
        ) {

            if (actions.connectivity.isNetworkAvailable(actions.ctx)) {

                val request = OnboardingSaveFavoriteCategoryRequest(categoryId = categoryId)

                try {

                    // The call runs synchronously on the current thread. A missing access token
                    // arrives here as an empty string, so the header becomes "Bearer " with
                    // nothing after it.
                    val response = actions.apiService
                        .saveFavoriteCategory(
                            "Bearer $token", request = request
                        ).execute()

                    ResponseDispatcher.dispatch(
                        ResponseHandler(), response, callback, true
                    )

                } catch (e: Exception) {

                    Console.error(e)

                    callback.onError(e)
                }

            } else {

                callback.onError(OfflineException())
            }
        }

        /**
         * Follows the same flow as sendCategoryChoice but posts a request built with no arguments,
         * so whatever defaults OnboardingSaveFavoriteCategoryRequest declares are sent. Unlike
         * that helper, exceptions are passed on without being logged.
         */
        private fun sendHomepageRequest(
            actions: OnboardingServiceActions,
            callback: ResultHandler<Unit>,
            token: String
        ) {

            if (actions.connectivity.isNetworkAvailable(actions.ctx)) {

                val request = OnboardingSaveFavoriteCategoryRequest()

                try {

                    val response = actions.apiService
                        .saveFavoriteCategory(
                            "Bearer $token", request = request
                        ).execute()

                    ResponseDispatcher.dispatch(
                        ResponseHandler(), response, callback, true
                    )

                } catch (e: Exception) {

                    callback.onError(e)

                }

            } else {

                callback.onError(OfflineException())
            }
        }

        /**
         * Posts the whole list of chosen ids in one request to the plural endpoint; an empty list
         * is still sent, as an empty array.
         */
        private fun sendScreensSeen(
            actions: OnboardingServiceActions,
            categories: List<UUID>,
            callback: ResultHandler<Unit>,
            token: String
        ) {

            if (actions.connectivity.isNetworkAvailable(actions.ctx)) {

                val request = OnboardingSaveFavoriteCategoriesRequest(categoryIds = categories.toTypedArray())

                try {

                    val response = actions.apiService
                        .saveFavoriteCategories(
                            "Bearer $token", request = request
                        ).execute()

                    ResponseDispatcher.dispatch(
                        ResponseHandler(), response, callback, true
                    )

                } catch (e: Exception) {

                    callback.onError(e)

                }

            } else {

                callback.onError(OfflineException())
            }
        }
    }

    /**
     * Returns null both when there is no map and when the key is absent. Only the no-map case logs
     * the END line.
     */
    private fun getRemoteConfig(key: String): FirebaseRemoteConfigValue? {

        val log = "Remote config by key :: Get :: $key ::"

        Console.log(message = log.plus(" START"))

        val data =
            (RemoteConfigurations.obtain() as ConcurrentHashMap<String, FirebaseRemoteConfigValue>?)

        if (data != null) {

            return data[key]
        }

        Console.log(message = log.plus(" END: No data"))

        return null
    }

    /**
     * Each credential failure branch forwards its error to the same callback that the send helper
     * reports to, so the caller's handler receives the outcome whichever branch runs.
     */
    override fun selectCategory(categoryId: UUID, callback: ResultHandler<Unit>) {

        withAccessIdentityCallbacks(doWhat = {

            sendCategoryChoice(this, categoryId, callback, it.accessToken ?: "")

        }, onCredentialsUnavailable = {

            callback.onError(it)

        }, onCredentialsInvalid = {

            callback.onError(it)

        }, onFail = {

            callback.onError(it)
        })
    }

    override fun getLanguage(): String {

        val log = "Variant :: Get ::"

        Console.log(message = log.plus(" START"))

        val variant = getRemoteConfig(key = variantKey)

        Console.log(message = "Variant :: Get :: Variant config: $variant")

        // Never returns null: a missing entry or a null string becomes "". Separate warnings for
        // null and for empty text let the two cases be told apart in logs.
        return variant?.asString().let {
            val name = it
            if (name == null) {
                Console.warning(message = log.plus(" Variant data: null"))
            } else {
                if (name.isEmptyString()) {
                    Console.warning(message = log.plus(" Variant data: empty string"))
                } else {
                    Console.log(message = "Variant :: Get :: Variant data: $it")
                }
            }
            it ?: ""
        }
    }

    /**
     * Reads and logs the new-homepage value when it is present, but returns false in every case;
     * the config value does not affect the result.
     */
    override fun isOnline(): Boolean {

        val item = getRemoteConfig(key = newHomepageKey)

        if (item != null) {

            val jsonItem: String = item.asString()

            Console.log(

                message = "OnboardingServiceActions :: getNewHomepage() :: JSON: $jsonItem"
            )
        }

        return false
    }

    /**
     * Expects the value to be a JSON array of strings, so ["a","b"] gives a two-element list.
     * Malformed JSON, or a null from Gson that then fails on toList, ends in the catch and yields
     * an empty list after the exception is recorded.
     */
    override fun getCategoryNames(): List<String> {

        val item = getRemoteConfig(registrationTestsKey)

        return if (item != null) {

            try {

                val jsonItem: String = item.asString()

                val gson = Gson()
                val output = gson.fromJson(jsonItem, Array<String>::class.java)

                output.toList()

            } catch (e: Exception) {

                recordException(e)

                listOf()
            }

        } else {

            listOf()
        }
    }

    override fun isFavoritesSaved(): Boolean {

        val item = getRemoteConfig(showPlayYourFirstStoryScreenKey)

        // A missing key, or no config map at all, reads as false.
        return item?.asBoolean() ?: false
    }

    override fun isCompleted(): Boolean {

        val item = getRemoteConfig(showCategoryChooserScreenKey)

        return item?.asBoolean() ?: false
    }

    override fun getCategoryItems(appId: Int): List<OnboardingTopic> {

        // When onboarding was skipped, no config is read at all.
        if (OnboardingManager.isSkipped()) {

            return emptyList()
        }

        // The uppercased tag selects a per-language key; for example, a tag of "en" produces
        // "onboardingTopicRateChooserEN". If the locale can't be read, the exception is recorded
        // and the EN variant is used.
        val locale = try {

            LocaleManager.FACTORY.obtain().languageTag.uppercase()

        } catch (e: Exception) {

            recordException(e)

            "EN"
        }

        val item = getRemoteConfig("onboardingTopicRateChooser".plus(locale))

        return if (item != null) {

            try {

                val jsonItem: String = item.asString()

                val gson = Gson()
                val output = gson.fromJson(jsonItem, Array<OnboardingTopic>::class.java)

                output.toList()

            } catch (e: Exception) {

                recordException(e)

                listOf()
            }

        } else {

            listOf()
        }
    }

    @Throws(
        OfflineException::class,
        IOException::class,
        MalformedJsonException::class,
        IllegalStateException::class
    )
    /**
     * Throws OfflineException before making any request; otherwise it executes the call on the
     * calling thread and returns only after the dispatcher has answered. Exceptions from execute()
     * propagate unchanged. Unlike the config readers, it passes the locale tag unchanged and falls
     * back to lowercase "en".
     */
    override fun getOnboardingCategories2(): List<OnboardingCategory> {

        val categories = mutableListOf<OnboardingCategory>()
        var failure: Throwable? = null

        if (!connectivity.isNetworkAvailable(ctx)) {
            throw OfflineException()
        }

        val locale = try {
            LocaleManager.FACTORY.obtain().languageTag
        } catch (e: Exception) {
            recordException(e)
            "en"
        }

        val response = apiService
            .getOnboardingCategories(
                locale
            ).execute()

        // The latch turns the callback-based dispatch into a return value. countDown in both
        // branches lets await return once either callback has run, and it also makes the writes to
        // categories and failure visible to this thread.
        val latch = java.util.concurrent.CountDownLatch(1)

        ResponseDispatcher.dispatch(
            ResponseHandler(),
            response,
            object : ResultHandler<List<OnboardingCategory>> {

                override fun onSuccess(result: List<OnboardingCategory>?) {

                    result?.let { data -> categories.addAll(data) }

                    // A null or empty list is treated as a failure, so an empty result is thrown
                    // as IllegalStateException rather than returned.
                    if (result.isNullOrEmpty()) {
                        failure = java.lang.IllegalStateException(
                            "Received empty onboarding categories"
                        )
                    }

                    latch.countDown()
                }

                override fun onError(error: Throwable) {

                    failure = error

                    latch.countDown()
                }
            }
        )

        // Blocks until the response callback has reported back
        latch.await()

        // Rethrows whichever error a callback stored, now on the caller's thread after the wait.
        failure?.let { throw it }

        return categories
    }

    /**
     * Sends the ids through sendScreensSeen, with the same credential handling as selectCategory.
     */
    override fun saveFavoriteCategories2(categoryIds: List<UUID>, callback: ResultHandler<Unit>) {

        withAccessIdentityCallbacks(doWhat = {

            sendScreensSeen(this, categoryIds, callback, it.accessToken ?: "")

        }, onCredentialsUnavailable = {

            callback.onError(it)

        }, onCredentialsInvalid = {

            callback.onError(it)

        }, onFail = {

            callback.onError(it)
        })
    }

    override fun getCategoryTitles(appId: Int): List<String> {

        // appId 2 selects the Android-specific screens key; any other value, including zero or
        // negatives, reads the default key.
        val item = getRemoteConfig(
            if (appId == 2) newOnboardingScreensAndroidKey else onboardingScreensKey
        )

        return if (item != null) {

            try {

                val jsonItem: String = item.asString()

                val gson = Gson()
                val output = gson.fromJson(jsonItem, Array<String>::class.java)

                output.toList()

            } catch (e: Exception) {

                recordException(e)

                listOf()
            }

        } else {

            listOf()
        }
    }

    /**
     * Returns a default OnboardingHomepage instead of null when the key is missing, when the JSON
     * fails to parse, or when Gson yields null.
     */
    override fun getSettings2(): OnboardingHomepage {

        val item = getRemoteConfig(homepageKey)

        return if (item != null) {

            try {

                val jsonItem: String = item.asString()

                val gson = Gson()
                val output = gson.fromJson(jsonItem, OnboardingHomepage::class.java)

                output ?: OnboardingHomepage()

            } catch (e: Exception) {

                recordException(e)

                OnboardingHomepage()
            }

        } else {

            OnboardingHomepage()
        }
    }

    override fun isLoaded(): Boolean {

        val item = getRemoteConfig(testTabsShowNotificationsKey)

        // Falls back to false when the key or the config map is missing.
        return item?.asBoolean() ?: false
    }

    /**
     * After credentials resolve, posts the argument-less favorite-category request via
     * sendHomepageRequest.
     */
    override fun saveFavoriteCategoriesAll(callback: ResultHandler<Unit>) {

        withAccessIdentityCallbacks(doWhat = {

            sendHomepageRequest(this, callback, it.accessToken ?: "")

        }, onCredentialsUnavailable = {

            callback.onError(it)

        }, onCredentialsInvalid = {

            callback.onError(it)

        }, onFail = {

            callback.onError(it)
        })
    }

    override fun getCategoryFeeds(appId: Int): List<OnboardingStory> {

        // Uses the same locale key scheme as getCategoryItems, with the onboardingStoriesAndroid
        // prefix, but this method is not gated by OnboardingManager.isSkipped.
        val locale = try {

            LocaleManager.FACTORY.obtain().languageTag.uppercase()

        } catch (e: Exception) {

            recordException(e)

            "EN"
        }

        val item = getRemoteConfig("onboardingStoriesAndroid".plus(locale))

        return if (item != null) {

            try {

                val jsonItem: String = item.asString()

                val gson = Gson()
                val output = gson.fromJson(jsonItem, Array<OnboardingStory>::class.java)

                output.toList()

            } catch (e: Exception) {

                recordException(e)

                listOf()
            }

        } else {

            listOf()
        }
    }
}
