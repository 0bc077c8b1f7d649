package app.instrument;

import androidx.annotation.RestrictTo;

import com.facebook.internal.instrument.errorreport.ErrorReportHandler;
import kotlin.jvm.JvmStatic;
import com.facebook.internal.instrument.threadcheck.ThreadCheckHandler;

import org.jetbrains.annotations.NotNull;

import com.facebook.FacebookSdk;
import com.facebook.internal.FeatureManager;

/**
 * Every hook is static. The instance field exists only as the class's single object.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class InstrumentationHooks {

    @NotNull
    public static final InstrumentationHooks instance = new InstrumentationHooks();

    private InstrumentationHooks() {
    }

    @JvmStatic
    public static final void install() {
        // Returns before registering any callback when getAutoLogAppEventsEnabled() is false, so
        // none of the reporters can be enabled in that case.
        if (!FacebookSdk.getAutoLogAppEventsEnabled()) {
            return;
        }

        // Each callback only switches reporting on. A false value leaves whatever state was set
        // before.
        FeatureManager.checkFeature(FeatureManager.Feature.CrashReport, enabled -> enableCrashReporting(enabled));
        FeatureManager.checkFeature(FeatureManager.Feature.ErrorReport, enabled -> enableErrorReporting(enabled));
        FeatureManager.checkFeature(FeatureManager.Feature.AnrReport, enabled -> enableAnrReporting(enabled));
    }

    private static void enableCrashReporting(boolean enabled) {
        if (enabled) {
            com.facebook.internal.instrument.crashreport.CrashHandler.Companion.enable();
            // Crash shield and thread checking are only looked at once crash reporting has been
            // enabled. They cannot be turned on by themselves.
            if (FeatureManager.isEnabled(FeatureManager.Feature.CrashShield)) {
                com.facebook.internal.instrument.ExceptionAnalyzer.enable();
                com.facebook.internal.instrument.crashshield.CrashShieldHandler.enable();
            }

            if (FeatureManager.isEnabled(FeatureManager.Feature.ThreadCheck)) {
                ThreadCheckHandler.enable();
            }
        }
    }

    private static void enableErrorReporting(boolean enabled) {
        if (enabled) {
            ErrorReportHandler.enable();
        }
    }

    private static void enableAnrReporting(boolean enabled) {
        if (enabled) {
            com.facebook.internal.instrument.anrreport.ANRHandler.enable();
        }
    }
}
