package com.dalrovia.commons.settings

import app.factories.Loadable
import app.factories.ResettableInstance
import com.dalrovia.commons.management.DataManager

/**
 * Keeps how the user signed in, so a logout can reset it with the other settings.
 */
class AuthenticationManager private constructor() : DataManager<AuthenticationManager.Authentication>(), Loadable {

    /**
     * @param method the sign-in method, e.g. "email" or "google"; null when signed out
     */
    data class Authentication(var method: String? = null)

    companion object : ResettableInstance<AuthenticationManager>() {

        override fun create(vararg params: Any?) = AuthenticationManager()
    }

    override fun createData() = Authentication()
}
