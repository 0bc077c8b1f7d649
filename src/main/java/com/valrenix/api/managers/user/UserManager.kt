/*
 * Keeps the signed-in account in a cached holder and fronts the remote user service. The update
 * calls forward to the service and, only after the server reports success, copy the same value
 * into the held account before notifying the caller. Reads go through getMe2, which stores the
 * fetched user and its name in the account, picks the app locale from the user's content language
 * or the device language, and then registers the other data managers. getUser and getMeSync wrap
 * that callback API in a CountDownLatch, so callers get a User or null after blocking for up to
 * sixty seconds. initializeNewUser chains these pieces for a first run and reports success whether
 * or not the settings were saved.
 */
package com.valrenix.api.managers.user

import app.account.Account
import app.account.NotificationPreference
import app.account.Profile
import app.account.User
import app.account.UserSettings
import android.annotation.SuppressLint
import app.async.ResultHandler
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManager
import com.dalrovia.commons.management.Manager
import com.dalrovia.commons.management.managers.ManagersInitializer
import com.valrenix.api.managers.accessToken.AccessTokenUnavailableException
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.models.content.Progress
import com.valrenix.api.services.user.UserService
import app.context.ApplicationHolder
import app.factories.Loadable
import app.factories.ResettableInstance
import app.managers.lists.ManagersLists
import app.reasons.Reasons
import app.receipt.Receipt
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The companion keeps the single instance in static scope, and that instance holds a context
 * through ApplicationHolder; the lint suppression covers that.
 */
@SuppressLint("StaticFieldLeak")
class UserManager private constructor() : ApplicationHolder<Account>(), Loadable, UserService.Actions {

    /**
     * Returned by isPreloadEnabled; because it is a constant, preloading is always reported as
     * enabled.
     */
    private val notificationsEnabled = true
    /**
     * Factory for the shared instance; create ignores any params and always builds a new
     * UserManager through the private constructor.
     */
    companion object : ResettableInstance<UserManager>() {

        override fun create(vararg params: Any): UserManager {
            return UserManager()
        }
    }

    /**
     * Returned by getCacheName as the name the cached Account is kept under.
     */
    private val storageKey = "user2"
    /**
     * Returned by isCacheEnabled; constant true.
     */
    private val cacheEnabled = true

    /**
     * Built once, when the instance is constructed; the cast throws ClassCastException if the
     * created client does not implement UserService.Actions, so construction fails.
     */
    private val service: UserService.Actions = UserService.createClient(BaseApplication.takeContext()) as UserService.Actions

    /**
     * Hands the given managers to ManagersInitializer with a callback that logs each success. On
     * failure, the callback records and rethrows the error, so it surfaces wherever the
     * initializer invokes the callback.
     */
    private fun registerManagers(managers: List<DataManager<*>>) {

        val callback = object : ManagersInitializer.InitializationCallback {
            override fun onInitialization(initialized: Boolean, error: Throwable?) {

                if (initialized) {

                    Console.info("Managers: Ready")

                } else {

                    // A failure reported with a null error is dropped without logging; only a
                    // non-null error is recorded and rethrown.
                    if (error != null) {

                        recordException(error)

                        throw error
                    }
                }
            }

            override fun onInitialization(manager: Manager, initialized: Boolean, error: Throwable?) {

                if (initialized) {

                    // Lifecycle components also log getWho() next to their identifier.
                    if (manager is com.dalrovia.commons.lifecycle.LifecycleComponent) {

                        Console.info("Manager: ${manager.getIdentifier()} initialized (${manager.getWho()})")

                    } else {

                        Console.info("Manager: ${manager.getIdentifier()} initialized")
                    }

                } else {

                    if (error != null) {

                        recordException(error)

                        throw error
                    }
                }
            }
        }

        val context = takeContext().applicationContext

        // Manager configurations are available only when the application context is a
        // BaseApplication; otherwise the initializer receives null.
        val configuration = if (context is BaseApplication) context.getManagersConfigurations() else null

        ManagersInitializer().initializeManagers(managers, callback, getApplication(), configuration)
    }

    /**
     * Returns the user, preferring the cached account when useCache is true. A cache miss recurses
     * once with useCache false and appends to from, so the log shows the chain; for example, from
     * "Home" becomes "Home -> Fallback to API". The API path blocks the calling thread for up to
     * sixty seconds and yields null on error or timeout.
     */
    @Throws(IllegalStateException::class)
    fun getUser(from: String, useCache: Boolean = true): User? {

        val suffix = "Get me :: From = '$from' :: Cache :: $useCache ::"

        Console.log("$suffix START")

        var result: User? = if (useCache) {

            // getAccount turns its own failures into null, so a missing account leads to the API
            // fallback rather than to an exception.
            val account = getAccount()

            try {

                var user = account?.user

                if (user != null) {

                    Console.log("$suffix Returning from cache :: User = ${account?.user}")
                }

                if (user == null) {

                    Console.log("$suffix Returning from cache :: User = null")
                }

                // The recursive call passes false, so it takes the API branch and cannot recurse
                // again.
                if (user == null) {

                    getUser("$from -> Fallback to API", false)

                } else {

                    user
                }

            } catch (e: IllegalStateException) {

                // An IllegalStateException raised while reading the cache or during the fallback
                // fetch is logged and becomes a null result.
                Console.error(e)

                null
            }

        } else {

            Console.log("$suffix Returning from the API")

            getMeWithoutCallback(from) // from the server
        }

        return result
    }

    /**
     * Sends the profile to the service and, only on success, stores the same Profile object on the
     * held account, ends the transaction and notifies the caller. An IllegalArgumentException or
     * IllegalStateException raised in that block, including one thrown by the caller's own
     * onSuccess, is redirected to callback.onError. In that case the caller sees onSuccess
     * followed by onError.
     */
    override fun updateProfile2(profile: Profile, callback: ResultHandler<kotlin.Unit>) {

        val tracker = startTransaction("updateProfile")

        service.updateProfile2(
            me = profile, callback = object : ResultHandler<kotlin.Unit> {
                override fun onSuccess(result: kotlin.Unit) {

                    try {

                        // getData()!! throws NullPointerException when the holder has no data;
                        // that type is not caught here, so it leaves this callback.
                        getData()!!.profile = profile

                        tracker.end()

                        callback.onSuccess(result)

                    } catch (e: IllegalArgumentException) {

                        callback.onError(e)

                    } catch (e: IllegalStateException) {

                        callback.onError(e)
                    }
                }

                override fun onError(error: Throwable) {

                    callback.onError(error)
                }
            }
        )
    }

    /**
     * Follows the same pattern as updateProfile2, but the settings go onto account.user. If the
     * account has no user yet, the safe call skips the assignment, and success is still logged and
     * reported.
     */
    override fun updateSettings2(settings: UserSettings, callback: ResultHandler<Unit>) {

        val tracker = startTransaction("updateSettings")

        service.updateSettings2(
            userSettings = settings,
            callback = object : ResultHandler<Unit> {
                override fun onSuccess(result: Unit) {

                    try {

                        getData()!!.user?.settings = settings

                        tracker.end()

                        Console.log("User.Settings :: SAVED :: $settings")

                        callback.onSuccess(result)

                    } catch (e: IllegalArgumentException) {

                        callback.onError(e)

                    } catch (e: IllegalStateException) {

                        callback.onError(e)
                    }
                }

                override fun onError(error: Throwable) {

                    callback.onError(error)
                }
            }
        )
    }

    /**
     * Returns ContentManager's getProgressSync result unchanged; nothing is cached here.
     */
    fun getProgress(): Progress? {

        val result = ContentManager.supply().getProgressSync()

        return result
    }

    /**
     * Passes straight through; no local state changes on success.
     */
    override fun applyReferralCode2(code: String, callback: ResultHandler<kotlin.Unit>) {

        service.applyReferralCode2(code, callback)
    }

    /**
     * Initialize a new user with their device's system language.
     *
     * Flow:
     * 1. Detect device system language
     * 2. Save UserSettings with contentLanguage set to device language
     * 3. Reload Firebase Remote Config
     * 4. Apply the language locally and fetch user data from the API
     *
     * @param source Source identifier for logging
     * @param callback Callback with initialization result
     */
    fun initializeNewUser(source: String, callback: ResultHandler<Unit>) {

        // Get device system language
        val systemLanguage = try {

            // If reading the system language throws, setup continues with "en", which later
            // selects the English locale.
            LocaleManager.supply().getSystemLanguage()

        } catch (e: Exception) {

            Console.error("UserManager :: initializeNewUser :: Failed to get system language", e)

            "en"
        }

        Console.log("UserManager :: initializeNewUser :: " +
            "Setting up new user with device language: $systemLanguage (source=$source)")

        // Create UserSettings with device language
        val settings = UserSettings(
            contentLanguage = systemLanguage
        )

        // The same value also goes through setContentLanguage with the "newUserSetup" source, in
        // addition to the constructor argument.
        settings.setContentLanguage(
            value = systemLanguage,
            from = "newUserSetup"
        )

        // Save settings with language update
        updateSettings2(settings, object : ResultHandler<Unit> {

            // The success and error branches run the same steps, and only their log text differs.
            override fun onSuccess(result: Unit) {

                Console.log("UserManager :: initializeNewUser :: " +
                    "Language updated successfully, refreshing Firebase")

                // Reload Firebase Remote Config with new language
                try {

                    com.dalrovia.commons.messaging.firebase.FirebaseManager.reload()

                    Console.log("UserManager :: initializeNewUser :: " +
                        "Firebase Remote Config reloaded with language: $systemLanguage")

                } catch (e: Exception) {

                    // If Firebase reload fails, continue anyway
                    Console.error("UserManager :: initializeNewUser :: " +
                        "Firebase reload failed, continuing anyway", e)
                }

                // Also update local language to match device language
                try {

                    val localeManager = LocaleManager.supply()

                    // Only "de" selects German; any other device language, such as "fr", falls
                    // back to English.
                    val localeSuccess = when (systemLanguage) {

                        "de" -> localeManager.applyGerman()

                        else -> localeManager.applyEnglish()
                    }

                    Console.log("UserManager :: initializeNewUser :: " +
                        "Local language changed to '$systemLanguage': success=$localeSuccess")

                } catch (e: Exception) {

                    Console.error("UserManager :: initializeNewUser :: " +
                        "Local language change failed", e)
                }

                // Fetch user data from the API
                getUser(source, false)
                // The blocking getUser fetch above runs on this callback's thread for up to sixty
                // seconds, and getMe2 stores the fetched user and sets the locale; its return
                // value is discarded. Cancellation is queued only after that fetch returns, so it
                // affects requests still pending at that point.
                cancelAll()

                callback.onSuccess(result)
            }

            // A failed settings save does not stop setup: the remaining steps still run and the
            // caller gets onSuccess(Unit). The callback therefore does not tell the caller whether
            // the language was saved on the server.
            override fun onError(error: Throwable) {

                Console.error("UserManager :: initializeNewUser :: " +
                    "Language update failed, continuing anyway", error)

                // Try to reload Firebase anyway
                try {

                    com.dalrovia.commons.messaging.firebase.FirebaseManager.reload()

                } catch (e: Exception) {

                    Console.error("UserManager :: initializeNewUser :: " +
                        "Firebase reload failed", e)
                }

                // Try to set local language anyway
                try {

                    val localeManager = LocaleManager.supply()

                    val localeSuccess = when (systemLanguage) {

                        "de" -> localeManager.applyGerman()

                        else -> localeManager.applyEnglish()
                    }

                    Console.log("UserManager :: initializeNewUser :: " +
                        "Local language changed to '$systemLanguage' (after failure): success=$localeSuccess")

                } catch (e: Exception) {

                    Console.error("UserManager :: initializeNewUser :: " +
                        "Local language change failed", e)
                }

                // Fetch anyway, even if language setup failed
                getUser(source, false)
                // As in the success branch, cancellation is queued only after the blocking fetch
                // completes or times out.
                cancelAll()

                // Don't fail the whole flow
                callback.onSuccess(Unit)
            }
        })
    }

    /**
     * Wraps the holder's account lookup. A ClassCastException from the lookup is replaced by a
     * fresh empty Account, which is saved and returned even if saving fails. Any other exception
     * is recorded and yields null.
     */
    override fun getAccount(): Account? {

        Console.log("Obtain data :: Account :: START")

        val result = try {

            val account = super.getAccount()

            // Only the hash code is logged, not the content; a null account logs 0, because
            // Kotlin's hashCode on a null receiver returns 0.
            Console.log("Obtain data :: Account :: END :: Result = ${account.hashCode()}")

            account

        } catch (e: ClassCastException) {

            Console.error("Obtain data :: Account :: ERROR :: ${e.message}")

            recordException(e)

            // createData supplies the replacement, so changing createData changes what a reset
            // account contains.
            val account = createData()

            try {

                saveAccount(account)

            } catch (e: Exception) {

                recordException(e)

                Console.error("Obtain data :: Account :: ERROR (2) :: ${e.message}")
            }

            Console.log("Obtain data :: Account :: END :: Reset result = ${account.hashCode()}")

            account

        } catch (e: Exception) {

            recordException(e)

            Console.log("Obtain data :: Account :: END :: Null data")

            null
        }

        return result
    }

    /**
     * Returns a new Account with default values; getAccount also uses it to replace an account
     * whose lookup threw ClassCastException.
     */
    override fun createData(): Account {

        return Account()
    }

    /**
     * Uses the same success-then-store pattern as updateProfile2, writing the reasons onto the
     * held account.
     */
    override fun updateReasons2(reasons: Reasons, callback: ResultHandler<kotlin.Unit>) {

        val tracker = startTransaction("updateReasons")

        service.updateReasons2(
            reasons, object : ResultHandler<kotlin.Unit> {

                override fun onSuccess(result: kotlin.Unit) {

                    try {

                        getData()!!.reasons = reasons

                        tracker.end()

                        callback.onSuccess(result)

                    } catch (e: IllegalArgumentException) {

                        callback.onError(e)

                    } catch (e: IllegalStateException) {

                        callback.onError(e)
                    }
                }

                override fun onError(error: Throwable) {

                    callback.onError(error)
                }
            }
        )
    }

    /**
     * Pass-through; the reason list is not stored locally.
     */
    override fun getReasons2(callback: ResultHandler<List<String>>) {

        service.getReasons2(callback)
    }

    /**
     * Turns getMe2 into a blocking call: the callback stores the user and releases a one-count
     * latch while this thread waits up to sixty seconds. An error, a timeout or an interrupted
     * wait all give null.
     */
    private fun getMeWithoutCallback(from: String): User? {

        val suffix = "Get me :: From = '$from' :: API without callback ::"

        Console.log("$suffix START")

        var result: User? = null

        val countDownLatch = CountDownLatch(1)

        getMe2(
            from = from,
            callback = object : ResultHandler<User?> {

                override fun onError(error: Throwable) {

                    Console.error("$suffix FAILED")

                    // A missing access token is logged as a warning rather than an error, but the
                    // result is still null.
                    if (error is AccessTokenUnavailableException) {

                        Console.warning(error.message)

                    } else {

                        Console.error(error)
                    }

                    countDownLatch.countDown()
                }

                override fun onSuccess(user: User?) {

                    val logSuffix = "$suffix OBTAINED: ${user != null}"

                    Console.log(logSuffix)

                    result = user

                    countDownLatch.countDown()
                }
            })

        Console.log("$suffix OBTAIN")

        try {

            val count = 60L
            val timeOutUnit = TimeUnit.SECONDS

            // await returns false on timeout; only a log line marks it, and the method falls
            // through to return whatever result holds at that moment.
            if (!countDownLatch.await(count, timeOutUnit)) {

                Console.error("ERROR: Latch timed out")
            }

        } catch (e: Exception) {

            // An interrupted wait is recorded, and the method returns result as it stands.
            recordException(e)
        }

        return result
    }

    override fun isCacheEnabled(): Boolean {
        return cacheEnabled
    }

    /**
     * Includes the instance hash, so log lines from different instances can be told apart.
     */
    override fun getLogTag(): String {

        return "UserManager :: ${hashCode()} ::"
    }

    override fun getCacheName(): String {
        return storageKey
    }

    /**
     * Nothing is stored locally on success. The wrapper only redirects an IllegalArgumentException
     * or IllegalStateException thrown by the caller's onSuccess to its onError.
     */
    override fun verifyReceipt2(receipt: Receipt, callback: ResultHandler<kotlin.Unit>) {

        service.verifyReceipt2(
            body = receipt,
            callback = object : ResultHandler<kotlin.Unit> {
                override fun onSuccess(result: kotlin.Unit) {

                    try {

                        callback.onSuccess(result)

                    } catch (e: IllegalArgumentException) {

                        callback.onError(e)

                    } catch (e: IllegalStateException) {

                        callback.onError(e)
                    }
                }

                override fun onError(error: Throwable) {

                    callback.onError(error)
                }
            }
        )
    }

    /**
     * Submits the service's cancelAll to AsyncExecutor instead of calling it on the current
     * thread.
     */
    override fun cancelAll() {

        AsyncExecutor.execute {

            service.cancelAll()
        }
    }

    /**
     * Reports the constant notificationsEnabled field.
     */
    override fun isPreloadEnabled(): Boolean {

        return notificationsEnabled
    }

    /**
     * Pass-through; the held account is not cleared here.
     */
    override fun deleteMe2(callback: ResultHandler<kotlin.Unit>) {

        service.deleteMe2(callback)
    }

    /**
     * Unlike the other update calls, this one never writes the preference into the account; it
     * refreshes the whole user through getMe2, whose handler stores it. Every outcome triggers a
     * refresh. Server success is reported only when the refresh returns a non-null user. A server
     * error or a local exception reaches the caller after the refresh, regardless of the refresh's
     * result.
     */
    override fun updateNotificationsPreference2(
        preference: NotificationPreference,
        callback: ResultHandler<kotlin.Unit>
    ) {
        val tracker = startTransaction("updateNotificationsPreference")

        service.updateNotificationsPreference2(
            notificationPreference = preference,
            callback = object : ResultHandler<kotlin.Unit> {

                override fun onSuccess(result: kotlin.Unit) {

                    try {

                        tracker.end()

                        getMe2(
                            from = "updateNotificationsPreference",
                            callback = object : ResultHandler<User?> {

                                override fun onError(error: Throwable) {

                                    callback.onError(error)
                                }

                                override fun onSuccess(result: User?) {

                                    // Exactly one branch fires for each result: a non-null user
                                    // reports success, and null reports the
                                    // IllegalArgumentException below.
                                    result?.let {

                                        callback.onSuccess(Unit)
                                    }

                                    if (result == null) {

                                        val error = IllegalArgumentException(
                                            "User not obtained with refresh"
                                        )

                                        callback.onError(error)
                                    }
                                }
                            }
                        )

                    } catch (e: IllegalArgumentException) {

                        // A local failure still refreshes the user, but the refresh outcome only
                        // affects logging; the caller always receives the original exception e.
                        getMe2(
                            from = "updateNotificationsPreference",
                            callback = object : ResultHandler<User?> {

                                override fun onError(error: Throwable) {

                                    Console.error(error)

                                    callback.onError(e)
                                }

                                override fun onSuccess(result: User?) {

                                    callback.onError(e)
                                }
                            }
                        )

                    } catch (e: IllegalStateException) {

                        getMe2(
                            from = "updateNotificationsPreference",
                            callback = object : ResultHandler<User?> {

                                override fun onError(error: Throwable) {

                                    Console.error(error)

                                    callback.onError(e)
                                }

                                override fun onSuccess(result: User?) {

                                    callback.onError(e)
                                }
                            }
                        )
                    }
                }

                override fun onError(error: Throwable) {

                    // The server error is reported only after a refresh attempt, so a successful
                    // refresh still updates the held user even though the preference update
                    // failed.
                    getMe2(
                        from = "updateNotificationsPreference",
                        callback = object : ResultHandler<User?> {

                            override fun onError(e: Throwable) {

                                Console.error(e)

                                callback.onError(error)
                            }

                            override fun onSuccess(result: User?) {

                                callback.onError(error)
                            }
                        }
                    )
                }
            }
        )
    }

    /**
     * Fetches the user from the service. On a non-null result it writes the user into the held
     * account, keeps the profile name in step, ends the transaction, sets the locale and registers
     * all managers, and only then passes the user on. A null user skips all of that and is
     * delivered as onSuccess(null).
     */
    override fun getMe2(from: String, callback: ResultHandler<User?>, refreshLanguage: Boolean) {

        val suffix = "Get me :: From = '$from' :: API with callback ::"

        Console.log("$suffix START")

        val tracker = startTransaction("getMe")

        val resultHandler = object : ResultHandler<User?> {
            override fun onSuccess(user: User?) {

                try {

                    Console.log("$suffix SUCCESS: $user")

                    user?.let {

                        // Errors here are reported, and the obtained user is then not delivered
                        try {

                            val account = getData()!!

                            account.user = user

                            val settings = user.settings

                            Console.log("User.Settings :: OBTAINED :: $settings")

                            // The first fetch creates a Profile from the user's name; later
                            // fetches only overwrite the name and leave the rest of the existing
                            // profile untouched.
                            if (account.profile == null) {

                                account.profile = Profile(name = user.name)

                            } else {

                                account.profile?.name = user.name
                            }

                            tracker.end()

                            val contentLanguage = settings?.getContentLanguage()

                            val localeProvider = LocaleManager.supply()

                            val current = localeProvider.languageTag
                            val sysLanguage = localeProvider.getSystemLanguage()

                            Console.log("$suffix Set locale to :: Content language = $contentLanguage, " +
                                    "System language = $sysLanguage, Current language = $current, Just registered = $refreshLanguage")

                            // The user's stored content language decides unless it is null or
                            // empty or refreshLanguage is true; in those cases the device language
                            // decides. Example: content "de", refreshLanguage false and current
                            // "en" gives applyGerman. Content "fr" maps to English, and with
                            // current already "en" only updateUserLanguage("en", "getMe") runs.
                            val useNew = !contentLanguage.isNullOrEmpty()

                            if (useNew && !refreshLanguage) {

                                if (contentLanguage == "de") {

                                    // When the locale already matches, updateUserLanguage is
                                    // called instead of reapplying the locale.
                                    if (current != "de") {

                                        Console.debug("$suffix Set locale to :: GERMAN :: OLD (2)")

                                        localeProvider.applyGerman()

                                    } else {

                                        Console.log("$suffix Set locale to :: GERMAN :: OLD (2) SKIPPING")

                                        localeProvider.updateUserLanguage("de", "getMe")
                                    }

                                } else {

                                    if (current != "en") {

                                        Console.debug("$suffix Set locale to :: ENGLISH :: OLD (2)")

                                        localeProvider.applyEnglish()

                                    } else {

                                        Console.log("$suffix Set locale to :: ENGLISH :: OLD (2) SKIPPING")

                                        localeProvider.updateUserLanguage("en", "getMe")
                                    }
                                }

                            } else {

                                // Applies the same German-or-English rule as above, keyed on the
                                // device language: only "de" selects German.
                                when (sysLanguage) {

                                    "de" -> {

                                        if (current != "de") {

                                            Console.debug("$suffix Set locale to :: GERMAN :: OLD (3)")

                                            localeProvider.applyGerman()

                                        } else {

                                            Console.log("$suffix Set locale to :: GERMAN :: OLD (3) SKIPPING")

                                            localeProvider.updateUserLanguage("de", "getMe")
                                        }
                                    }

                                    else -> {

                                        if (current != "en") {

                                            Console.debug("$suffix Set locale to :: ENGLISH :: OLD (3)")

                                            localeProvider.applyEnglish()

                                        } else {

                                            Console.log("$suffix Set locale to :: ENGLISH :: OLD (3) SKIPPING")

                                            localeProvider.updateUserLanguage("en", "getMe")
                                        }
                                    }
                                }
                            }

                            // Every fetch that returns a user builds the full manager list and
                            // runs initialization again. An error rethrown by the initializer
                            // callback leaves this block, because only IllegalArgumentException
                            // and IllegalStateException are turned into onError below.
                            val configuration = ManagersLists.createAllManagers()
                            registerManagers(configuration)

                            Console.log("$suffix END")

                        } catch (e: IllegalArgumentException) {

                            // Returning here prevents onSuccess from also being called with the
                            // user.
                            callback.onError(e)

                            return

                        } catch (e: IllegalStateException) {

                            callback.onError(e)

                            return
                        }
                    }

                    // Also reached for a null user, which arrives as onSuccess(null).
                    callback.onSuccess(user)

                } catch (e: IllegalArgumentException) {

                    // Also catches these exception types when the caller's own onSuccess throws
                    // them, so that caller then receives onError as well.
                    callback.onError(e)

                } catch (e: IllegalStateException) {

                    callback.onError(e)
                }
            }

            override fun onError(error: Throwable) {

                callback.onError(error)
            }
        }

        Console.log("$suffix OBTAIN")

        service.getMe2(from, resultHandler)
    }

    /**
     * Mirrors updateNotificationsPreference2: every outcome refreshes the user through getMe2, and
     * success is reported only when the refresh returns a non-null user. A server error or a local
     * exception reaches the caller after the refresh, regardless of its result.
     */
    override fun setAppVersion2(callback: ResultHandler<kotlin.Unit>) {

        val tracker = startTransaction("setAppVersion")

        service.setAppVersion2(
            callback = object : ResultHandler<kotlin.Unit> {

                // A failed refresh is only logged; the caller always gets the original server
                // error.
                override fun onError(error: Throwable) {

                    getMe2(
                        from = "setAppVersion",
                        callback = object : ResultHandler<User?> {

                            override fun onError(e: Throwable) {

                                Console.error(e)

                                callback.onError(error)
                            }

                            override fun onSuccess(result: User?) {

                                callback.onError(error)
                            }
                        }
                    )
                }

                override fun onSuccess(result: kotlin.Unit) {

                    try {

                        tracker.end()

                        getMe2(
                            from = "setAppVersion",
                            callback = object : ResultHandler<User?> {

                                override fun onError(error: Throwable) {

                                    callback.onError(error)
                                }

                                override fun onSuccess(result: User?) {

                                    result?.let {

                                        callback.onSuccess(Unit)
                                    }

                                    if (result == null) {

                                        val error = IllegalArgumentException(
                                            "User not obtained with refresh"
                                        )

                                        callback.onError(error)
                                    }
                                }
                            }
                        )

                    } catch (e: IllegalArgumentException) {

                        getMe2(
                            from = "setAppVersion",
                            callback = object : ResultHandler<User?> {

                                override fun onError(error: Throwable) {

                                    Console.error(error)

                                    callback.onError(e)
                                }

                                override fun onSuccess(result: User?) {

                                    callback.onError(e)
                                }
                            }
                        )

                    } catch (e: IllegalStateException) {

                        getMe2(
                            from = "setAppVersion",
                            callback = object : ResultHandler<User?> {

                                override fun onError(error: Throwable) {

                                    Console.error(error)

                                    callback.onError(e)
                                }

                                override fun onSuccess(result: User?) {

                                    callback.onError(e)
                                }
                            }
                        )
                    }
                }
            }
        )
    }

    /**
     * On server success, the inherited reset() runs before the caller is told; an
     * IllegalArgumentException or IllegalStateException from reset becomes onError.
     */
    override fun resetRemindersToDefault2(callback: ResultHandler<kotlin.Unit>) {

        service.resetRemindersToDefault2(
            callback = object : ResultHandler<kotlin.Unit> {

                override fun onError(error: Throwable) {

                    callback.onError(error)
                }

                override fun onSuccess(result: kotlin.Unit) {

                    try {

                        reset()

                        callback.onSuccess(result)

                    } catch (e: IllegalArgumentException) {

                        callback.onError(e)

                    } catch (e: IllegalStateException) {

                        callback.onError(e)
                    }
                }
            }
        )
    }

    /**
     * Blocking variant of getMe2 with refreshLanguage false, so a stored content language takes
     * priority over the device language. It waits up to sixty seconds; an error, a timeout or an
     * interrupted wait all give null, and the error itself is discarded.
     */
    fun getMeSync(): User? {

        val latch = CountDownLatch(1)
        var result: User? = null

        getMe2(
            from = "UserRepository.getMeSync",
            callback = object : ResultHandler<User?> {
                override fun onSuccess(user: User?) {
                    result = user
                    latch.countDown()
                }

                override fun onError(error: Throwable) {
                    latch.countDown()
                }
            },
            refreshLanguage = false
        )

        try {

            // A timeout and a null user both return null here, because the await result is not
            // inspected.
            latch.await(60, TimeUnit.SECONDS)

        } catch (e: Exception) {

            // Ignored
        }

        return result
    }
}
