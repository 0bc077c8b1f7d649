package app.crypto;

import com.google.crypto.tink.hybrid.c_2;
import com.google.crypto.tink.prf.l_2;
import com.google.crypto.tink.proto.G2_2;
import com.google.crypto.tink.signature.y_2;
import com.google.crypto.tink.streamingaead.f_2;

import java.security.GeneralSecurityException;

/**
 * Registers key managers from Tink's deterministic AEAD, hybrid, PRF, signature and streaming AEAD
 * packages.
 */
public final class TinkRegistry {

    @Deprecated
    public static final G2_2 keyTemplateA = G2_2.K4();

    @Deprecated
    public static final G2_2 keyTemplateB = G2_2.K4();

    @Deprecated
    public static final G2_2 keyTemplateC = G2_2.K4();

    static {
        // Registration runs as the class loads. A failure becomes ExceptionInInitializerError, and
        // later uses of the class fail with NoClassDefFoundError.
        try {
            registerDeprecated();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TinkRegistry() {
    }

    @Deprecated
    public static void registerDeprecated() throws GeneralSecurityException {
        registerAll();
    }

    /**
     * Calling this again after class loading repeats the same five registrations.
     */
    public static void registerAll() throws GeneralSecurityException {
        com.google.crypto.tink.daead.b_2.b();
        c_2.b();
        l_2.a();
        y_2.b();
        f_2.b();
    }
}
