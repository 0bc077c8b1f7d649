package io.github.pritatia.kjwt;

import annotations.NotNull;
import annotations.Nullable;
import arrow.core.I_2;

import java.security.interfaces.ECPublicKey;

import kotlin.coroutines.Continuation;

/**
 * Suspending lookup of an EC public key by key id.
 */
public interface e_2 extends x_2<ECPublicKey> {
    /**
     * Same suspending contract as x_2, narrowed to results holding an ECPublicKey.
     */
    @Override
    @Nullable
    Object a(@NotNull String keyId, @NotNull Continuation<? super I_2<? extends ECPublicKey>> continuation);
}
