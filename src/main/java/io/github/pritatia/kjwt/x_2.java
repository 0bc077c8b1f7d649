package io.github.pritatia.kjwt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import arrow.core.Option;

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
    Object a(@NotNull String kid, @NotNull Continuation<? super Option<? extends R>> completion);
}
