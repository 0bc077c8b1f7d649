/*
 * Activity that, on a successful magic-login result, stores SHOULD_SHOW_FIRST_STORY as true and
 * opens home through goToHome(true). On every resume it calls goToHome(false).
 */
package com.valrenix.screens.onboarding;

import com.dalrovia.commons.extensions.AsyncExecutor;
import com.valrenix.core.settings.SettingsManager;
import com.valrenix.screens.YunoActivity;

public final class OnboardingCompletionActivity extends YunoActivity {
    /**
     * Writes the flag before navigating, so the value is already stored when goToHome runs.
     */
    private static final void saveFirstStoryFlagAndFinish(OnboardingCompletionActivity activity) {
        ((SettingsManager) SettingsManager.Companion.obtain()).putValue("SHOULD_SHOW_FIRST_STORY", true);
        activity.goToHome(true);
    }

    @Override
    protected void onMagicLoginResult(boolean success) {
        super.onMagicLoginResult(success);
        if (success) {
            final OnboardingCompletionActivity activity = this;
            // The work is handed to AsyncExecutor.invoke rather than run inline. A failed login
            // result skips it entirely, leaving the flag untouched.
            AsyncExecutor.invoke(() -> {
                saveFirstStoryFlagAndFinish(activity);
            });
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        goToHome(false);
    }

}
