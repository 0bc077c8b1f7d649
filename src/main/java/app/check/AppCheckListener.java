package app.check;

import androidx.annotation.NonNull;

import app.results.TaskResult;

/** Listener that receives result updates. */
public interface AppCheckListener {

  /** Called when a result is available. */
  void onResult(@NonNull TaskResult result);
}
