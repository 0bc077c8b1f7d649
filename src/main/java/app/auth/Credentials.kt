package app.auth

/**
 * What a user logs in or registers with: an e-mail address as the user name, and a password.
 */
data class Credentials(val username: String, val password: String)
