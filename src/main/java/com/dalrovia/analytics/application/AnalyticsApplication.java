/*
 * Application base that runs the inherited initialization between START and END log lines. It then
 * turns on Facebook SDK debug output with app-event logging, but only when the app-started flag is
 * already set and analytics is enabled.
 */
package com.dalrovia.analytics.application;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.logging.Console;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AnalyticsApplication extends BaseApplication {

    private final boolean analiticsEnabled = true;

    private final boolean eventsEnabled = true;

    protected boolean isAnalyticsEnabled() {

        return analiticsEnabled;
    }

    @Override
    protected boolean isEventsEnabled() {

        return eventsEnabled;
    }

    @Override
    protected void initialize() {

        Console.log("Analytics :: Init :: START");
        super.initialize();
        Console.log("Analytics :: Init :: END");

        BaseApplication.Companion instance = BaseApplication.Companion;
        AtomicBoolean appStarted = instance.getAppStarted();
        final boolean appStartedInit = appStarted.get();

        // Both flags are read after super.initialize(), so whether the debug switch fires depends
        // on what that call left in the app-started flag.
        if (appStartedInit && isAnalyticsEnabled()) {

            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
    }
}
