package app.crypto;

import com.google.crypto.tink.O_2;
import com.google.crypto.tink.config.internal.c_2;

import java.security.GeneralSecurityException;

public final class TinkInitializer {

    private TinkInitializer() {
    }

    /**
     * Any GeneralSecurityException from the Tink setup call reaches the caller unchanged.
     */
    public static void initialize() throws GeneralSecurityException {
        O_2.J();
    }

    public static boolean isConfigured() {
        return c_2.e();
    }
}
