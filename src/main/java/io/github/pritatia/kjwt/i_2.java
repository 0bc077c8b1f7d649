package io.github.pritatia.kjwt;

import io.github.nefilim.kjwt.JWT;
import io.github.nefilim.kjwt.JWTKeyID;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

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
    Function2<JWTKeyID, Function1<? super JWT.Companion.JWTClaimSetBuilder, Unit>, JWT<?>> g();
}
