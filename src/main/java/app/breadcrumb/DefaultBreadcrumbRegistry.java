/*
 * Registry that ignores any handler passed to it, including null, and only logs a debug message
 * saying that registration failed.
 */
package app.breadcrumb;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.internal.Logger;

public class DefaultBreadcrumbRegistry implements BreadcrumbRegistry {

    @Override
    public void registerHandler(@Nullable BreadcrumbListener handler) {

        Logger.getLogger().d("Could not register handler for breadcrumbs events.");
    }
}
