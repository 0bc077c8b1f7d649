package io.github.pritatia.kjwt;

import annotations.NotNull;
import annotations.Nullable;
import arrow.core.I_2;

import java.security.PublicKey;

import kotlin.coroutines.Continuation;

/**
 * Base interface of the suspending public key lookups.
 */
public interface x_2<R extends PublicKey> {
    /**
     * Suspending lookup by key id: the result goes to completion, and the returned Object is
     * either the result or a suspension marker.
     */
    @Nullable
    Object a(@NotNull String kid, @NotNull Continuation<? super I_2<? extends R>> completion);
}
