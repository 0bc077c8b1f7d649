/*
 * Fetches the user from the repository and passes it to the callback. Any Exception is recorded,
 * and the callback then receives null.
 */
package com.valrenix.screens.main

import app.account.User

import com.dalrovia.commons.extensions.recordException
import com.valrenix.api.managers.user.UserRepository

internal suspend fun userFromRepositoryCoroutine(callback: (User?) -> Unit) {

    try {
        callback(UserRepository.getUser())

    } catch (e: Exception) {

        e.recordException()

        callback(null)
    }
}
