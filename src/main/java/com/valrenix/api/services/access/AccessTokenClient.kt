/*
 * Runs the account calls (e-mail login, token login, Google registration, e-mail registration,
 * token refresh and password reset) as blocking API requests and reports each outcome through a
 * ResultHandler. Each public override first checks connectivity and reports OfflineException
 * straight away when there is no network. Otherwise it hands a companion perform function to exec,
 * and reports RejectedExecutionException if that hand-off throws. Each perform function builds a
 * request body, runs the matching AccessTokenService call with execute(), maps status codes such
 * as 401 and 409 to typed exceptions, and sends any thrown exception to onError. The registration
 * requests read onboarding profile data from OnboardingManager at the moment the body is built.
 */
package com.valrenix.api.services.access

import app.async.ResultHandler
import app.auth.Credentials
import app.models.auth.AccessToken
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.gson.Gson
import com.dalrovia.commons.authentification.exception.CredentialsInUseException
import com.dalrovia.commons.authentification.exception.CredentialsInvalidException
import com.dalrovia.commons.authentification.exception.GoogleCredentialsInUseException
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.net.api.ResponseHandler
import com.dalrovia.commons.net.api.handleResponse
import com.dalrovia.commons.net.connectivity.ConnectivityChecker
import com.valrenix.api.managers.onboarding.OnboardingManager
import java.io.IOException
import java.util.concurrent.RejectedExecutionException

/**
 * Holds the context, service and connectivity checker for every call; the companion functions
 * reach the service through the instance passed to them as accessTokenClient.
 */
class AccessTokenClient(

    private val ctx: Context,
    private val apiService: AccessTokenService,
    private val connectivity: ConnectivityChecker

) : AccessTokenService.Actions {

    /**
     * Each worker here blocks on execute() until the response arrives, which is why the public
     * methods call them only inside exec.
     */
    companion object {

        /**
         * Sends the username and password from credentials as they are, null included, unlike
         * performRegister, which swaps null for empty strings.
         */
        private fun performLogin(

            accessTokenClient: AccessTokenClient,

            credentials: Credentials,
            callback: ResultHandler<AccessToken>

        ) {

            try {

                val authParams =

                    AccessTokenRequest(

                        email = credentials.username,
                        password = credentials.password
                    )

                val response = accessTokenClient.apiService.login(body = authParams).execute()

                // A 401 is a wrong e-mail or password; ResponseHandler turns any other status and
                // the body into onSuccess or onError.
                if (response.code() == 401) callback.onError(CredentialsInvalidException())
                else ResponseHandler<AccessToken>().handleResponse(response, callback)

            } catch (e: IOException) {

                // An IOException here is a network or stream failure during execute(); it reaches
                // the same onError as any other exception.
                callback.onError(e)

            } catch (e: Exception) {

                callback.onError(e)
            }
        }

        /**
         * Exchanges a login token for an AccessToken; unlike the other flows, 401 gets no special
         * case, so every status goes through ResponseHandler.
         */
        private fun performTokenLogin(

            accessTokenClient: AccessTokenClient,

            token: String,
            callback: ResultHandler<AccessToken>

        ) {

            try {

                val authParams = MagicTokenRequest(token)

                val response = accessTokenClient.apiService.magicLogin(body = authParams).execute()

                ResponseHandler<AccessToken>().handleResponse(response, callback)

            } catch (e: IOException) {

                callback.onError(e)

            } catch (e: Exception) {

                callback.onError(e)
            }
        }

        /**
         * Sends only the refresh token of the current AccessToken. A 401 gives
         * CredentialsInvalidException, a successful response with a body gives the new token, and
         * anything else, including a 2xx with an empty body, gives an IOException.
         */
        private fun performRefreshToken(

            accessTokenClient: AccessTokenClient,

            token: AccessToken,
            callback: ResultHandler<AccessToken>

        ) {

            try {

                val response = accessTokenClient.apiService.refresh(

                    body = RefreshTokenRequest(refreshToken = token.refreshToken)
                ).execute()

                val newToken: AccessToken? = response?.body()

                // With the safe calls, a null response reads as code 0, so it skips the 401 branch
                // and ends in the IOException branch.
                if (response?.code() ?: 0 == 401) {

                    val e = CredentialsInvalidException()

                    callback.onError(e)

                } else {

                    if (response?.isSuccessful == true && newToken != null) {

                        // One timestamp is written to both the new token and the passed-in token,
                        // so both carry the same refreshedAt value; the passed-in object is
                        // changed in place.
                        val created = System.currentTimeMillis()

                        with(newToken) {

                            refreshedAt = created
                        }

                        with(token) {

                            refreshedAt = created
                        }

                        callback.onSuccess(newToken)

                    } else {

                        val e = IOException("Response is not successful, refresh failed")

                        callback.onError(e)
                    }
                }

            } catch (e: Exception) {

                callback.onError(e)
            }
        }

        /**
         * Registers by e-mail, sending an empty string for a null username or password. The
         * onboarding profile is read when the request is built, and EmailRegisterRequest copies
         * its fields at that moment.
         */
        private fun performRegister(

            accessTokenClient: AccessTokenClient,

            credentials: Credentials,
            callback: ResultHandler<AccessToken>
        ) {

            try {

                val response = accessTokenClient.apiService.register(

                    body = EmailRegisterRequest(

                        email = credentials.username ?: "",
                        password = credentials.password ?: "",

                        onboardingData = OnboardingManager.supply().getCategoryStats()

                    )

                ).execute()

                val newToken: AccessToken? = response?.body()
                // A null response gives code 0, which matches neither 401 nor 409 and ends in the
                // IOException branch.
                val code = response?.code() ?: 0

                // 401 maps to CredentialsInvalidException and 409 to CredentialsInUseException, so
                // the caller can tell the two failures apart by type.
                if (code == 401) {

                    val e = CredentialsInvalidException()

                    callback.onError(e)

                } else if (code == 409) {

                    val e = CredentialsInUseException()

                    callback.onError(e)

                } else {

                    // A 2xx status without a body still fails, so onSuccess never receives null in
                    // this flow.
                    if (response?.isSuccessful == true && newToken != null) {

                        callback.onSuccess(newToken)

                    } else {

                        val e = IOException("Response is not successful, registration failed")

                        callback.onError(e)
                    }
                }

            } catch (e: Exception) {

                callback.onError(e)
            }
        }

        /**
         * Registers with a Google ID token. account is used only for logging and for the profile
         * name, so a null account still sends the request, with the name set to null.
         */
        private fun performGoogleRegister(

            account: GoogleSignInAccount?,

            accessTokenClient: AccessTokenClient,

            tokenId: String,
            success: String,

            callback: ResultHandler<AccessToken>
        ) {

            try {

                val personId = account?.id
                val personEmail = account?.email
                val personPhoto = account?.photoUrl
                val personName = account?.displayName
                val personGivenName = account?.givenName
                val personFamilyName = account?.familyName

                if (account != null) {

                    Console.log(

                        "Google account :: " +
                                "personName = $personName, " +
                                "personGivenName = $personGivenName, " +
                                "personFamilyName = $personFamilyName, " +
                                "personEmail = $personEmail, " +
                                "personId = $personId, " +
                                "personPhoto = $personPhoto"
                    )
                }

                // This must run before GoogleRegisterRequest is built, because its constructor
                // copies the name out of the shared onboarding profile; the change also stays in
                // that profile for any later reader.
                OnboardingManager.supply().getCategoryStats().name = personName

                // start times both log lines: for example, 1530 ms elapsed is logged as 1.53
                // seconds.
                val start = System.currentTimeMillis()

                val response = accessTokenClient.apiService.registerWithGoogle(

                    body = GoogleRegisterRequest(

                        tokenId = tokenId,
                        onboardingData = OnboardingManager.supply().getCategoryStats()

                    )

                ).execute()

                Console.log("$success API Executed :: Time = ${(System.currentTimeMillis() - start) / 1000.0} seconds")

                if (response?.code() ?: 0 == 401) {

                    val e = CredentialsInvalidException()

                    callback.onError(e)

                } else {

                    // Any 2xx status counts as success here, and response.body() is passed on
                    // without a null check.
                    if (response?.isSuccessful == true) {

                        Console.log("$success END :: Time = ${(System.currentTimeMillis() - start) / 1000.0} seconds")

                        callback.onSuccess(response.body())

                    } else {

                        val e = IOException(
                            "Response is not successful, registration with Google failed"
                        )

                        callback.onError(e)
                    }
                }

            } catch (e: Exception) {

                callback.onError(e)
            }
        }

        /**
         * Asks the server to start a password reset for email. A failure is classified from the
         * JSON error body: a flagged error with the reason checked below becomes
         * GoogleCredentialsInUseException, any other flagged reason becomes an IOException that
         * carries it, and an unflagged or unparsable body gives a generic IOException.
         */
        private fun performPasswordReset(

            accessTokenClient: AccessTokenClient,

            email: String,
            callback: ResultHandler<Unit>

        ) {

            try {

                val response = accessTokenClient.apiService.resetPassword(

                    body = PasswordResetRequest(email)

                ).execute()

                if (response?.code() ?: 0 == 401) {

                    val e = CredentialsInvalidException()

                    callback.onError(e)

                } else {

                    if (response?.isSuccessful == true) {

                        callback.onSuccess(response.body())

                    } else {

                        // The error body can be read only once
                        val errorBody = response?.errorBody()?.string()

                        // A parse failure is logged and treated as no error object; Gson also
                        // returns null for a null body string, so both cases land in the generic
                        // branch.
                        val error: ApiError? = try {

                            Gson().fromJson(

                                /* json = */ errorBody,
                                /* classOfT = */ ApiError::class.java
                            )

                        } catch (t: Throwable) {

                            Console.error("Error parsing error body: '$errorBody'", t)

                            null
                        }

                        if (error?.errorFlag == true) {

                            // A flagged error without a reason reads as Unknown error, so the
                            // message becomes: Response is not successful, reset password failed,
                            // reason = 'Unknown error'.
                            var alert = error.reasonText ?: "Unknown error"

                            // Only an exact match of this reason string selects the
                            // Google-specific exception.
                            if (alert == "error.password.notAllowedForSIWAOrSIWG") {

                                val e = GoogleCredentialsInUseException()

                                callback.onError(e)

                            } else {

                                alert = "Response is not successful, reset password failed, reason = '$alert'"

                                val e = IOException(alert)

                                callback.onError(e)
                            }

                        } else {

                            val e = IOException(

                                "Response is not successful, reset password failed"
                            )

                            callback.onError(e)
                        }
                    }
                }

            } catch (e: Exception) {

                callback.onError(e)
            }
        }
    }

    /**
     * Offline is reported on the calling thread before anything is queued; otherwise the work and
     * its callback run inside the exec block.
     */
    override fun requestPasswordReset(

        email: String,
        callback: ResultHandler<Unit>
    ) {

        if (connectivity.isNetworkAvailable(ctx)) {

            try {

                exec { performPasswordReset(this, email, callback) }

            } catch (e: RejectedExecutionException) {

                // If exec throws RejectedExecutionException, the job never ran, so the callback
                // learns of the failure here instead.
                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Same check-then-exec shape as the other overrides, with performTokenLogin as the job.
     */
    override fun loginWithToken(

        token: String,
        callback: ResultHandler<AccessToken>

    ) {

        if (connectivity.isNetworkAvailable(ctx)) {

            try {

                exec { performTokenLogin(this, token, callback) }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * The success prefix labels the START log written here, before exec, and both timing logs in
     * performGoogleRegister, so the three lines can be matched in the log.
     */
    override fun loginWithGoogle(

        tokenId: String,
        account: GoogleSignInAccount?,

        callback: ResultHandler<AccessToken>
    ) {

        if (connectivity.isNetworkAvailable(ctx)) {

            val success = "Google account :: Account :: Register ::"

            Console.log("$success START")

            try {

                exec {

                    performGoogleRegister(

                        account = account,
                        accessTokenClient = this,

                        tokenId = tokenId,
                        success = success,

                        callback = callback
                    )
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    override fun loginWithCredentials(

        credentials: Credentials,
        callback: ResultHandler<AccessToken>

    ) {

        if (connectivity.isNetworkAvailable(ctx)) {

            try {

                exec { performLogin(this, credentials, callback) }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    override fun registerWithCredentials(

        credentials: Credentials,
        callback: ResultHandler<AccessToken>

    ) {

        if (connectivity.isNetworkAvailable(ctx)) {

            try {

                exec { performRegister(this, credentials, callback) }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * On success, performRefreshToken also writes refreshedAt on the token passed in here.
     */
    override fun refreshToken(

        token: AccessToken,
        callback: ResultHandler<AccessToken>

    ) {

        if (connectivity.isNetworkAvailable(ctx)) {

            try {

                exec { performRefreshToken(this, token, callback) }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }
}
