package io.github.pritatia.kjwt;

import org.jetbrains.annotations.NotNull;
import arrow.core.Option;

public interface f_2 {
    /**
     * Takes a token and returns its result wrapped in I_2, not a bare String.
     */
    @NotNull
    Option<String> a(@NotNull String token);
}
