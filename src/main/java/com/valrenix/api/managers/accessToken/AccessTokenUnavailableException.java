/*
 * Unchecked argument exception whose fixed message reports that no access token is available.
 */
package com.valrenix.api.managers.accessToken;

public final class AccessTokenUnavailableException extends IllegalArgumentException
{
    public AccessTokenUnavailableException()
    {
        super("Access token is not available");
    }
}
