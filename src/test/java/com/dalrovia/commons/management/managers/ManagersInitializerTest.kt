/*
 * Checks that initializeManagersBlocking waits for setDefaults on each manager. SlowDefaults
 * sleeps 300 ms before it stores the resource id, so reading 7 right after the call shows that the
 * call did not return early.
 */
package com.dalrovia.commons.management.managers

import com.dalrovia.commons.management.DataManager
import defaults.DefaultsConfigurable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start sets up its managers with initializeManagersBlocking: the call returns once each manager has its defaults. */
@RunWith(RobolectricTestRunner::class)
class ManagersInitializerTest {

    class SlowDefaults : DataManager<String>(), DefaultsConfigurable {
        /**
         * The field is Volatile so that the write from setDefaults, which may run on another
         * thread, is seen by the test thread.
         */
        @Volatile var resourceId = 0
        override fun createData() = ""
        override fun setDefaults(resId: Int) {
            Thread.sleep(300)
            resourceId = resId
        }
    }

    @Test
    fun theBlockingCallReturnsOnceEveryManagerIsSetUp() {
        val manager = SlowDefaults()

        assertTrue(ManagersInitializer().initializeManagersBlocking(listOf(manager), null, mapOf(SlowDefaults::class.java to 7)))
        assertEquals(7, manager.resourceId)
    }
}
