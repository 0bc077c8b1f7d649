package com.dalrovia.commons.management

import app.identity.Identified

/**
 * Anything the managers initializer, cleaner and re-initializer handle. The identifier names it
 * in the logs.
 */
interface Manager : Identified {

    override fun getIdentifier(): String? = javaClass.simpleName
}
