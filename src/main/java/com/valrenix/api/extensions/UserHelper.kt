/*
 * Looks up the current user through UserManager and runs caller code with that user. A missing
 * user becomes UserUnavailableException, and failures are routed to callbacks.
 */
package com.valrenix.api.extensions

import app.account.User
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.managers.user.UserUnavailableException

@Throws(UserUnavailableException::class, IllegalStateException::class)
private fun fetchUser(doWhat: (User) -> Unit) {

    // A null from obtain() or a null user throws; let returns Unit after doWhat, so the run branch
    // is skipped.
    UserManager.factory.supply().obtain()?.user?.let { user -> doWhat(user)

    } ?: run { throw UserUnavailableException() }
}

fun withUser(

    doWhat: (user: User) -> Unit,
    onUserUnavailable: (e: UserUnavailableException) -> Unit,
    onFail: (e: Exception) -> Unit
) {

    try {

        fetchUser { user: User -> doWhat(user) }

    } catch (e: UserUnavailableException) {

        onUserUnavailable(e)

    } catch (e: Exception) {

        onFail(e)
    }
}
