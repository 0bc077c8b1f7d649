/*
 * Registers a new account through AccessTokenManager and waits for its token. It then checks that
 * decodeJwt yields both a subject and an expiry, and that a text with only two dot-separated parts
 * decodes to null.
 */
package app.models.auth

import app.async.ResultHandler
import app.auth.Credentials
import com.valrenix.AppHost
import com.valrenix.api.managers.accessToken.AccessTokenManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** decodeJwt on a token the backend stand-in issued, and on a malformed one (issue 5). */
@RunWith(RobolectricTestRunner::class)
class AccessTokenTest {

    @Test
    fun decodesServerTokenAndRejectsMalformed() {
        // The value of AppHost.server is discarded; the line only evaluates it before registration
        // starts.
        AppHost.server
        var token: AccessToken? = null
        // The nanoTime suffix keeps the credential's name from repeating across runs.
        AccessTokenManager.obtain().registerWithCredentials(Credentials("jwt-${System.nanoTime()}@example.org", "password1"),
            object : ResultHandler<AccessToken> {
                override fun onSuccess(result: AccessToken) { token = result }
                override fun onError(error: Throwable) { throw AssertionError(error) }
            })
        // Waits through AppHost.runUntil until the success callback has set token, which the
        // non-null dereference below relies on.
        AppHost.runUntil { token != null }

        val decoded = token!!.decodeJwt()
        assertNotNull(decoded)
        assertTrue(decoded!!.subject().isSome())
        assertTrue(decoded.expiresAt().isSome())
        assertNull(AccessToken(accessToken = "not-a.jwt").decodeJwt())
    }
}
