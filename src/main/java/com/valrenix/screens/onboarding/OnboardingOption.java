/*
 * Common shape of an onboarding answer: an id, a display title and an optional icon id.
 */
package com.valrenix.screens.onboarding;

import org.jetbrains.annotations.Nullable;

public interface OnboardingOption {
    @Nullable
    String getId();

    @Nullable
    String getTitle();

    @Nullable
    Integer getIcon();
}
