/*
 * Returns the app_name string resource, read through BaseApplication.takeContext() unless a
 * Context is passed.
 */
package com.valrenix.api.extensions

import android.content.Context
import com.dalrovia.commons.application.BaseApplication
import resources.R

fun getAppName(

    ctx: Context = BaseApplication.takeContext()

): String {

    return ctx.getString(R.string.app_name)
}
