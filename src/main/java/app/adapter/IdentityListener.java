package app.adapter;

import app.nullness.NotNull;

import java.util.UUID;

public interface IdentityListener {

    /**
     * The identity is declared non-null and is passed as a UUID.
     */
    void onIdentity(@NotNull UUID identity);
}
