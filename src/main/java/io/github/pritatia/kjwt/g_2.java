package io.github.pritatia.kjwt;

import annotations.NotNull;

/**
 * Token type; only "JWT" is defined.
 */
public enum g_2 {
    /**
     * The id string equals the constant's name; getId returns it unchanged.
     */
    JWT("JWT");
    @NotNull
    private final String id;

    @NotNull
    public final String getId() {
        return this.id;
    }

    private g_2(String id) {
        this.id = id;
    }
}
