/*
 * Stores a fetched user as the cached YunoActivity user and logs errors. Completion is logged only
 * while MainActivity's logging flag is set, and a null user leaves the cache unchanged.
 */
package com.valrenix.screens.main

import app.account.User
import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.screens.YunoActivity

internal class UserCallback : ResultHandler<User> {

    override fun onError(error: Throwable) {

        Console.error(error)
    }

    override fun onSuccess(user: User?) {

        if (MainActivity.loggingEnabled.get()) {

            Console.log("User :: onUserCallback :: onCompleted")
        }

        if (user != null) {

            YunoActivity.updateUser(user)
        }
    }
}
