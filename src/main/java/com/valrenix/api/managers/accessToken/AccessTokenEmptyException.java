/*
 * Unchecked argument exception whose fixed message reports an empty access token.
 */
package com.valrenix.api.managers.accessToken;

public final class AccessTokenEmptyException extends IllegalArgumentException
{
    public AccessTokenEmptyException()
    {
        super("Access token is empty");
    }
}
