/*
 * Adds a user lookup to the token flow. runWithUser first obtains an access token, then asks
 * withUser for the current user inside that callback. Every outcome ends as a user, a
 * user-unavailable failure or a general failure.
 */
package com.valrenix.api.dependency

import app.account.User
import app.models.auth.AccessToken
import com.dalrovia.commons.authentification.exception.CredentialsInvalidException
import com.dalrovia.commons.authentification.exception.CredentialsUnavailableException
import com.valrenix.api.extensions.withUser
import com.valrenix.api.managers.user.UserUnavailableException

abstract class UserAwareAction : CredentialsAwareAction() {

    protected fun runWithUser(

        doWhat: (user: User) -> Unit,

        onUserUnavailable: (e: UserUnavailableException) -> Unit,

        onFail: (e: Exception) -> Unit
    ) {

        // Both credential failures become a fresh UserUnavailableException, so callers cannot tell
        // invalid credentials from missing ones and the original exception is dropped; the token
        // itself is not passed on to withUser.
        runWithCallbacks(
            doWhat = { accessToken: AccessToken ->

                withUser(

                    doWhat = { user: User ->

                        doWhat(user)
                    },

                    onUserUnavailable = { e ->

                        onUserUnavailable(e)
                    },

                    onFail = { e ->

                        onFail(e)
                    }
                )
            },

            onFail = { e ->

                onFail(e)
            },

            onCredentialsInvalid = {

                onUserUnavailable(UserUnavailableException())
            },

            onCredentialsUnavailable = {

                onUserUnavailable(UserUnavailableException())
            }
        )
    }
}
