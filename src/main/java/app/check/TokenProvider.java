package app.check;

import androidx.annotation.NonNull;

import app.results.TaskResult;

import com.google.android.gms.tasks.Task;

/**
 * Provides {@link TaskResult}s and manages listeners for them.
 */
public interface TokenProvider {

  /**
   * Fetches a result.
   *
   * @param forceRefresh the refresh flag
   * @return a task that will be resolved with the result of the fetch
   */
  @NonNull
  Task<TaskResult> fetchToken(boolean forceRefresh);

  /**
   * Adds {@code listener}.
   *
   * @param listener the listener
   */
  void addListener(@NonNull AppCheckListener listener);

  /**
   * Removes {@code listener}.
   */
  void removeListener(@NonNull AppCheckListener listener);
}
