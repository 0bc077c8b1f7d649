package app.breadcrumb;

import androidx.annotation.NonNull;

/**
 * Listener for Crashlytics breadcrumb events.
 */
public interface BreadcrumbListener {

    /**
     * Handles a new breadcrumb event.
     *
     * @param crumb the breadcrumb message.
     */
    void onBreadcrumb(@NonNull String crumb);
}
