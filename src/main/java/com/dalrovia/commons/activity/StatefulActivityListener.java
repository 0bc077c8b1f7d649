/*
 * Listener told when a StatefulActivity changes visibility, with the new value, and when it is
 * alive.
 */
package com.dalrovia.commons.activity;

import org.jetbrains.annotations.NotNull;

public interface StatefulActivityListener {

    void onActivityVisibilityChanged(@NotNull StatefulActivity activity, boolean visible);

    void onActivityAlive(@NotNull StatefulActivity activity);
}
