/*
 * Contract to register, unregister and check membership of non-null StatefulActivityListener
 * instances.
 */
package com.dalrovia.commons.activity;

import org.jetbrains.annotations.NotNull;

public interface ActivityStateRegistry {

    boolean isRegistered(@NotNull StatefulActivityListener listener);

    void register(@NotNull StatefulActivityListener listener);

    void unregister(@NotNull StatefulActivityListener listener);
}
