package io.github.pritatia.kjwt;

import annotations.NotNull;
import annotations.Nullable;
import arrow.core.I_2;

import java.security.interfaces.RSAPublicKey;

import kotlin.coroutines.Continuation;

/**
 * Suspending lookup of an RSA public key by key id.
 */
public interface y_2 extends x_2<RSAPublicKey> {
    /**
     * Same contract as x_2, narrowed to RSAPublicKey results. It is a separate type from the EC
     * lookup e_2.
     */
    @Override
    @Nullable
    Object a(@NotNull String keyId, @NotNull Continuation<? super I_2<? extends RSAPublicKey>> continuation);
}
