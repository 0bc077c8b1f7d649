/*
 * Obtains a usable access token before running caller code. fetchAccessIdentity reads the stored
 * AccessIdentity and either refreshes its token or logs in with its credentials through an
 * asynchronous ResultHandler. It waits on a latch for the answer, then rethrows any recorded error
 * or passes the token on. The public wrappers turn thrown exceptions into callbacks: one has a
 * single failure path, the other sorts out credential errors.
 */
package com.valrenix.api.extensions

import app.async.ResultHandler
import app.models.auth.AccessToken
import com.dalrovia.commons.authentification.exception.CredentialsInvalidException
import com.dalrovia.commons.authentification.exception.CredentialsUnavailableException
import com.dalrovia.commons.exception.UnknownException
import com.dalrovia.commons.extensions.isEmpty
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.api.managers.accessToken.AccessTokenNotExpiredException
import com.valrenix.api.managers.accessToken.AccessTokenUnavailableException
import java.util.concurrent.CountDownLatch

@Throws(
    CredentialsInvalidException::class,
    CredentialsUnavailableException::class,
    AccessTokenUnavailableException::class,
    IllegalStateException::class
)
private fun fetchAccessIdentity(doWhat: (AccessToken) -> Unit) {

    var err: Throwable? = null

    // The callback writes err and accessToken, and they are read after cdl.await(), which orders
    // those writes before the reads.
    val cdl = CountDownLatch(1)

    val accessTokenMngFactory = AccessTokenManager.factory
    val accessIdentity = accessTokenMngFactory.supply().getAccessIdentity()

    val credentials = accessIdentity.credentials

    var accessToken: AccessToken? = accessIdentity.accessToken

    val authenticationCallback = object : ResultHandler<AccessToken> {

        override fun onError(error: Throwable) {

            err = error

            cdl.countDown()
        }

        // A null result counts as rejected credentials; a non-null one replaces the token that
        // doWhat later receives.
        override fun onSuccess(result: AccessToken?) {

            if (result != null) {

                accessToken = result
            }

            if (result == null) {

                err = CredentialsInvalidException()
            }

            cdl.countDown()
        }
    }

    // Refresh an existing token, otherwise log in with the stored credentials
    if (accessToken != null && !accessToken?.accessToken.isEmpty()) {

        accessToken?.let { token ->

            try {

                // If refreshToken throws AccessTokenNotExpiredException, the latch is never
                // awaited and the stored token is used as it is.
                accessTokenMngFactory.supply().refreshToken(

                    token = token,

                    callback = authenticationCallback
                )

                // The refresh answers on another thread; err and accessToken are read below.
                cdl.await()

            } catch (e: AccessTokenNotExpiredException) {

                Console.log("We have valid token")
            }
        }

    } else {

        credentials?.let {

            accessTokenMngFactory.supply().loginWithCredentials(

                credentials = it,

                callback = authenticationCallback
            )

            cdl.await()
        }

        // With no token string and no credentials there is nothing to authenticate with, so
        // CredentialsUnavailableException is thrown.
        if (credentials == null) {

            throw CredentialsUnavailableException()
        }
    }

    err?.let { throw it }

    // doWhat runs only when no error was recorded and a token exists; exceptions it throws also
    // reach the caller's catch blocks.
    doWhat(accessToken ?: throw UnknownException.create())
}

fun withAccessIdentity(

    doWhat: (accessToken: AccessToken) -> Unit,
    onFail: (e: Exception) -> Unit
) {

    try {

        fetchAccessIdentity { accessToken -> doWhat(accessToken) }

    } catch (e: Exception) {

        onFail(e)
    }
}

/**
 * Invalid and missing credentials each go to their own callback; other exceptions go to onFail,
 * including any thrown from doWhat.
 */
fun withAccessIdentityCallbacks(

    doWhat: (accessToken: AccessToken) -> Unit,

    onCredentialsInvalid: (e: CredentialsInvalidException) -> Unit,

    onCredentialsUnavailable: (e: CredentialsUnavailableException) -> Unit,

    onFail: (e: Exception) -> Unit
) {

    try {

        fetchAccessIdentity { accessToken -> doWhat(accessToken) }

    } catch (e: CredentialsInvalidException) {

        onCredentialsInvalid(e)

    } catch (e: AccessTokenUnavailableException) {

        onFail(e)

    } catch (e: CredentialsUnavailableException) {

        onCredentialsUnavailable(e)

    } catch (e: Exception) {

        onFail(e)
    }
}
