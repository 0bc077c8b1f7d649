package app.appset;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

/**
 * AppSetIds.create returns an implementation of this interface on each call.
 */
public interface AppSetIdClient {

    /**
     * Gets the {@code AppSetIdInfo}, which contains the app set ID and scope.
     *
     * @return A pending result with a callback
     */
    @NonNull
    Task<AppSetIdInfo> getAppSetIdInfo();
}
