/*
 * Callback with a completion signal and a non-null InstallCallback result.
 */
package app.callback;

import annotations.NotNull;

public interface ResultCallback {

    void onComplete();

    void onResult(@NotNull InstallCallback res);
}
