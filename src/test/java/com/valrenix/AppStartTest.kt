/*
 * Starts the manifest's own application and follows the launcher's chain of activities through
 * AppHost, with the server started once per class. Without a stored token, the chain ends on
 * onboarding and the player service gets bound. When an account is registered first, the chain
 * ends on the main screen.
 */
package com.valrenix

import app.async.ResultHandler
import app.auth.Credentials
import app.models.auth.AccessToken
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.screens.main.MainActivity
import com.valrenix.screens.onboarding.OnboardingActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: the manifest's application and launcher under Robolectric, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Reading the lazy property starts the server and sets app.api.url to its address
            // before the tests run.
            AppHost.server
        }
    }

    @Test
    fun firstRunOpensOnboarding() {
        assertTrue(RuntimeEnvironment.getApplication() is YunoApp)

        val screen = AppHost.launch()

        println(AppHost.screen(screen))
        assertTrue(AppHost.screen(screen), screen is OnboardingActivity)
        // runUntil returns false after its default 15 seconds instead of throwing, so its result
        // must be asserted.
        val bound = AppHost.runUntil { shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.isNotEmpty() }
        println("Player service bound: $bound")
        assertTrue(bound)
    }

    @Test
    fun validTokenOpensHome() {
        var token: AccessToken? = null
        AccessTokenManager.obtain().registerWithCredentials(
            Credentials("start-${System.nanoTime()}@example.org", "password1"),
            object : ResultHandler<AccessToken> {
                override fun onSuccess(result: AccessToken) { token = result }
                override fun onError(error: Throwable) { throw AssertionError(error) }
            })
        // The token arrives through a callback while the looper is driven; a timeout leaves it
        // null and fails the next assertion.
        AppHost.runUntil { token != null }
        assertNotNull(token)

        val screen = AppHost.launch()

        println(AppHost.screen(screen))
        assertTrue(AppHost.screen(screen), screen is MainActivity)
    }
}
