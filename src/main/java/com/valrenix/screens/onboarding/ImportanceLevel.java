/*
 * Lists three importance answers as OnboardingOption values, each with a drawable icon, a fixed id
 * and a localized title. Declaration order is VeryImportant, NotSoImportant, SomewhatImportant, so
 * getEntries and ordinal put the middle level last.
 */
package com.valrenix.screens.onboarding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.dalrovia.commons.extensions.ResourceLookup;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ImportanceLevel implements OnboardingOption {
    VeryImportant,
    NotSoImportant,
    SomewhatImportant;

    @Override
    @Nullable
    public Integer getIcon() {
        // Icons are looked up by drawable name on each call. The names are shared with
        // OnboardingRating, so VeryImportant resolves the same iconGood drawable as
        // OnboardingRating.Good.
        switch (this) {
            case VeryImportant:
                return ResourceLookup.drawableId("iconGood");
            case NotSoImportant:
                return ResourceLookup.drawableId("iconNotThatGood");
            case SomewhatImportant:
                return ResourceLookup.drawableId("iconOkayish");
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    @NotNull
    public String getId() {
        switch (this) {
            case VeryImportant:
                // Ids are short literals not built from the constant names; NotSoImportant, for
                // instance, maps to "none".
                return "very";
            case NotSoImportant:
                return "none";
            case SomewhatImportant:
                return "somewhat";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    @NotNull
    public String getTitle() {
        switch (this) {
            case VeryImportant:
                // Title keys are onboarding_v3_ plus a label, for example
                // onboarding_v3_notImportant for NotSoImportant.
                return ResourceLookup.localized("onboarding_v3_veryImportant", null, 1, null);
            case NotSoImportant:
                return ResourceLookup.localized("onboarding_v3_notImportant", null, 1, null);
            case SomewhatImportant:
                return ResourceLookup.localized("onboarding_v3_somewhatImportant", null, 1, null);
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @NotNull
    public static EnumEntries<ImportanceLevel> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
