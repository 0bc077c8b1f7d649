/*
 * Unchecked argument exception whose fixed message reports that the user is unavailable.
 */
package com.valrenix.api.managers.user;

public final class UserUnavailableException extends IllegalArgumentException
{
    public UserUnavailableException()
    {
        super("User is unavailable");
    }
}
