/*
 * Starts a BaseApplication subclass under Robolectric and checks its start. The one manager gets
 * the app as context, and migration versions run in ascending order. The version that throws
 * MigrationNotReadyException stays out of the stored applied set. Stored sign-in state drives
 * isAuthorized, and activities appear in and leave the tracked lists as their lifecycle moves.
 */
package com.dalrovia.commons.application

import android.app.Activity
import android.content.Context
import com.dalrovia.commons.management.DataManager
import com.dalrovia.commons.migration.MigrationNotReadyException
import com.dalrovia.commons.settings.AuthenticationManager
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplicationTest.TestApp::class)
class BaseApplicationTest {

    data class Counter(var value: Int = 0)

    class CounterManager : DataManager<Counter>() {

        override fun createData() = Counter()

        override fun isPreloadEnabled() = true
    }

    class TestApp : BaseApplication() {

        val manager = CounterManager()
        val migrated = CopyOnWriteArrayList<Long>()

        override fun getManagers(): MutableList<DataManager<*>> = mutableListOf(manager)

        /**
         * The versions are given out of order as 2, 1, 3. The assertion expects 1 then 2 in
         * migrated, and 3 throws, so it is never recorded.
         */
        override fun getMigrationVersions() = setOf(2L, 1L, 3L)

        override fun migrate(version: Long): Boolean {

            // Throwing here marks version 3 as not ready. Start still completes with readyFlag set
            // and keeps 3 out of the applied set.
            if (version == 3L) throw MigrationNotReadyException()

            migrated.add(version)

            return true
        }
    }

    private fun awaitStart(app: TestApp) {

        val end = System.currentTimeMillis() + 10_000

        // Start work runs off the test thread. This polls every 20 ms for up to ten seconds until
        // the ready flag is set, two versions are migrated and no update is running. On timeout it
        // returns silently and leaves the failure to the assertions.
        while ((!app.readyFlag.get() || app.migrated.size < 2 || BaseApplication.updateManager.isUpdating()) &&
            System.currentTimeMillis() < end) {

            Thread.sleep(20)
        }
    }

    @Test
    fun startInitializesManagersAndRunsPendingMigrations() {

        val app = RuntimeEnvironment.getApplication() as TestApp

        awaitStart(app)

        assertSame(app, BaseApplication.takeContext())
        assertTrue(BaseApplication.getAppStarted().get())
        assertTrue(app.readyFlag.get())
        assertSame(app, app.manager.getContext())
        assertEquals(listOf(1L, 2L), app.migrated)

        // The applied versions are kept; the one not ready stays pending.
        val applied = app.getSharedPreferences("dalrovia_migrations", Context.MODE_PRIVATE)
            .getStringSet("applied", emptySet())

        assertEquals(setOf("1", "2"), applied)
    }

    @Test
    fun userIsAuthorizedWhileASignInMethodIsKept() {

        val authentication = AuthenticationManager.supply()!!

        assertFalse(BaseApplication.obtainUser().isAuthorized())

        authentication.pushData(AuthenticationManager.Authentication("email"))

        assertTrue(BaseApplication.obtainUser().isAuthorized())
    }

    @Test
    fun activitiesAreTracked() {

        val controller = Robolectric.buildActivity(Activity::class.java).create()

        // After create only, the activity is in topActivities but getActivities is still empty, so
        // getActivities lists only activities that have moved past create.
        assertEquals(listOf(Activity::class.java), BaseApplication.topActivities)
        assertTrue(BaseApplication.getActivities().isEmpty())

        controller.start().resume()

        assertEquals(listOf(Activity::class.java), BaseApplication.getResumedActivities().toList())
        assertEquals(listOf(Activity::class.java), BaseApplication.getActivities())

        controller.pause().stop().destroy()

        assertTrue(BaseApplication.getCreatedActivities().isEmpty())
        assertFalse(BaseApplication.getActivities().isNotEmpty())
    }
}
