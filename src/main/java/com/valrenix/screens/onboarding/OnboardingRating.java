/*
 * Lists four ratings as OnboardingOption values, ordered from VeryGood down to NotGood in
 * declaration order. Each constant maps, through its own switch, to a drawable icon, a fixed
 * snake_case id and a localized title.
 */
package com.valrenix.screens.onboarding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.dalrovia.commons.extensions.ResourceLookup;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OnboardingRating implements OnboardingOption {
    VeryGood,
    Good,
    Okayish,
    NotGood;

    @Override
    @Nullable
    public Integer getIcon() {
        // Good and NotGood share drawable names with ImportanceLevel.VeryImportant and
        // ImportanceLevel.NotSoImportant, so those pairs resolve to the same icons.
        switch (this) {
            case VeryGood:
                return ResourceLookup.drawableId("iconVeryGood");
            case NotGood:
                return ResourceLookup.drawableId("iconNotThatGood");
            case Okayish:
                return ResourceLookup.drawableId("iconOkayish");
            case Good:
                return ResourceLookup.drawableId("iconGood");
            // Thrown only if a constant lacks a case here.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    @NotNull
    public String getId() {
        // Ids are fixed literals independent of the title lookup; NotGood, for example, returns
        // "not_that_good".
        switch (this) {
            case VeryGood:
                return "very_good";
            case NotGood:
                return "not_that_good";
            case Okayish:
                return "okayish";
            case Good:
                return "good";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    @NotNull
    public String getTitle() {
        // Title keys are not uniform. VeryGood and Good use keys with an onboarding_ prefix, while
        // NotGood and Okayish use bare keys.
        switch (this) {
            case VeryGood:
                return ResourceLookup.localized("onboarding_very_good", null, 1, null);
            case NotGood:
                return ResourceLookup.localized("not_that_good", null, 1, null);
            case Okayish:
                return ResourceLookup.localized("okayish", null, 1, null);
            case Good:
                return ResourceLookup.localized("onboarding_good", null, 1, null);
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Returns the shared list, whose order matches the declaration from best rating to worst.
     */
    @NotNull
    public static EnumEntries<OnboardingRating> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
