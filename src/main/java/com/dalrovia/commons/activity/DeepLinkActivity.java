/*
 * Activity base that, on creation, reads the launching intent's URI. Unless the application
 * disables deep linking, it passes the URI's host as controller and its last path segment as
 * payload to the subclass's handleDeepLink, with log lines around the call. Without an intent or a
 * URI, nothing is dispatched.
 */
package com.dalrovia.commons.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.logging.Console;

public abstract class DeepLinkActivity extends BaseActivity {

    @NotNull
    private final String logPrefix = "Deep linking :: Activity ::";

    @NotNull
    protected String getLogPrefix() {

        return logPrefix;
    }

    /**
     * Names this screen in debug output.
     */
    @NotNull
    protected String getDebugTag() {

        return getClass().getSimpleName();
    }

    public abstract void handleDeepLink(@Nullable String controller, @Nullable final String payload);

    /**
     * Wraps handleDeepLink in RECEIVED and END log lines built from getLogPrefix(), so overriding
     * the prefix changes every deep-link log entry.
     */
    protected void onDeepLink(@Nullable String controller, @Nullable final String payload) {

        Console.log(getLogPrefix() + " RECEIVED :: controller = '" + controller + "', parameter = '" + payload + "'");

        handleDeepLink(controller, payload);

        Console.log(getLogPrefix() + " END");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        BaseApplication.Companion app = BaseApplication.Companion;

        if (!app.getInstance().isDeepLinkingDisabled()) {

            Console.log(getLogPrefix() + " START");

            Uri data = null;
            Intent intent = getIntent();

            if (null != intent) {

                data = intent.getData();
            }

            String controller = null;
            String payload = null;

            if (data != null) {

                controller = data.getHost();
                payload = data.getLastPathSegment();

                onDeepLink(controller, payload);
            }

        } else {

            // The disabled case only logs a warning; handleDeepLink is never called then.
            Console.warning(getLogPrefix() + " Deep linking is disabled");
        }
    }
}
