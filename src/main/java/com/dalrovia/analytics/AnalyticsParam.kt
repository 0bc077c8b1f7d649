package com.dalrovia.analytics

/**
 * A parameter of an analytics event: a supplier of its value.
 */
typealias AnalyticsParam<T> = AnalyticsSink<T>
