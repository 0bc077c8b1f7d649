/*
 * Offers four sleep-timer choices whose getSleepValue results step by 15, from 15 up to 60.
 * getEntries lists them in that order.
 */
package com.valrenix.player.view;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SleepTimerOption {

    In_15(15),
    In_30(30),
    In_45(45),
    In_60(60);

    /**
     * Plain int carried by each constant; no unit is attached to it here.
     */
    private final int sleepValue;

    SleepTimerOption(int sleepValue) {
        this.sleepValue = sleepValue;
    }

    @NotNull
    public static EnumEntries<SleepTimerOption> getEntries() {
        return ENTRIES;
    }

    public final int getSleepValue() {
        return this.sleepValue;
    }

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
