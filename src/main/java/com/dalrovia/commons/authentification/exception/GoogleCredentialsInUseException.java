/*
 * Final in-use credentials exception that adds nothing but its own type.
 */
package com.dalrovia.commons.authentification.exception;

public final class GoogleCredentialsInUseException extends CredentialsInUseException {

}
