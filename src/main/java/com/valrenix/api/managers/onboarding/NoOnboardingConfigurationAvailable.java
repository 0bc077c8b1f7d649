/*
 * Unchecked state exception whose fixed message says no onboarding configuration is available.
 */
package com.valrenix.api.managers.onboarding;

public final class NoOnboardingConfigurationAvailable extends IllegalStateException
{
    public NoOnboardingConfigurationAvailable()
    {
        super("Onboarding configuration is not available");
    }
}
