package app.breadcrumb;

import androidx.annotation.Q_2;

import com.google.firebase.crashlytics.internal.g_2;

public class DefaultBreadcrumbRegistry implements BreadcrumbRegistry {

    /**
     * The handler is never stored or called. Only a message is passed on.
     */
    @Override
    public void registerHandler(@Q_2 BreadcrumbListener handler) {

        g_2.f().b("Could not register handler for breadcrumbs events.");
    }
}
