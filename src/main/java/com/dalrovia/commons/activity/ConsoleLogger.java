/*
 * Logging contract for info and warning text, and for named events flagged by a start boolean.
 */
package com.dalrovia.commons.activity;

import org.jetbrains.annotations.NotNull;

public interface ConsoleLogger {

    void logInfo(@NotNull final String log);

    void logWarning(@NotNull final String log);

    void logEvent(boolean start, @NotNull final String name);
}
