/*
 * Declares claim getters that mostly return I_2 results. Getters without parameters cover fixed
 * claims, and getters taking a claim name read it as a string, integer, long or boolean.
 */
package io.github.pritatia.kjwt;

import arrow.core.I_2;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import annotations.NotNull;

/**
 * Typed access to the claims of a token.
 */
public interface q_2 {
    @NotNull
    I_2<String> b();

    @NotNull
    I_2<String> e();

    /**
     * Unlike the other named getters, this returns a plain List rather than an I_2.
     */
    @NotNull
    List<String> c(@NotNull String claimName);

    @NotNull
    I_2<Integer> f(@NotNull String claimName);

    @NotNull
    I_2<Long> n(@NotNull String claimName);

    @NotNull
    I_2<String> h(@NotNull String claimName);

    @NotNull
    I_2<Boolean> l(@NotNull String claimName);

    @NotNull
    I_2<Instant> d();

    @NotNull
    I_2<Instant> i();

    @NotNull
    I_2<Instant> m();

    @NotNull
    I_2<String> g();

    @NotNull
    I_2<String> j();

    @NotNull
    I_2<JWTKeyID> a();

    @NotNull
    Set<String> k();
}
