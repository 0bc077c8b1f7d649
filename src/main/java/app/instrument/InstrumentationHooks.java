/*
 * Connects three reporting features to callbacks registered through t_2.a, one for each t_2.b_2
 * key, but only when F_2.s() returns true at install time. A callback acts only when it is handed
 * true. When it is handed false it leaves everything as it was, so nothing here ever turns a
 * reporter off.
 */
package app.instrument;

import androidx.annotation.RestrictTo;

import app.errors.ErrorReporter;
import app.statics.StaticMember;
import app.threadcheck.ThreadCheckReporter;

import b7.l_2;

import com.facebook.F_2;
import com.facebook.internal.t_2;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class InstrumentationHooks {

    @l_2
    public static final InstrumentationHooks instance = new InstrumentationHooks();

    private InstrumentationHooks() {
    }

    @StaticMember
    public static final void install() {
        if (!F_2.s()) {
            return;
        }

        t_2.a(t_2.b_2.CrashReport, enabled -> enableCrashReporting(enabled));
        t_2.a(t_2.b_2.ErrorReport, enabled -> enableErrorReporting(enabled));
        t_2.a(t_2.b_2.AnrReport, enabled -> enableAnrReporting(enabled));
    }

    private static void enableCrashReporting(boolean enabled) {
        if (enabled) {
            app.crash.CrashReporter.instance.enable();
            // The crash shield and thread-check steps run only inside the crash callback, so they
            // stay off unless crash reporting is enabled. Each step also needs its own t_2.g check
            // to pass.
            if (t_2.g(t_2.b_2.CrashShield)) {
                CrashShieldAnalyzer.enable();
                com.facebook.internal.instrument.crashshield.b_2.b();
            }

            if (t_2.g(t_2.b_2.ThreadCheck)) {
                ThreadCheckReporter.enable();
            }
        }
    }

    private static void enableErrorReporting(boolean enabled) {
        if (enabled) {
            ErrorReporter.enable();
        }
    }

    private static void enableAnrReporting(boolean enabled) {
        if (enabled) {
            app.anr.AnrReporter.enable();
        }
    }
}
