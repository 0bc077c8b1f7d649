/*
 * Lists six age brackets as OnboardingOption values. getId maps each bracket to a fixed literal,
 * and getTitle builds its label. The two open-ended brackets use their own string keys, while the
 * four closed brackets pass their lower and upper bounds into one shared format key. No bracket
 * has an icon.
 */
package com.valrenix.screens.onboarding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.dalrovia.commons.extensions.ResourceLookup;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AgeRange implements OnboardingOption {
    Age17orYounger,
    Age18to24,
    Age25to29,
    Age30to39,
    Age40to54,
    Age55orOlder;

    @Override
    @NotNull
    public String getId() {
        // Ids are fixed literals and never pass through ResourceLookup, unlike the titles, so they
        // stay the same whatever string resources are loaded.
        switch (this) {
            case Age17orYounger:
                return "to18";
            case Age18to24:
                return "from18to24";
            case Age25to29:
                return "from25to29";
            case Age30to39:
                return "from30to39";
            case Age40to54:
                return "from40to54";
            case Age55orOlder:
                return "from55";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    @NotNull
    public String getTitle() {
        switch (this) {
            case Age17orYounger:
                // Open-ended brackets use dedicated keys with no numbers passed in.
                return ResourceLookup.localized("onboarding_v3_17_or_younger", null, 1, null);
            case Age18to24:
                // For example, Age25to29 passes 25 and 29 to the onboarding_v3_age_range format
                // key. Each closed bracket passes the two bounds that appear in its constant name.
                return ResourceLookup.localizedFormatted("onboarding_v3_age_range", 18, 24);
            case Age25to29:
                return ResourceLookup.localizedFormatted("onboarding_v3_age_range", 25, 29);
            case Age30to39:
                return ResourceLookup.localizedFormatted("onboarding_v3_age_range", 30, 39);
            case Age40to54:
                return ResourceLookup.localizedFormatted("onboarding_v3_age_range", 40, 54);
            case Age55orOlder:
                return ResourceLookup.localized("onboarding_v3_55_or_older", null, 1, null);
            // Reached only by a constant with no case above, which makes getTitle throw.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Same list object on every call, ordered from the youngest bracket to the oldest as declared.
     */
    @NotNull
    public static EnumEntries<AgeRange> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    // Age ranges have no icon; this is always null.
    @Nullable
    private Integer icon;

    @Override
    @Nullable
    public Integer getIcon() {
        return icon;
    }
}
