/*
 * Base class for actions that need an access token: runWithCallbacks passes its four callbacks
 * unchanged to withAccessIdentityCallbacks, so errors are routed the way that function routes
 * them.
 */
package com.valrenix.api.dependency

import app.models.auth.AccessToken
import com.dalrovia.commons.authentification.exception.CredentialsInvalidException
import com.dalrovia.commons.authentification.exception.CredentialsUnavailableException
import com.valrenix.api.extensions.withAccessIdentityCallbacks

abstract class CredentialsAwareAction {

    /**
     * May block the caller while a token refresh or a credential login is awaited.
     */
    protected fun runWithCallbacks(

        doWhat: (accessToken: AccessToken) -> Unit,

        onFail: (e: Exception) -> Unit,

        onCredentialsInvalid: (e: CredentialsInvalidException) -> Unit,

        onCredentialsUnavailable: (e: CredentialsUnavailableException) -> Unit
    ) {

        withAccessIdentityCallbacks(
            doWhat = doWhat,
            onFail = onFail,
            onCredentialsInvalid = onCredentialsInvalid,
            onCredentialsUnavailable = onCredentialsUnavailable,
        )
    }
}
