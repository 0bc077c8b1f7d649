package io.github.pritatia.kjwt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import arrow.core.Option;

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
    Object a(@NotNull String keyId, @NotNull Continuation<? super Option<? extends ECPublicKey>> continuation);
}
