/*
 * Stores the chosen app language as cached LocaleSettings and runs a full language switch.
 * changeLanguage2 passes the work to execute. There, applyLanguageChange stores "en" or "de"
 * through applyEnglish or applyGerman and sends the user's content language through UserManager.
 * When that save succeeds, ReloadCallback starts reinitManagers, which clears caches,
 * re-initializes every provider from ManagersLists, reloads onboarding and content, and refreshes
 * the session through reloadData before the Boolean reaches the callback. changeLanguageSync wraps
 * the same flow behind a latch for callers that must block, and getLanguageTag reads the stored
 * value and otherwise falls back to the device language.
 */
package com.valrenix.api.managers.locale

import android.annotation.SuppressLint
import app.async.ResultHandler
import app.models.auth.AccessToken
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.execute
import com.dalrovia.commons.extensions.isNullOrEmpty
import com.dalrovia.commons.extensions.logError
import com.dalrovia.commons.lifecycle.exception.NotInitializedException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManager
import com.dalrovia.commons.management.managers.ManagersReInitializer
import com.dalrovia.commons.messaging.firebase.FirebaseManager
import com.dalrovia.commons.net.retrofit.RetrofitProvider
import com.valrenix.api.extensions.withAccessIdentity
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.api.managers.accessToken.AccessTokenUnavailableException
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.content.HomeRepository
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.managers.user.UserRepository
import app.context.ApplicationHolder
import app.factories.Loadable
import app.factories.ResettableInstance
import app.managers.lists.ManagersLists
import resources.R
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Locale manager
 */
@SuppressLint("StaticFieldLeak")
class LocaleManager private constructor() : ApplicationHolder<LocaleSettings>(), LocaleSource, Loadable {

    /**
     * Returned by isCacheEnabled and never reassigned, so the settings cache is always reported as
     * enabled.
     */
    private val enabled = true

    /**
     * Returned by getCacheName as the name of the settings cache.
     */
    private val storageKey = "yuno_locale_settings_v2"

    /**
     * create builds a new LocaleManager each time the inherited factory asks for one, and
     * localeSource returns supply() typed as LocaleSource so callers see only that interface.
     */
    companion object : ResettableInstance<LocaleManager>() {

        const val LANGUAGE_EN = "en"  // English
        const val LANGUAGE_DE = "de"  // German

        override val FACTORY: Companion
            get() = this

        val localeSource: LocaleSource
            get() = supply()

        override fun create(vararg params: Any?): LocaleManager {

            return LocaleManager()
        }

        /**
         * Applies the English or German locale and updates the user's content language.
         * On success the managers are re-initialized and the data is reloaded
         * before the callback fires.
         */
        private fun applyLanguageChange(
            manager: LocaleManager,
            sL: String,
            logTag: String,
            callback: ResultHandler<Boolean>,
            from: String
        ) {
            RetrofitProvider.reset()

            val dm = DataManager
            // When lifecycle.shutdown() returns true, the DataManager is initialized again with
            // this manager's context before the locale is written.
            if (dm.lifecycle.shutdown()) {
                dm.lifecycle.initialize(manager.getContext())
            }

            val languageApplied: Boolean
            // Only the exact value "en" selects English; any other code, such as "fr" or "EN",
            // falls through to German.
            if (sL == LANGUAGE_EN) {
                languageApplied = manager.applyEnglish()
                Console.log("$logTag English result: $languageApplied")
            } else {
                languageApplied = manager.applyGerman()
                Console.log("$logTag German result: $languageApplied")
            }

            // The flag comes from isSupported, which is false when there is no settings object or
            // when storing the locale throws IllegalStateException.
            if (languageApplied) {
                val userManager = UserManager.supply()
                val user = userManager.getUser("changeLanguage")
                val userSettings = user?.settings
                // With settings, the new language is saved and ReloadCallback continues into
                // reinitManagers once updateSettings2 succeeds; without them the callback gets
                // false and no re-initialization happens.
                if (userSettings != null) {
                    val fromMethod = "changeLanguage(from='$from')"
                    userSettings.setContentLanguage(sL, fromMethod)
                    UserManager.supply().updateSettings2(userSettings, ReloadCallback(manager, logTag, callback))
                }
                if (userSettings == null) {
                    callback.onSuccess(false)
                }
            } else {
                callback.onSuccess(false)
            }
        }

        /**
         * Runs after the user's settings are saved. The callback gets true only when both the
         * manager re-initialization and reloadData succeed.
         */
        private fun reinitManagers(
            manager: LocaleManager,
            logTag: String,
            callback: ResultHandler<Boolean>
        ) {
            clearCachedData(manager)

            // A new mutable list is built from the providers, so the reinitializer receives its
            // own list.
            val managersStorage = mutableListOf<Any>()
            managersStorage.addAll(ManagersLists.getAllProviders())

            val appCtx = manager.getContext().applicationContext
            // Optional parameters come only from a BaseApplication; any other application type
            // passes null.
            val optionalParameters = if (appCtx is BaseApplication) {
                appCtx.getOptionalParameters()
            } else {
                null
            }

            var result = ManagersReInitializer().reinitializeManagers(
                manager.getContext(),
                managersStorage,
                optionalParameters
            )

            try {
                val dataManager = DataManager

                // Applies the same restart check as applyLanguageChange, repeated after the
                // managers were re-initialized.
                if (dataManager.lifecycle.shutdown()) {
                    dataManager.lifecycle.initialize(manager.getContext())
                }

                FirebaseManager.reload()
                OnboardingManager.supply().loadData()
                ContentManager.supply().load()

                // reloadData runs only when re-initialization succeeded, and its result then
                // replaces the reported value: re-initialization true and reload false gives
                // false.
                if (result) {
                    Console.log("$logTag Managers are re-initialized")
                    result = manager.reloadData()

                    if (result) {
                        Console.log("$logTag Data reloaded")
                    } else {
                        Console.error("$logTag Data not reloaded")
                    }
                } else {
                    Console.error("$logTag ERROR: Managers are not re-initialized")
                }

                callback.onSuccess(result)
            } catch (e: NotInitializedException) {
                callback.onError(e)
            }
        }

        /**
         * Clears the cached data before the managers are re-initialized.
         */
        private fun clearCachedData(manager: LocaleManager) {
            // Empties the onboarding categories, variant cache and category stats, then saves the
            // emptied configuration back.
            try {
                val om = OnboardingManager.supply()
                val cfg = om.getConfiguration()
                if (cfg != null) {
                    cfg.categories.clear()
                    cfg.variantsCache?.clear()
                    cfg.categoriesStats.clear()
                    om.saveConfiguration(cfg)
                }
            } catch (e: Exception) {
                // If logging the first failure itself throws, the second error is logged and all
                // the cache clears below are skipped.
                try {
                    logError(e)
                } catch (e2: Exception) {
                    logError(e2)
                    return
                }
            }

            // Each clear has its own try block, so one failure does not stop the ones after it.
            try {
                try {
                    HomeRepository.clearCategoriesCache()
                    HomeRepository.clearVariantsCache()
                } catch (e: Exception) { logError(e) }

                try {
                    UserRepository.clearUserCache()
                    UserRepository.invalidateProgressCache(manager.getContext())
                } catch (e: Exception) { logError(e) }

                try {
                    ContentManager.supply().reset()
                } catch (e: Exception) { logError(e) }

                try {
                    RetrofitProvider.reset()
                } catch (e: Exception) { logError(e) }
            } catch (e: Exception) { logError(e) }
        }

        /**
         * Connects the settings save to the reload: a successful save starts reinitManagers, and a
         * failed save goes straight to the caller's onError.
         */
        private class ReloadCallback(
            private val manager: LocaleManager,
            private val logTag: String,
            private val callback: ResultHandler<Boolean>
        ) : ResultHandler<Unit> {
            override fun onSuccess(value: Unit) {
                reinitManagers(manager, logTag, callback)
            }
            override fun onError(error: Throwable) {
                callback.onError(error)
            }
        }
    }

    /**
     * Returns "de" when the device language is German, "en" otherwise.
     */
    fun getSystemLanguage(): String {

        val defaultLocale = Locale.getDefault()

        // Only the language part of the default locale is compared, so de-AT or de-CH give "de"
        // and every other language, such as fr, gives "en".
        return if (defaultLocale.language == LANGUAGE_DE) {

            LANGUAGE_DE

        } else {

            LANGUAGE_EN
        }
    }

    /**
     * English language must have the key "en" according to the ISO 639-1 standard
     */
    fun isEnglish(): Boolean = getLanguageTag() == LANGUAGE_EN

    /**
     * German language must have the key "de" according to the ISO 639-1 standard
     */
    fun isGerman(): Boolean = getLanguageTag() == LANGUAGE_DE

    /**
     * Updates the user's content language setting when it differs from the given value.
     */
    fun updateUserLanguage(value: String, from: String) {
        try {
            // Returns without doing anything when there is no user or the user has no settings.
            val user = UserManager.supply().getUser(from, true) ?: return
            val settings = user.settings ?: return

            val currentLanguage = settings.getContentLanguage()
            // Skips the update when the value already matches, so applying the same language again
            // sends no settings request.
            if (value != currentLanguage) {
                settings.setContentLanguage(value, from)
                // LoggingCallback only logs failures, so the caller gets no result from this
                // update.
                UserManager.supply().updateSettings2(settings, LoggingCallback())
            }
        } catch (e: Exception) {
            // Errors are logged and not rethrown, so a failed sync never breaks the locale change
            // that called this.
            logError(e)
        }
    }

    private class LoggingCallback : ResultHandler<Unit> {
        override fun onSuccess(value: Unit) {}
        override fun onError(error: Throwable) {
            logError(error)
        }
    }

    override fun createData() = LocaleSettings()

    override fun isCacheEnabled() = enabled

    /**
     * Make English language working by setting the appropriate key "en" according to the ISO 639-1 standard
     */
    fun applyEnglish(): Boolean {

        // isSupported resolves this resource, stores the text as the locale and returns whether
        // that worked.
        val languageTag = R.string.p_language_en

        return isSupported(languageTag)
    }

    override fun getLogTag(): String {

        // Adding the hash code tells different instances apart in the logs.
        return "LocaleManager :: ${hashCode()} ::"
    }

    /**
     * Make German language working by setting the appropriate key "de" according to the ISO 639-1 standard
     */
    fun applyGerman(): Boolean {

        val languageTag = R.string.p_language_de

        return isSupported(languageTag)
    }

    override fun getCacheName() = storageKey

    /**
     * Resolves the string resource, writes it into the cached settings, saves them and syncs the
     * user's content language. It returns false when getData() yields null or
     * IllegalStateException is thrown.
     */
    override fun isSupported(localeResource: Int): Boolean {

        Console.log("Locale :: SET :: START: localeResource = $localeResource")

        try {
            getData()?.let { localeData ->

                val language = getContext().getString(localeResource)

                localeData.locale = language

                Console.log("Locale :: SET :: Locale = ${localeData.locale}")

                saveSettings(localeData)

                // Update the user's content language
                updateUserLanguage(language, "setLocale")

                return true
            }
        } catch (e: IllegalStateException) {

            Console.error("Locale :: SET :: ERROR", e)
        }

        return false
    }

    override fun getLanguageTag(): String {

        Console.log("Locale :: GET :: START")

        try {
            // A stored locale wins. When none is set or reading fails, the device language is
            // returned, so a null locale on a German device gives "de".
            getData()?.locale?.let { language ->
                Console.log("Locale :: GET :: Locale = $language")
                return language
            }
        } catch (e: ClassCastException) {
            // Stored settings have an unexpected type: reset to fresh settings
            logError(e)
            // After the reset no locale is stored, so this call still falls through to the device
            // language.
            resetSettings(LocaleSettings())
        } catch (e: Exception) {
            Console.error("Locale :: GET :: ERROR", e)
        }

        Console.log("Locale :: GET :: NO LOCALE SET")

        return getSystemLanguage()
    }

    /**
     * Blocks the calling thread until the asynchronous change reports back, and errors count as
     * false. await has no timeout, so the caller waits until one of the callback methods runs.
     */
    fun changeLanguageSync(sL: String, from: String): Boolean {

        val latch = CountDownLatch(1)
        val ab = AtomicBoolean(false)

        changeLanguage2(
            sL = sL,
            from = from,
            callback = LatchBooleanCallback(ab, latch)
        )

        latch.await()

        return ab.get()
    }

    fun changeLanguage2(
        sL: String,
        from: String,
        callback: ResultHandler<Boolean>
    ) {
        val logTag = "Locale :: Changing language :: From = '$from' ::"

        try {
            // The change runs through execute. If the executor rejects it, onError is called on
            // the caller's thread.
            execute {
                applyLanguageChange(
                    manager = this@LocaleManager,
                    sL = sL,
                    logTag = logTag,
                    callback = callback,
                    from = from
                )
            }
        } catch (e: RejectedExecutionException) {

            callback.onError(e)
        }
    }

    /**
     * Refreshes the session after a language change. It returns true when no refresh was needed or
     * when logging in again with stored credentials gave an unexpired token.
     */
    private fun reloadData(): Boolean {

        Console.log("Reload :: On language change :: START")

        // Wait until OnboardingManager has finished loading
        while (OnboardingManager.supply().isLoading() && !Thread.currentThread().isInterrupted) {
            Thread.yield()
        }

        if (Thread.currentThread().isInterrupted) {
            return false
        }

        return try {
            val tokenManager = AccessTokenManager.supply()
            val existingToken = tokenManager.getIdentity().accessToken?.accessToken

            // A null or empty token skips the credential login below.
            if (isNullOrEmpty(existingToken)) {
                if (existingToken != null) {
                    var identityResult = false
                    val latch = CountDownLatch(1)
                    withAccessIdentity(
                        { token ->
                            token?.let { identityResult = true }
                            if (token == null) identityResult = true
                            latch.countDown()
                        },
                        { e ->
                            Console.error(e)
                            identityResult = true
                            latch.countDown()
                        }
                    )
                    latch.await()
                    return identityResult
                }
                return true
            }

            // Try to log in again with the stored credentials
            val credentials = tokenManager.getIdentity().credentials
            // Blocks on the latch until loginWithCredentials reports back; a missing or expired
            // token counts as failure.
            if (credentials != null) {
                val ab = AtomicBoolean()
                val latch = CountDownLatch(1)

                tokenManager.loginWithCredentials(credentials, LatchResultCallback(ab, latch))
                latch.await()
                ab.get()
            } else {
                // No stored credentials: nothing to refresh here
                true
            }
        } catch (e: AccessTokenUnavailableException) {
            // A missing access token only logs a warning and keeps the reload successful, while
            // argument or state errors make it fail.
            Console.warning(e.message)
            true
        } catch (e: IllegalStateException) {
            Console.error(e)
            false
        } catch (e: IllegalArgumentException) {
            Console.error(e)
            false
        }
    }

    /**
     * Turns the asynchronous Boolean into the AtomicBoolean that changeLanguageSync reads. Errors
     * are logged and stored as false, and the latch is released on both paths.
     */
    private class LatchBooleanCallback(
        private val ab: AtomicBoolean,
        private val latch: CountDownLatch
    ) : ResultHandler<Boolean> {

        override fun onSuccess(value: Boolean) {
            complete(value)
        }

        override fun onError(error: Throwable) {
            Console.error(error)
            complete(false)
        }

        private fun complete(success: Boolean) {
            ab.set(success)
            latch.countDown()
        }
    }

    private class LatchResultCallback(
        private val ab: AtomicBoolean,
        private val latch: CountDownLatch
    ) : ResultHandler<AccessToken> {

        override fun onSuccess(value: AccessToken?) {
            // Success requires a non-null token that is not yet expired.
            ab.set(value != null && value.isNotExpired())
            latch.countDown()
        }

        override fun onError(error: Throwable) {
            ab.set(false)
            latch.countDown()
        }
    }
}
