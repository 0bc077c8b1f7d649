package app.results;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Result of a fetch operation: an optional exception and a message.
 */
public abstract class TaskResult {

  /** Returns the exception of this result, or {@code null}. */
  @Nullable
  public abstract Exception getException();

  /**
   * Message of this result.
   */
  @NonNull
  public abstract String getMessage();
}
