/*
 * Signals too few analytics parameters; minCount, default 3, only shapes the message.
 */
package com.dalrovia.analytics.exception

class AnalyticsParametersCountException(minCount: Int = 3)
    : AnalyticsIllegalArgumentsException(
    "Firebase analytics parameters must be at least $minCount"
)
