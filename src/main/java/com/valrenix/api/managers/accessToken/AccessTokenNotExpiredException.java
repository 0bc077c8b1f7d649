/*
 * Unchecked argument exception whose fixed message says an access token has not expired.
 */
package com.valrenix.api.managers.accessToken;

public final class AccessTokenNotExpiredException extends IllegalArgumentException
{
    public AccessTokenNotExpiredException()
    {
        super("Access token is not expired");
    }
}
