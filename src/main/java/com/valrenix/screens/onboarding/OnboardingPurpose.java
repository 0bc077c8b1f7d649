/*
 * Lists six onboarding purposes as OnboardingOption values. Each constant maps to a drawable icon,
 * a fixed snake_case id and a localized title. Three switches do this mapping, and they take the
 * constants in an order that differs from declaration order. getEntries follows declaration order:
 * SmallTalk, JustForFun, BoostCareer, ProductivePastime, DevelopNewInterests, Other.
 */
package com.valrenix.screens.onboarding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.dalrovia.commons.extensions.ResourceLookup;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OnboardingPurpose implements OnboardingOption {
    SmallTalk,
    JustForFun,
    BoostCareer,
    ProductivePastime,
    DevelopNewInterests,
    Other;

    @Override
    @Nullable
    public Integer getIcon() {
        // Each call resolves the drawable by name through ResourceLookup.drawableId; nothing is
        // cached in the enum. The order of the cases has no effect, since each constant matches
        // only its own case.
        switch (this) {
            case JustForFun:
                return ResourceLookup.drawableId("iconNauticalSportsWaterSkiing");
            case SmallTalk:
                return ResourceLookup.drawableId("iconMessagesBubbleShare");
            case BoostCareer:
                return ResourceLookup.drawableId("iconIconForWork");
            case ProductivePastime:
                return ResourceLookup.drawableId("iconCraftsOrigami");
            case DevelopNewInterests:
                return ResourceLookup.drawableId("iconHeadIdea");
            case Other:
                return ResourceLookup.drawableId("iconOther");
            // Thrown only for a constant lacking a case here. Adding a purpose therefore needs a
            // case in all three switches.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    @NotNull
    public String getId() {
        // Ids are not derived from constant names. SmallTalk returns "better_small_talk" and
        // BoostCareer returns "for_work_and_career", so renaming a constant leaves its id
        // unchanged.
        switch (this) {
            case JustForFun:
                return "just_for_fun";
            case SmallTalk:
                return "better_small_talk";
            case BoostCareer:
                return "for_work_and_career";
            case ProductivePastime:
                return "productive_pastime";
            case DevelopNewInterests:
                return "to_discover_new_interests";
            case Other:
                return "other";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    @NotNull
    public String getTitle() {
        // Title keys mostly start with onboarding_v3_. Other instead uses the bare key "other".
        switch (this) {
            case JustForFun:
                return ResourceLookup.localized("onboarding_v3_for_fun", null, 1, null);
            case SmallTalk:
                return ResourceLookup.localized("onboarding_v3_better_small_talk", null, 1, null);
            case BoostCareer:
                return ResourceLookup.localized("onboarding_v3_boost_career", null, 1, null);
            case ProductivePastime:
                return ResourceLookup.localized("onboarding_v3_productive_pastime", null, 1, null);
            case DevelopNewInterests:
                return ResourceLookup.localized("onboarding_v3_develop_interests", null, 1, null);
            case Other:
                return ResourceLookup.localized("other", null, 1, null);
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Same list object on every call, in declaration order.
     */
    @NotNull
    public static EnumEntries<OnboardingPurpose> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
