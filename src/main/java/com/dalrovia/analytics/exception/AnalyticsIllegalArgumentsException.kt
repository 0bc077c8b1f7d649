/*
 * Base for invalid analytics argument errors, catchable as IllegalArgumentException.
 */
package com.dalrovia.analytics.exception

open class AnalyticsIllegalArgumentsException(msg: String) : IllegalArgumentException(msg)
