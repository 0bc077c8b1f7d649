package com.dalrovia.commons.application;

import org.jetbrains.annotations.NotNull;

/**
 * All four values are declared as non-null strings.
 */
public interface ApplicationInfo2 {

    @NotNull
    String getPackageName();

    @NotNull
    String getName();

    @NotNull
    String getVersion();

    @NotNull
    String getVersionCode();
}
