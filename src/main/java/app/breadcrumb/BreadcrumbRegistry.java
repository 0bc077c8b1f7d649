package app.breadcrumb;

import androidx.annotation.Q_2;

/**
 * Register for Breadcrumb reception.
 */
public interface BreadcrumbRegistry {

    /** Register a callback for Breadcrumb events. */
    void registerHandler(@Q_2 BreadcrumbListener handler);
}
