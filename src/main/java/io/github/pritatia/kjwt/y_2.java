package io.github.pritatia.kjwt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import arrow.core.Option;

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
    Object a(@NotNull String keyId, @NotNull Continuation<? super Option<? extends RSAPublicKey>> continuation);
}
