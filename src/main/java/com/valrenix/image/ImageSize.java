/*
 * Fixed set of square image dimensions, from 32x32 up to 1024x1024, where each constant stores its
 * own width and height.
 */
package com.valrenix.image;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Predefined image sizes.
 */
public enum ImageSize
{
    _32x32(32, 32),

    _64x64(64, 64),

    _128x128(128, 128),

    _160x160(160, 160),

    _256x256(256, 256),

    _512x512(512, 512),

    _640x640(640, 640),

    _1024x1024(1024, 1024);

    /**
     * Built once from values(), so getEntries returns the same EnumEntries list on every call.
     */
    private static final EnumEntries<ImageSize> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int width;
    private final int height;

    /**
     * Takes width and height separately, although every constant here passes equal values.
     */
    ImageSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    @NotNull
    public static EnumEntries<ImageSize> getEntries()
    {
        return $ENTRIES;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }
}
