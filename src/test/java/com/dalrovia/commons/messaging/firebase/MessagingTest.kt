/*
 * Checks two messaging paths under Robolectric. A new token given to FcmMessagingService is
 * forwarded to the application's onTokenReceived hook. After RemoteConfigManager.load, the
 * configuration values are available, and every default reads back as a non-null string whenever a
 * remote_config_defaults XML resource exists.
 */
package com.dalrovia.commons.messaging.firebase

import com.dalrovia.commons.application.BaseApplication
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = MessagingTest.TestApp::class)
class MessagingTest {

    class TestApp : BaseApplication() {

        val tokens = CopyOnWriteArrayList<String>()

        override fun onTokenReceived(token: String) {

            tokens.add(token)
        }
    }

    @Test
    fun newTokenReachesTheApplicationHook() {

        // The service is built through Robolectric, so its application is TestApp, whose tokens
        // list records each call.
        val service = Robolectric.buildService(FcmMessagingService::class.java).create().get()

        service.onNewToken("token-1")

        assertEquals(listOf("token-1"), (RuntimeEnvironment.getApplication() as TestApp).tokens)
    }

    @Test
    fun remoteConfigDefaultsAreActiveAfterLoad() {

        RemoteConfigManager.load()

        assertTrue(RemoteConfigManager.isLoaded())

        val values = RemoteConfigurations.obtain()
        assertNotNull(values)

        // Every entry of the shipped defaults reads back with its value.
        val app = RuntimeEnvironment.getApplication()
        val id = app.resources.getIdentifier("remote_config_defaults", "xml", app.packageName)

        // getIdentifier returns 0 when the resource is absent; in that case the content checks are
        // skipped and only loading is tested.
        if (id != 0) {

            assertTrue(values!!.isNotEmpty())
            values.values.forEach { assertNotNull(it.asString()) }
        }
    }
}
