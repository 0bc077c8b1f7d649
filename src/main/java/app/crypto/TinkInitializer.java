/*
 * Turns on Tink's FIPS-only mode through Registry.restrictToFipsIfEmpty and reports, via
 * TinkFipsUtil.useOnlyFips, whether Tink is currently limited to FIPS primitives.
 */
package app.crypto;

import com.google.crypto.tink.Registry;
import com.google.crypto.tink.config.internal.TinkFipsUtil;

import java.security.GeneralSecurityException;

public final class TinkInitializer {

    private TinkInitializer() {
    }

    public static void initialize() throws GeneralSecurityException {
        Registry.restrictToFipsIfEmpty();
    }

    public static boolean isConfigured() {
        return TinkFipsUtil.useOnlyFips();
    }
}
