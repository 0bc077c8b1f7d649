/*
 * Tests InputValidator's email and password rules under Robolectric. isValidEmail accepts
 * user@domain and rejects a missing user or domain. isValidEmailAddress accepts the address with
 * spaces around it and rejects an empty string. A seven-character password fails and an
 * eight-character one passes.
 */
package validation

import android.app.Application
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InputValidatorTest {

    @Test
    fun emailNeedsAUserAndADomain() {

        assertTrue(InputValidator.isValidEmail("reader@example.org"))
        assertTrue(InputValidator.isValidEmailAddress(" reader@example.org "))
        assertFalse(InputValidator.isValidEmail("reader@"))
        assertFalse(InputValidator.isValidEmail("example.org"))
        assertFalse(InputValidator.isValidEmailAddress(""))
    }

    @Test
    fun passwordNeedsEightCharacters() {

        assertFalse(InputValidator.isValidPassword("1234567"))
        assertTrue(InputValidator.isValidPassword("12345678"))
    }
}
