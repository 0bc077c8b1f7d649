package io.github.pritatia.kjwt;

import arrow.core.Option;
import io.github.nefilim.kjwt.JWTKeyID;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Typed access to the claims of a token.
 */
public interface q_2 {
    @NotNull
    Option<String> b();

    @NotNull
    Option<String> e();

    /**
     * Unlike the single-value getters, this returns a plain list that is not wrapped in I_2.
     */
    @NotNull
    List<String> c(@NotNull String claimName);

    /**
     * Each typed getter takes the claim name and wraps its value in I_2.
     */
    @NotNull
    Option<Integer> f(@NotNull String claimName);

    @NotNull
    Option<Long> n(@NotNull String claimName);

    @NotNull
    Option<String> h(@NotNull String claimName);

    @NotNull
    Option<Boolean> l(@NotNull String claimName);

    @NotNull
    Option<Instant> d();

    @NotNull
    Option<Instant> i();

    @NotNull
    Option<Instant> m();

    @NotNull
    Option<String> g();

    @NotNull
    Option<String> j();

    @NotNull
    Option<JWTKeyID> a();

    /**
     * A Set, so names are unique; this type promises no order.
     */
    @NotNull
    Set<String> k();
}
