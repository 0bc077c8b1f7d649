/*
 * Lists fifteen content topics as OnboardingOption values. getIcon and getTitle resolve drawable
 * and string resources by keys built from the topic name. getId returns one of two fixed id
 * literals per topic, choosing between them with PlaybackHelper.isFlagOneEnabled on each call.
 * getEntries returns the topics in declaration order, Art through Architecture. Adding a topic
 * needs a case in all three switches, or that switch's default branch throws
 * NoWhenBranchMatchedException.
 */
package com.valrenix.screens.onboarding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.dalrovia.commons.extensions.ResourceLookup;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import unnamed.PlaybackHelper;

public enum OnboardingTopic implements OnboardingOption {
    Art,
    Music,
    Nature,
    Health,
    Science,
    History,
    Politics,
    Religion,
    Geography,
    Economics,
    Mythology,
    Technology,
    Philosophy,
    Literature,
    Architecture;

    /**
     * Each call performs a fresh drawableId lookup; no result is stored in the enum.
     */
    @Override
    @Nullable
    public Integer getIcon() {
        // Drawable names are topic_ followed by the lowercase topic name; Economics, for example,
        // uses topic_economics. Case order here is unrelated to declaration order.
        switch (this) {
            case History:
                return ResourceLookup.drawableId("topic_history");
            case Science:
                return ResourceLookup.drawableId("topic_science");
            case Economics:
                return ResourceLookup.drawableId("topic_economics");
            case Health:
                return ResourceLookup.drawableId("topic_health");
            case Art:
                return ResourceLookup.drawableId("topic_art");
            case Philosophy:
                return ResourceLookup.drawableId("topic_philosophy");
            case Literature:
                return ResourceLookup.drawableId("topic_literature");
            case Technology:
                return ResourceLookup.drawableId("topic_technology");
            case Nature:
                return ResourceLookup.drawableId("topic_nature");
            case Music:
                return ResourceLookup.drawableId("topic_music");
            case Architecture:
                return ResourceLookup.drawableId("topic_architecture");
            case Geography:
                return ResourceLookup.drawableId("topic_geography");
            case Politics:
                return ResourceLookup.drawableId("topic_politics");
            case Mythology:
                return ResourceLookup.drawableId("topic_mythology");
            case Religion:
                return ResourceLookup.drawableId("topic_religion");
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    // Each topic has two content ids; the flag picks which set is used.
    @Override
    @NotNull
    public String getId() {
        // The switch on this selects the topic first. Only then is the flag read, to pick within
        // that topic's pair of literals.
        switch (this) {
            case Art:
                // The flag is read afresh on every call and nothing caches the result. The same
                // topic can therefore yield different ids if the flag changes between calls, and
                // an id obtained under one flag state will not equal the one returned under the
                // other.
                if (PlaybackHelper.isFlagOneEnabled()) {
                    // Flag-on literal. In every branch below, the flag-on id comes first and the
                    // flag-off id second.
                    return "6bd23fb0-0144-4a35-a5a9-1b69e5d1daac";
                } else {
                    return "56f5f70a-25e7-46cb-8a26-8e1b90e55fb3";
                }

            // Each remaining case repeats the Art pattern with its own pair. All thirty literals
            // in this switch are distinct, so any returned id belongs to exactly one topic and one
            // flag state.
            case Nature:
                if (PlaybackHelper.isFlagOneEnabled()) {
                    return "e72ec1f0-92c7-4d7b-a1a0-f91f0cef8354";
                } else {
                    return "7e5c199f-1585-467e-bb94-305bfb2ff686";
                }

            case History:
                if (PlaybackHelper.isFlagOneEnabled()) {
                    return "f79e9ec5-3926-4cda-adda-1edf33bb6142";
                } else {
                    return "9b680064-fed7-4772-81c1-8938d5d1272d";
                }

            case Philosophy:
                if (PlaybackHelper.isFlagOneEnabled()) {
                    return "eae639de-9ccf-43be-be14-84726b1c7d1b";
                } else {
                    return "8905dc1f-0f6c-4a79-8db6-bc94e1d8c180";
                }

            case Politics:
                if (PlaybackHelper.isFlagOneEnabled()) {
                    return "9a32acf2-f7a8-497b-973c-5a199c10e1e7";
                } else {
                    return "7bc5e578-006f-468d-ab8a-97216bfdb581";
                }

            case Health:
                if (PlaybackHelper.isFlagOneEnabled()) {
                    return "a9131462-ca35-4872-8aa2-0767ccd4da71";
                } else {
                    return "d16d6f1c-1fb8-4152-8034-8b17fef90af3";
                }

            case Literature:
                if (PlaybackHelper.isFlagOneEnabled()) {
                    return "8cb2a379-1e64-4f96-b0b2-26f4d06a6086";
                } else {
                    return "579773b1-f348-489c-b0ea-1c2ec209508b";
                }

            case Economics:
                if (PlaybackHelper.isFlagOneEnabled()) {
                    return "33dcd1ec-96b0-41ef-89f6-9c871393d903";
                } else {
                    return "00e338d1-85fa-4c04-8be4-91792d2c99ef";
                }

            case Science:
                if (PlaybackHelper.isFlagOneEnabled()) {
                    return "0b3563f7-6c12-42f7-ae73-6044f18fd107";
                } else {
                    return "a3c0c841-2090-4dd7-b17a-26acb90c7429";
                }

            case Technology:
                if (PlaybackHelper.isFlagOneEnabled()) {
                    return "7b5f84df-05c8-4251-ab90-985f29c0ff93";
                } else {
                    return "037be172-b3a2-42ee-b7b4-9c4226d22f0b";
                }

            case Religion:
                if (PlaybackHelper.isFlagOneEnabled()) {
                    return "da6c6523-da23-40e9-b8e6-107561a2af0a";
                } else {
                    return "3a945c93-6ecd-4c32-a79c-a02676dd5c20";
                }

            case Music:
                if (PlaybackHelper.isFlagOneEnabled()) {
                    return "c77ca53b-d2c6-4a38-8b2f-fc2deec74989";
                } else {
                    return "d5d317d6-4ddd-4e3c-81ee-23fee54c359b";
                }

            case Geography:
                if (PlaybackHelper.isFlagOneEnabled()) {
                    return "9b860202-7ae0-42c6-a153-59c2cdb93836";
                } else {
                    return "3f816a1f-c63d-4aab-98f4-ac0d8feee5c3";
                }

            case Mythology:
                if (PlaybackHelper.isFlagOneEnabled()) {
                    return "fb42495b-9823-450b-9da7-b7637b06f224";
                } else {
                    return "21f05489-7ae8-4901-a543-78b1d8454cd2";
                }

            case Architecture:
                if (PlaybackHelper.isFlagOneEnabled()) {
                    return "29715483-b1d2-4978-ad3b-9266f53abb47";
                } else {
                    return "f9597522-2bc0-4f97-ad1b-caea607f70b1";
                }

            // Unreachable while all fifteen constants have cases above.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    @NotNull
    public String getTitle() {
        // Title keys are category_ plus the lowercase topic name. The exception is Economics,
        // which uses category_economy rather than category_economics.
        switch (this) {
            case Economics:
                return ResourceLookup.localized("category_economy", null, 1, null);
            case Art:
                return ResourceLookup.localized("category_art", null, 1, null);
            case Nature:
                return ResourceLookup.localized("category_nature", null, 1, null);
            case History:
                return ResourceLookup.localized("category_history", null, 1, null);
            case Philosophy:
                return ResourceLookup.localized("category_philosophy", null, 1, null);
            case Politics:
                return ResourceLookup.localized("category_politics", null, 1, null);
            case Health:
                return ResourceLookup.localized("category_health", null, 1, null);
            case Literature:
                return ResourceLookup.localized("category_literature", null, 1, null);
            case Science:
                return ResourceLookup.localized("category_science", null, 1, null);
            case Technology:
                return ResourceLookup.localized("category_technology", null, 1, null);
            case Religion:
                return ResourceLookup.localized("category_religion", null, 1, null);
            case Music:
                return ResourceLookup.localized("category_music", null, 1, null);
            case Geography:
                return ResourceLookup.localized("category_geography", null, 1, null);
            case Mythology:
                return ResourceLookup.localized("category_mythology", null, 1, null);
            case Architecture:
                return ResourceLookup.localized("category_architecture", null, 1, null);
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Returns the shared list built in ENTRIES once all fifteen constants exist.
     */
    @NotNull
    public static EnumEntries<OnboardingTopic> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
