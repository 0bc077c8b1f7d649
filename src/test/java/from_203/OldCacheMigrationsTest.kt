/*
 * Tests two cache migrations and their null-context case against PersistenceManager, which is
 * initialized before each test. Each migration's execute reports through the shared callback,
 * which records successes and errors in one list. Because the list is checked as soon as execute
 * returns, the result must be reported before the call returns. The tests check which keys are
 * removed and which are kept.
 */
package from_203

import android.app.Application
import app.async.ResultHandler
import com.dalrovia.commons.management.DataManager
import com.dalrovia.commons.persistance.PersistenceManager
import from_433.Migration433
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The plain Application class is used instead of the manifest's application class, so only the
 * storage set up in open exists.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OldCacheMigrationsTest {

    /**
     * As a data class, Entry compares by value, which the load check below relies on.
     */
    data class Entry(var value: String = "")

    private val results = mutableListOf<Any?>()

    /**
     * Successes and errors go into one list, so a test can check both how many results came and
     * what kind they were.
     */
    private val callback = object : ResultHandler<Boolean> {

        override fun onSuccess(result: Boolean) {

            results.add(result)
        }

        override fun onError(error: Throwable) {

            results.add(error)
        }
    }

    @Before
    fun open() {

        // Storage is initialized before each test, before any save or migration.
        DataManager.DB.initialize(RuntimeEnvironment.getApplication())
    }

    @Test
    fun migration203DropsTheOldCachesOnly() {

        PersistenceManager.save("contents", Entry("old"))
        PersistenceManager.save("user", Entry("old"))
        PersistenceManager.save("contents2", Entry("new"))

        Milestone().execute(RuntimeEnvironment.getApplication(), callback)

        // Exactly one result, true, must already be present, so the migration reports exactly once
        // and before it returns.
        assertEquals(listOf<Any?>(true), results)
        assertFalse(PersistenceManager.contains("contents"))
        assertFalse(PersistenceManager.contains("user"))
        // The kept entry must load back equal to what was saved, not merely still exist.
        assertEquals(Entry("new"), PersistenceManager.load("contents2", Entry::class.java))
    }

    @Test
    fun migration433DropsTheOldLocaleSettings() {

        PersistenceManager.save("yuno_locale_settings", Entry("de"))
        PersistenceManager.save("yuno_locale_settings_v2", Entry("en"))

        Migration433().execute(RuntimeEnvironment.getApplication(), callback)

        assertEquals(listOf<Any?>(true), results)
        assertFalse(PersistenceManager.contains("yuno_locale_settings"))
        // Only the older locale key is dropped; the one with the _v2 suffix stays.
        assertTrue(PersistenceManager.contains("yuno_locale_settings_v2"))
    }

    @Test
    fun migrationsWaitForAContext() {

        // With a null context, the migration must report exactly one error; single() fails if the
        // list is empty or holds more than one result.
        Milestone().execute(null, callback)

        assertTrue(results.single() is Throwable)
    }
}
