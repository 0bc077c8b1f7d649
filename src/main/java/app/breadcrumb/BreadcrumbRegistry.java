package app.breadcrumb;

import androidx.annotation.Nullable;

/**
 * Register for Breadcrumb reception.
 */
public interface BreadcrumbRegistry {

    /** Register a callback for Breadcrumb events. */
    void registerHandler(@Nullable BreadcrumbListener handler);
}
