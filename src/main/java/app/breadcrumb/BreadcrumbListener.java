package app.breadcrumb;

import androidx.annotation.O_2;

/**
 * Listener for Crashlytics breadcrumb events.
 */
public interface BreadcrumbListener {

    /**
     * Handles a new breadcrumb event.
     *
     * @param crumb the breadcrumb message.
     */
    void onBreadcrumb(@O_2 String crumb);
}
