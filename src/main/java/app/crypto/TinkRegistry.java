/*
 * Registers five Tink primitive configurations with the global registry: deterministic AEAD,
 * hybrid, PRF, signature and streaming AEAD.
 */
package app.crypto;

import com.google.crypto.tink.hybrid.HybridConfig;
import com.google.crypto.tink.prf.PrfConfig;
import com.google.crypto.tink.proto.RegistryConfig;
import com.google.crypto.tink.signature.SignatureConfig;
import com.google.crypto.tink.streamingaead.StreamingAeadConfig;

import java.security.GeneralSecurityException;

public final class TinkRegistry {

    /**
     * keyTemplateA, keyTemplateB and keyTemplateC all hold the same default RegistryConfig proto
     * instance, which has no fields set.
     */
    @Deprecated
    public static final RegistryConfig keyTemplateA = RegistryConfig.getDefaultInstance();

    @Deprecated
    public static final RegistryConfig keyTemplateB = RegistryConfig.getDefaultInstance();

    @Deprecated
    public static final RegistryConfig keyTemplateC = RegistryConfig.getDefaultInstance();

    static {
        // Any first use of the class, even reading keyTemplateA, runs the registration. A failure
        // becomes ExceptionInInitializerError, and later uses of the class then fail too.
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

    public static void registerAll() throws GeneralSecurityException {
        com.google.crypto.tink.daead.DeterministicAeadConfig.register();
        HybridConfig.register();
        PrfConfig.register();
        SignatureConfig.register();
        StreamingAeadConfig.register();
    }
}
