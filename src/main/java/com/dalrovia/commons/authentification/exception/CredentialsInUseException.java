/*
 * Credentials exception, open for subclassing, whose fixed message says credentials are already in
 * use.
 */
package com.dalrovia.commons.authentification.exception;

public class CredentialsInUseException extends CredentialsException {

    public CredentialsInUseException() {

        super("Credentials are already in use");
    }
}
