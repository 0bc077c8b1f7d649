/*
 * Names three player sizes, DEFAULT, MINI and MICRO, and exposes them through getEntries as a list
 * in declaration order.
 */
package com.valrenix.player.view;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlayerSize {
    DEFAULT,
    MINI,
    MICRO;

    @NotNull
    public static EnumEntries<PlayerSize> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
