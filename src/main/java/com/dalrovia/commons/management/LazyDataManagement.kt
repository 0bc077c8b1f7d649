package com.dalrovia.commons.management

import com.dalrovia.commons.application.BaseApplication

/**
 * A manager that registers with the application's lifecycle once and loads its data when asked.
 */
interface LazyDataManagement {

    fun isRegistered(app: BaseApplication): Boolean

    fun register(app: BaseApplication)
}
