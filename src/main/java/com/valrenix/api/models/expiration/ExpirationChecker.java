/*
 * Contract of four boolean tests on a non-null AccessToken: whether it is stale, expired, expiring
 * soon, or permanent.
 */
package com.valrenix.api.models.expiration;

import org.jetbrains.annotations.NotNull;

import app.models.auth.AccessToken;

public interface ExpirationChecker
{
    boolean isStale(@NotNull AccessToken token);
    boolean isExpired(@NotNull AccessToken token);
    boolean isExpiringSoon(@NotNull AccessToken accessToken);
    boolean isPermanent(@NotNull AccessToken accessToken);
}
