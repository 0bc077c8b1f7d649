/*
 * Migration step 318 reads the stored access identity, logs in with its credentials to load the
 * User, and then initializes settings and marks the user as obtained. The generic parameters link
 * the three steps: fetchSource produces an AccessIdentity, loadTarget takes it as input, and apply
 * receives the User that loadTarget returns. Each step runs its work on AsyncExecutor and reports
 * through its ResultHandler. A missing identity or missing credentials counts as success with
 * null, not as an error.
 */
package com.valrenix.core.migration.from_318

import app.account.User
import app.async.ResultHandler
import app.models.auth.AccessToken
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.migration.Migration
import com.valrenix.api.managers.accessToken.AccessIdentity
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.api.managers.accessToken.AccessTokenUnavailableException
import com.valrenix.api.managers.user.UserManager
import com.valrenix.core.settings.SettingsManager

class Migration318 : Migration<AccessIdentity, User>(true) {

    override val version: Long = 318
    /**
     * Shared prefix for every log line in the migration; each method appends its own stage name to
     * it.
     */
    private val logPrefix = "Migration :: $version :: Apply ::"

    /**
     * The two branches are exact complements. When source and its credentials are both non-null,
     * the login runs asynchronously and the answer arrives later through LoginCallback. Otherwise
     * the null check below answers synchronously with null, so only one branch ever reaches the
     * callback.
     */
    override fun loadTarget(source: AccessIdentity?, callback: ResultHandler<User?>) {

        val src = "$logPrefix Target ::"
        Console.log("$src START")

        source?.let { identity ->

            identity.credentials?.let { credentials ->

                AsyncExecutor.executeWithErrorHandler({ error ->

                    callback.onError(error)

                }, {

                    try {

                        Console.log("$src Logging in")

                        // LoginCallback wraps the outer callback, so the User fetched after login,
                        // or any login error, reaches loadTarget's caller.
                        val loginCallback = LoginCallback(callback, src)
                        val accessTokenManager = AccessTokenManager.supply()

                        accessTokenManager.loginWithCredentials(credentials, loginCallback)

                    } catch (e: Exception) {

                        // Synchronous failures from supply or loginWithCredentials go to the same
                        // callback as asynchronous errors.
                        callback.onError(e)
                    }
                })
            }
        }

        // This is true both for a null source and for an identity without credentials. In both
        // cases the migration target becomes null instead of an error.
        val userNull = source?.credentials == null

        if (userNull) {

            Console.log("$src END :: We had null source (no identity available)")
            callback.onSuccess(null)
        }
    }

    override fun fetchSource(callback: ResultHandler<AccessIdentity?>) {

        val src = "$logPrefix Source ::"
        Console.log("$src START")

        AsyncExecutor.executeWithErrorHandler({ error ->

            callback.onError(error)

        }, {

            try {

                Console.log("$src Identity :: Obtaining")

                val identityInstance = AccessTokenManager.supply()
                val identity = identityInstance.getIdentity()

                Console.log("$src Identity :: Obtained")

                callback.onSuccess(identity)

            } catch (e: AccessTokenUnavailableException) {

                // This path covers the case where no identity is stored. It is reported as success
                // with null, so loadTarget's null check applies to this value.
                Console.log("$src Identity :: No identity available")

                // NOTE: This is Ok - we just have no user yet

                callback.onSuccess(null)

            } catch (e: Exception) {

                // The specific AccessTokenUnavailableException clause must stay above this generic
                // one, otherwise an empty store would be reported as an error.
                callback.onError(e)
            }
        })
    }

    /**
     * A null User still counts as a successful migration (true). Only a non-null User triggers
     * settings initialization and marking, and a failure there goes to onError instead.
     */
    override fun apply(source: User?, callback: ResultHandler<Boolean?>) {

        AsyncExecutor.executeWithErrorHandler({ error ->

            callback.onError(error)

        }, {

            source?.let {

                Console.log("$logPrefix START")

                try {

                    (SettingsManager.supply()).initialize()

                    // initialize runs on the supplied SettingsManager before markUserObtained.
                    SettingsManager.supply().markUserObtained()

                    Console.log("$logPrefix END")

                    callback.onSuccess(true)

                } catch (e: Exception) {

                    callback.onError(e)
                }
            }

            val userNull = null == source

            if (userNull) {

                Console.log("$logPrefix END")
                callback.onSuccess(true)
            }
        })
    }

    class LoginCallback(
        private val callback: ResultHandler<User?>,
        private val logPrefix: String
    ) : ResultHandler<AccessToken> {

        /**
         * A non-null token leads to fetching the user through UserManager with the literal
         * migration id and false. A null token becomes an IllegalStateException, so the caller
         * still gets an answer either way.
         */
        override fun onSuccess(result: AccessToken?) {

            val migrationId = "Migration318"

            if (null != result) {

                val prefix = logPrefix

                Console.log("$prefix Logged in")

                try {

                    val user = UserManager.supply()
                        .getUser(migrationId, false)

                    Console.log("$prefix END :: User = $user")

                    callback.onSuccess(user)

                } catch (e: Exception) {

                    callback.onError(e)
                }
            }

            if (null == result) {

                callback.onError(IllegalStateException("Null access token received"))
            }
        }

        /**
         * Login failures pass straight through to the migration's callback.
         */
        override fun onError(error: Throwable) {

            callback.onError(error)
        }
    }
}
