/*
 * Provides one debug switch whose value isStagingEnvironment computes only once, on the first call
 * to isDebugEnabled; every later call reuses that result.
 */
package com.valrenix.screens.debug;

import org.jetbrains.annotations.NotNull;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

public final class DeviceDebugFlags {

    @NotNull
    public static final String TAG = "DeviceDebug";
    @NotNull
    public static final DeviceDebugFlags INSTANCE = new DeviceDebugFlags();
    /**
     * LazyKt.lazy defaults to synchronized mode, so the check runs at most once even if several
     * threads ask at the same moment.
     */
    @NotNull
    private static final Lazy debugEnabledLazy = LazyKt.lazy(() -> {
        return isStagingEnvironment();
    });

    private DeviceDebugFlags() {
    }

    private static final boolean isStagingEnvironment() {
        boolean buildFlavorIsStaging;
        boolean buildVariantIsStaging;
        buildFlavorIsStaging = StringsKt.equals("production", "staging", true);
        buildVariantIsStaging = StringsKt.equals("production", "staging", true);

        // True only when both case-insensitive comparisons match.
        return buildFlavorIsStaging && buildVariantIsStaging;
    }

    /**
     * Reads the cached value and unboxes it to a primitive boolean.
     */
    public static final boolean isDebugEnabled() {
        return (Boolean) debugEnabledLazy.getValue();
    }
}
