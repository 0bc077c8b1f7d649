package com.dalrovia.commons.authentification.exception;

/**
 * Base of the credentials failures; each subclass passes its fixed message.
 */
public class CredentialsException extends Exception {

    public CredentialsException(String message) {

        super(message);
    }
}
