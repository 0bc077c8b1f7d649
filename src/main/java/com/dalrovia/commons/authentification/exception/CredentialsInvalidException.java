/*
 * Final credentials exception carrying a fixed message that credentials are invalid.
 */
package com.dalrovia.commons.authentification.exception;

public final class CredentialsInvalidException extends CredentialsException {

    public CredentialsInvalidException() {

        super("Credentials are invalid");
    }
}
