/*
 * Keeps the app's stored sign-in identity, an AccessIdentity pairing an access token with the
 * credentials or Google token id that produced it, and drives login, registration, token refresh,
 * password reset and logout through AccessTokenService. Each network path builds an Actions API
 * from the application, and on a token writes a new AccessIdentity with setIdentity before
 * touching UserManager and sometimes LocaleManager and then answering the caller's ResultHandler.
 * Token and credential logins first reuse a stored token, refreshing it when needed, and call the
 * API only when none is stored. Logout runs on AsyncExecutor, resets this holder and then rebuilds
 * the manager lists, with logoutBlocking turning that into a synchronous call.
 */
package com.valrenix.api.managers.accessToken

import android.annotation.SuppressLint
import app.async.ResultHandler
import app.auth.Credentials
import app.context.ApplicationHolder
import app.factories.Loadable
import app.factories.ResettableInstance
import app.managers.lists.ManagersLists
import app.models.auth.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.lifecycle.exception.InitializingException
import com.dalrovia.commons.lifecycle.exception.NotInitializedException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.managers.ManagersReInitializer
import com.dalrovia.commons.messaging.firebase.BillingManager
import com.valrenix.api.managers.fcm.FcmDeviceManager
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.services.access.AccessTokenService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException

/**
 * The lint suppression covers the application reference that this long-lived instance keeps
 * through ApplicationHolder.
 */
@SuppressLint("StaticFieldLeak")
class AccessTokenManager private constructor() : ApplicationHolder<AccessIdentity>(),
    Loadable, AccessTokenService.Actions {

    /**
     * With the constructor private, the companion's create is the only way an instance is made.
     */
    companion object : ResettableInstance<AccessTokenManager>() {

        /**
         * Any params passed in are ignored, so every instance starts from the same empty state.
         */
        override fun create(vararg params: Any): AccessTokenManager {

            return AccessTokenManager()
        }

        /**
         * Runs on the executor thread that logout hands it, and its steps are ordered: the FCM
         * call, then this holder's reset, then the re-initialization of managers, which happens
         * only when reset returns true. The callback always gets onSuccess, with false for either
         * failure, and never onError.
         */
        private fun restartManagers(
            prefix: String,
            manager: AccessTokenManager,
            managerFactories: List<ResettableInstance<*>>,
            callback: ResultHandler<Boolean>
        ) {
            // The boolean is only logged, so a false result does not stop the reset that follows.
            val off = FcmDeviceManager.supply().registerSync()

            if (off) {

                Console.log("$prefix FCM is off")

            } else {

                Console.error("$prefix ERROR: FCM is not off")
            }

            // The boolean from the base class's reset decides whether any manager is rebuilt at
            // all.
            val reset = manager.reset()

            if (reset) {

                Console.log("$prefix Managers are going to be reset")

                // The list handed to the re-initializer holds all providers, then the default
                // providers (getProviders(false)), then the caller's factories, in that order.
                val allResettables = ArrayList<ResettableInstance<*>>()
                allResettables.addAll(ManagersLists.getAllProviders())

                val defaultResettables = ArrayList<ResettableInstance<*>>()
                defaultResettables.addAll(ManagersLists.getProviders(false))
                defaultResettables.addAll(managerFactories)

                allResettables.addAll(defaultResettables)

                val context = manager.application.applicationContext

                // Only a BaseApplication can supply manager configurations; any other context
                // passes null to the re-initializer.
                val applicationStateHolder = if (context is BaseApplication) {

                    context.getManagersConfigurations()

                } else null

                val reInitializer = ManagersReInitializer()
                val success = reInitializer.reinitializeManagers(
                    manager.application, allResettables, listSettingsWithConfigurations = applicationStateHolder
                )

                if (success) {

                    // Billing and onboarding data are reloaded only after a successful
                    // re-initialization.
                    BillingManager.refresh()
                    OnboardingManager.supply().loadData()

                    Console.log("$prefix Managers are re-initialized")

                } else {

                    Console.error("$prefix ERROR: Managers are not re-initialized")
                }

                callback.onSuccess(success)

            } else {

                Console.error("$prefix ERROR: We will not reset the managers")
                callback.onSuccess(false)
            }
        }

        /**
         * Network login with a one-time token. On success a non-null token is stored as a fresh
         * AccessIdentity with no credentials, and the language is switched to the system language.
         * A null token is only logged and still reaches callback.onSuccess(null), whereas the
         * Google and registration paths turn a null token into onError.
         */
        private fun loginWithToken(
            manager: AccessTokenManager,
            tag: String,
            token: String,
            callback: ResultHandler<AccessToken>
        ) {
            val api = AccessTokenService.createApi(manager.application) as AccessTokenService.Actions

            val loginHandler = object : ResultHandler<AccessToken> {

                override fun onError(error: Throwable) {

                    Console.error("$tag END :: Error = '${error.message}'")

                    callback.onError(error)
                }

                override fun onSuccess(identity: AccessToken?) {

                    identity?.also {

                        Console.log("$tag Access token = '$it'")
                        manager.setIdentity(AccessIdentity(accessToken = it))
                    }

                    identity ?: Console.error("$tag No access token")

                    // The value returned by getUser is not used, and cancelAll is called right
                    // after it.
                    UserManager.supply().getUser(from = "doMagicLogin", useCache = true)

                    UserManager.supply().cancelAll()

                    val locale = LocaleManager.supply().getSystemLanguage()

                    Console.log("$tag Change language :: Language = '$locale' :: START")
                    // The language change runs synchronously inside the login handler. A false
                    // result only logs a warning, and the login still reports success.
                    val changed = LocaleManager.supply().changeLanguageSync(
                        sL = locale,
                        from = "login.callbackWrapper"
                    )

                    if (changed) {

                        Console.log("$tag Change language :: Language = '$locale' :: END")

                    } else {

                        Console.warning("$tag Change language :: Language = '$locale' :: END")
                    }

                    Console.log("$tag END")

                    callback.onSuccess(identity)
                }
            }

            Console.log("$tag Executing")

            api.loginWithToken(token, loginHandler)
        }

        /**
         * Credential login stores the credentials next to the token, so the saved identity holds
         * both. The language then follows the user's content-language setting rather than the
         * system language.
         */
        private fun loginWithCredentials(
            manager: AccessTokenManager,
            credentials: Credentials,
            callback: ResultHandler<AccessToken>
        ) {
            val api = AccessTokenService.createApi(manager.application) as AccessTokenService.Actions

            api.loginWithCredentials(credentials, object : ResultHandler<AccessToken> {
                override fun onError(error: Throwable) {

                    callback.onError(error)
                }

                override fun onSuccess(identity: AccessToken?) {

                    identity?.also {

                        val loginCredentials = credentials
                        manager.setIdentity(AccessIdentity(credentials = loginCredentials, accessToken = it))

                        val user = UserManager.supply().getUser(from = "doLogin", useCache = true)

                        UserManager.supply().cancelAll()

                        // The language changes only when the returned user, its settings and its
                        // content language are all non-null. The result of changeLanguageSync is
                        // ignored.
                        user?.settings?.getContentLanguage()?.also {

                            LocaleManager.supply().changeLanguageSync(
                                sL = it,
                                from = "login.callbackWrapper"
                            )
                        }
                    }

                    callback.onSuccess(identity)
                }
            })
        }
    }

    private var initialized = false
    private val tokenKey = "access_token"

    /**
     * Adding hashCode to the prefix lets log lines from separate instances, such as those before
     * and after a reset, be told apart.
     */
    override fun createLogPrefix(): String {

        return "AccessTokenManager :: ${hashCode()} ::"
    }

    override fun getKey(): String {

        return tokenKey
    }

    override fun isInitialized(): Boolean {

        return initialized
    }

    /**
     * The stored identity, or an empty one when nothing is stored yet (a first run), so a caller
     * finds neither a token nor credentials.
     */
    fun getAccessIdentity(): AccessIdentity = try {

        getIdentity()

    } catch (e: AccessTokenUnavailableException) {

        AccessIdentity()
    }

    @Throws(
        InitializingException::class,
        NotInitializedException::class,
        IllegalArgumentException::class,
        AccessTokenUnavailableException::class
    )
    /**
     * A null stored value becomes AccessTokenUnavailableException, which getAccessIdentity and
     * both login methods treat as "nothing stored". A ClassCastException while reading is
     * recorded, the holder is re-initialized with an empty identity, and that empty identity is
     * returned even if the re-initialization itself failed.
     */
    override fun getIdentity(): AccessIdentity {

        try {

            return super.getIdentity() ?: throw AccessTokenUnavailableException()

        } catch (e: ClassCastException) {

            AsyncExecutor.recordException(e)

            val identity = AccessIdentity()

            try {

                initialize(identity)

            } catch (initError: Exception) {

                AsyncExecutor.recordException(initError)
            }

            return identity
        }
    }

    /**
     * Only the submission is guarded: if the executor rejects the task, the handler gets onError
     * at once on the caller's thread. Errors inside restartManagers are not routed through this
     * catch.
     */
    private fun logout(
        handler: ResultHandler<Boolean>,
        managerFactories: List<ResettableInstance<*>> = emptyList()
    ) {
        try {

            val prefix = "Logout ::"

            Console.log("$prefix START")

            AsyncExecutor.execute {
                val manager = this
                restartManagers(prefix, manager, managerFactories, handler)
            }

        } catch (e: RejectedExecutionException) {

            handler.onError(e)
        }
    }

    // Blocks the calling thread until the logout has finished
    fun logoutBlocking(
        dependent: List<ResettableInstance<*>> = emptyList()
    ): Boolean {

        // The result starts as true but is always overwritten by one of the two callbacks before
        // countDown. CountDownLatch makes that write, done on the executor thread, visible to this
        // thread after await.
        var result = true
        val latch = CountDownLatch(1)

        logout(object : ResultHandler<Boolean> {

            override fun onError(error: Throwable) {

                Console.error(error)

                result = false
                latch.countDown()
            }

            override fun onSuccess(data: Boolean) {

                result = data
                latch.countDown()
            }
        }, dependent)

        // Await has no timeout, so this waits until one of the callbacks fires. If submission was
        // rejected, countDown has already run and await returns at once.
        latch.await()

        return result
    }

    /**
     * A pass-through with no stored-state change; the caller's callback receives the API result
     * directly.
     */
    override fun requestPasswordReset(email: String, callback: ResultHandler<Unit>) {

        val api = AccessTokenService.createApi(application) as AccessTokenService.Actions
        api.requestPasswordReset(email, callback)
    }

    /**
     * When a token is stored, the token argument is not used. A fresh stored token is returned at
     * once with no network call, and an expired or due-for-refresh one goes to refreshToken.
     * Example: if needsRefresh is true while isNotExpired is also true, refreshToken throws
     * AccessTokenNotExpiredException, the Throwable catch logs it, and the flow falls through to a
     * network login with the given token.
     */
    override fun loginWithToken(token: String, callback: ResultHandler<AccessToken>) {

        Console.log("Magic login :: START")

        try {

            val existingToken = getIdentity().accessToken

            existingToken?.also {

                if (it.isExpired() || it.needsRefresh()) {

                    refreshToken(it, callback)

                } else {

                    callback.onSuccess(it)
                }
            }

            // This covers an identity that exists but holds no access token. The return skips the
            // fallback login below, which is reached only after a caught exception.
            existingToken ?: loginWithToken(this, "Magic login ::", token, callback)

            return

        } catch (e: AccessTokenUnavailableException) {

            Console.warning(e.message)

        } catch (e: Throwable) {

            Console.error(e)
        }

        loginWithToken(this, "Magic login ::", token, callback)
    }

    /**
     * The lock is held only while this method runs; a handler the API invokes later runs without
     * it.
     */
    @Synchronized
    override fun loginWithGoogle(
        tokenId: String,
        account: GoogleSignInAccount?,
        callback: ResultHandler<AccessToken>
    ) {
        val prefix = "Register with Google ::"

        Console.log("$prefix START")

        val api = AccessTokenService.createApi(application) as AccessTokenService.Actions
        val manager = this

        api.loginWithGoogle(tokenId, account, object : ResultHandler<AccessToken> {

            override fun onError(error: Throwable) {

                Console.error("$prefix FAILURE")
                callback.onError(error)
            }

            override fun onSuccess(token: AccessToken?) {

                // The Google token id is stored with the access token before the new user is set
                // up. The caller is answered only from inside initializeNewUser's handler, so
                // success waits for that step even when the step fails.
                token?.let { it ->

                    val logPrefix = prefix
                    val id = tokenId
                    val resultCallback = callback

                    Console.log("$prefix END")

                    manager.setIdentity(
                        AccessIdentity(googleTokenId = id, accessToken = it)
                    )

                    UserManager.supply().initializeNewUser(
                        source = "onUserRegisteredWithGoogle",
                        callback = object : ResultHandler<Unit> {
                            override fun onError(error: Throwable) {
                                Console.warning("$logPrefix User initialization failed, continuing")
                                resultCallback.onSuccess(it)  // Registration still succeeds
                            }

                            override fun onSuccess(result: Unit) {
                                resultCallback.onSuccess(it)
                            }
                        }
                    )
                }

                // A null token is reported as an IllegalArgumentException through onError and
                // leaves the stored identity unchanged.
                if (token == null) {

                    Console.error("$prefix ERROR")
                    val e = IllegalArgumentException("Null token data received")
                    callback.onError(e)
                }
            }
        })
    }

    /**
     * This follows the same reuse, refresh and login order as the token login. Only
     * AccessTokenUnavailableException, IllegalArgumentException and IllegalStateException fall
     * through to a fresh credential login; any other exception leaves this method.
     */
    override fun loginWithCredentials(
        credentials: Credentials,
        callback: ResultHandler<AccessToken>
    ) {

        try {

            val existingToken = getIdentity().accessToken

            existingToken?.also {

                if (it.isExpired() || it.needsRefresh()) {

                    refreshToken(it, callback)

                } else {

                    callback.onSuccess(it)
                }
            }

            existingToken ?: loginWithCredentials(this, credentials, callback)

            return

        } catch (e: AccessTokenUnavailableException) {

            Console.warning(e.message)

        } catch (e: IllegalArgumentException) {

            Console.error(e)

        } catch (e: IllegalStateException) {

            Console.error(e)
        }

        loginWithCredentials(this, credentials, callback)
    }

    /**
     * Registration never checks for a stored token and always calls the API. On success it
     * overwrites the stored identity with the given credentials and the new token.
     */
    override fun registerWithCredentials(
        credentials: Credentials,
        callback: ResultHandler<AccessToken>
    ) {
        val api = AccessTokenService.createApi(application) as AccessTokenService.Actions
        val manager = this

        api.registerWithCredentials(credentials, object : ResultHandler<AccessToken> {
            override fun onError(error: Throwable) {

                callback.onError(error)
            }

            override fun onSuccess(token: AccessToken?) {

                token?.let { it ->

                    val registeredCredentials = credentials
                    val resultCallback = callback

                    manager.setIdentity(
                        AccessIdentity(
                            credentials = registeredCredentials, accessToken = it
                        )
                    )

                    // Either outcome of user setup answers the caller with the new token, so a
                    // failed initialization only produces a warning in the log.
                    UserManager.supply().initializeNewUser(
                        source = "onUserRegistered",
                        callback = object : ResultHandler<Unit> {
                            override fun onError(error: Throwable) {
                                Console.warning("AccessTokenManager :: User initialization failed, continuing")
                                resultCallback.onSuccess(it)
                            }

                            override fun onSuccess(result: Unit) {
                                resultCallback.onSuccess(it)
                            }
                        }
                    )
                }

                if (token == null) {

                    callback.onError(IllegalArgumentException("Null token data received"))
                }
            }
        })
    }

    @Throws(
        InitializingException::class,
        NotInitializedException::class,
        IllegalArgumentException::class,
        AccessTokenNotExpiredException::class
    )
    /**
     * Precondition: the token must not report isNotExpired. Otherwise this throws synchronously to
     * the caller instead of going through the callback.
     */
    override fun refreshToken(token: AccessToken, callback: ResultHandler<AccessToken>) {

        if (token.isNotExpired()) {

            throw AccessTokenNotExpiredException()
        }

        val api = AccessTokenService.createApi(application) as AccessTokenService.Actions
        val manager = this

        api.refreshToken(token, object : ResultHandler<AccessToken> {
            override fun onError(error: Throwable) {

                callback.onError(error)
            }

            override fun onSuccess(newToken: AccessToken?) {

                try {

                    newToken?.also {

                        // Reading the current identity and replacing only its accessToken keeps
                        // its credentials or Google token id in storage.
                        val identity = manager.getIdentity()
                        identity.accessToken = it

                        manager.setIdentity(identity)

                        UserManager.supply().getUser(from = "refreshToken", useCache = true)
                        UserManager.supply().cancelAll()
                    }

                    // A null newToken leaves the stored identity as it was and is still passed to
                    // onSuccess.
                    callback.onSuccess(newToken)

                } catch (e: IllegalArgumentException) {

                    callback.onError(e)

                } catch (e: IllegalStateException) {

                    callback.onError(e)
                }
            }
        })
    }
}
