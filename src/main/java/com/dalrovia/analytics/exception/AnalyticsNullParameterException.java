/*
 * Argument exception carrying a fixed message about a null mandatory parameter.
 */
package com.dalrovia.analytics.exception;

public final class AnalyticsNullParameterException extends AnalyticsIllegalArgumentsException {

    public AnalyticsNullParameterException() {

        super("One of the mandatory parameters is null");
    }
}
