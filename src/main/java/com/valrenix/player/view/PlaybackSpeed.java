/*
 * Lists four playback speed choices, each pairing a label resource id from
 * ResourceIds.ExtendedResourceIds with a float factor. getEntries returns them in declaration
 * order: 1.0, 1.25, 1.75 and 2.0, with no 1.5 step.
 */
package com.valrenix.player.view;

import org.jetbrains.annotations.NotNull;

import com.valrenix.player.ResourceIds;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlaybackSpeed {

    Speed_1(ResourceIds.ExtendedResourceIds.speed_label_1, 1.0f),
    Speed_125(ResourceIds.ExtendedResourceIds.speed_label_125, 1.25f),
    Speed_175(ResourceIds.ExtendedResourceIds.speed_label_175, 1.75f),
    Speed_2(ResourceIds.ExtendedResourceIds.speed_label_2, 2.0f);

    private final int speedLabel;
    private final float speedValue;

    PlaybackSpeed(int speedLabel, float speedValue) {
        this.speedLabel = speedLabel;
        this.speedValue = speedValue;
    }

    @NotNull
    public static EnumEntries<PlaybackSpeed> getEntries() {
        return ENTRIES;
    }

    public final int getSpeedLabel() {
        return this.speedLabel;
    }

    public final float getSpeedValue() {
        return this.speedValue;
    }

    /**
     * Enum constants are initialized before other static fields, so all four constants exist when
     * this list is built. getEntries hands out this same list on every call.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
