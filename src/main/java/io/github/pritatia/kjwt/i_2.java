package io.github.pritatia.kjwt;

import functions.BinaryFunction;
import functions.UnaryFunction;
import kotlin.Unit;

import annotations.NotNull;

/**
 * Algorithm entry; c() is the key it is stored under in z_2.
 */
public interface i_2 {
    /**
     * Values should differ between entries, because z_2 keys its map on them.
     */
    @NotNull
    String c();

    @NotNull
    String e();

    @NotNull
    BinaryFunction<JWTKeyID, UnaryFunction<? super p_2.a_2.a_3, Unit>, p_2<?>> g();
}
