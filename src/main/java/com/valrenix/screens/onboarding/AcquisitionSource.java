/*
 * Lists seven acquisition sources as OnboardingOption values. getId and getTitle share one switch
 * layout and return the same string for every constant. Five of those strings are fixed literals,
 * and two are keys resolved through ResourceLookup.localized. getEntries gives the constants in
 * declaration order, ending with Other.
 */
package com.valrenix.screens.onboarding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.dalrovia.commons.extensions.ResourceLookup;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AcquisitionSource implements OnboardingOption {
    Tiktok,
    Google,
    Facebook,
    Instagram,
    FriendsFamily,
    GooglePlayStore,
    Other;

    @Override
    @NotNull
    public String getId() {
        // FriendsFamily and Other do not get fixed literal ids. Their ids come from the same
        // localized lookup as their titles, so for them the id is the displayed text rather than a
        // constant value.
        switch (this) {
            case Tiktok:
                return "TikTok";
            case Google:
                return "Google";
            case Facebook:
                return "Facebook";
            case Instagram:
                return "Instagram";
            case FriendsFamily:
                return ResourceLookup.localized("friends_family", null, 1, null);
            case GooglePlayStore:
                return "Google Play Store";
            case Other:
                return ResourceLookup.localized("Other", null, 1, null);
            // Unreachable while each of the seven constants has a case. A constant added without
            // its own case makes getId throw here.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    @NotNull
    public String getTitle() {
        // Mirrors getId branch for branch. Editing a label here without the matching change in
        // getId makes a constant's id and title stop being equal.
        switch (this) {
            case Tiktok:
                return "TikTok";
            case Google:
                return "Google";
            case Facebook:
                return "Facebook";
            case Instagram:
                return "Instagram";
            case FriendsFamily:
                return ResourceLookup.localized("friends_family", null, 1, null);
            case GooglePlayStore:
                return "Google Play Store";
            case Other:
                return ResourceLookup.localized("Other", null, 1, null);
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Returns the shared, read-only EnumEntries list built once in ENTRIES.
     */
    @NotNull
    public static EnumEntries<AcquisitionSource> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    // Sources have no icon; this is always null.
    @Nullable
    private Integer icon;

    @Override
    @Nullable
    public Integer getIcon() {
        return icon;
    }
}
