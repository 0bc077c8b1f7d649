/*
 * Callback contract that receives a non-null UUID identity through a single method.
 */
package app.adapter;

import org.jetbrains.annotations.NotNull;

import java.util.UUID;

public interface IdentityListener {

    void onIdentity(@NotNull UUID identity);
}
