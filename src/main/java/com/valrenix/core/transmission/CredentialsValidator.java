/*
 * Contract that returns true or false for a non-null username and password pair.
 */
package com.valrenix.core.transmission;

import org.jetbrains.annotations.NotNull;

public interface CredentialsValidator
{
    boolean validate(@NotNull String username, @NotNull String password);
}
