package validation

import android.util.Patterns

/**
 * The checks the account screens run on what the user types.
 */
object InputValidator {

    /**
     * The shortest password the app accepts, as its invalid_password message tells the user.
     */
    private const val MIN_PASSWORD_LENGTH = 8

    fun isValidEmail(email: String): Boolean {

        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
    }

    fun isValidEmailAddress(email: String): Boolean = isValidEmail(email)

    fun isValidPassword(password: String): Boolean {

        return password.length >= MIN_PASSWORD_LENGTH
    }
}
