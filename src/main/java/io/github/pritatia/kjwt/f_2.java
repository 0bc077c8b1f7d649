/*
 * Takes a token string and returns an I_2 of String.
 */
package io.github.pritatia.kjwt;

import annotations.NotNull;
import arrow.core.I_2;

public interface f_2 {
    @NotNull
    I_2<String> a(@NotNull String token);
}
