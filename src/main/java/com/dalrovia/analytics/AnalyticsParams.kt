/*
 * Wraps a string as an analytics parameter whose obtain returns that string.
 */
package com.dalrovia.analytics

fun String.asParam(): AnalyticsParam<*> = object : AnalyticsParam<String> {

    override fun obtain() = this@asParam
}
