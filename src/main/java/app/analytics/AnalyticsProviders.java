/*
 * Hands out four AnalyticsTracker objects, each made by passing a backend to
 * AnalyticsBackend.Companion.trackable. The core, secondary and additional backends are static
 * instances created once when the class loads, so repeated calls pass the same backend object. The
 * default getter builds a new SingularAnalytics on every call.
 */
package app.analytics;

import org.jetbrains.annotations.NotNull;

import com.dalrovia.analytics.AnalyticsBackend;
import com.dalrovia.analytics.AnalyticsTracker;
import com.valrenix.core.analytics.yuno.YunoAnalytics;

import additional.AdditionalAnalytics;
import secondary.SecondaryAnalytics;
import analytics.singular.SingularAnalytics;

public final class AnalyticsProviders {

    @NotNull
    private static final YunoAnalytics coreAnalytics = new YunoAnalytics();

    @NotNull
    private static final SecondaryAnalytics secondaryAnalytics = new SecondaryAnalytics();

    @NotNull
    private static final AdditionalAnalytics additionalAnalytics = new AdditionalAnalytics();

    @NotNull
    public static final AnalyticsTracker getCoreAnalytics() {

        return AnalyticsBackend.Companion.trackable(coreAnalytics);
    }

    @NotNull
    public static final AnalyticsTracker getAdditionalAnalytics() {

        return AnalyticsBackend.Companion.trackable(additionalAnalytics);
    }

    @NotNull
    public static final AnalyticsTracker getSecondaryAnalytics() {

        return AnalyticsBackend.Companion.trackable(secondaryAnalytics);
    }

    @NotNull
    public static final AnalyticsTracker getDefaultAnalytics() {

        // Unlike the other getters, this passes a new SingularAnalytics on each call, so no two
        // calls share a backend instance.
        return AnalyticsBackend.Companion.trackable(new SingularAnalytics());
    }
}
