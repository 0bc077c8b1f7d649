/*
 * Final credentials exception carrying a fixed message that credentials are unavailable.
 */
package com.dalrovia.commons.authentification.exception;

public final class CredentialsUnavailableException extends CredentialsException {

    public CredentialsUnavailableException() {

        super("Credentials are unavailable");
    }
}
