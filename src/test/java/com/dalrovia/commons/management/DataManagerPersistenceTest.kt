/*
 * Checks that DataManager subclasses keep their data in the store opened by DataManager.DB. A
 * value pushed by one instance is read by a new one after shutdown and reinitialisation, and reset
 * clears it. A locked manager refuses pushes, and terminate drops the data of classes not listed
 * in DATA_CLASSES.
 */
package com.dalrovia.commons.management

import android.app.Application
import com.dalrovia.commons.persistance.PersistenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataManagerPersistenceTest {

    data class Notes(var text: String = "", var count: Int = 0, var tags: MutableMap<String, Boolean> = HashMap())

    data class Account(var name: String = "")

    class NotesManager : DataManager<Notes>() {

        override fun createData() = Notes()

        override fun getCacheName() = "test.notes"
    }

    class AccountManager : DataManager<Account>() {

        override fun createData() = Account()

        override fun getCacheName() = "test.account"
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun open() {

        DataManager.DB.initialize(app)
    }

    @Test
    fun dataIsReadBackAfterReinitialisation() {

        val first = NotesManager()

        assertEquals(Notes(), first.getData())
        // Notes holds a string, an int and a map, so the round trip covers nested values, and data
        // class equality compares all three.
        assertTrue(first.pushData(Notes("kept", 3, hashMapOf("a" to true))))

        // The store is shut down and opened again, and a new manager instance reads the data.
        assertTrue(DataManager.lifecycle.shutdown())
        DataManager.lifecycle.initialize(app)

        val second = NotesManager()

        // A new instance starts unloaded, and the getData call that follows loads the stored copy.
        assertFalse(second.isLoaded())
        assertEquals(Notes("kept", 3, hashMapOf("a" to true)), second.getData())

        // A reset drops the stored copy too.
        assertTrue(second.reset())
        assertEquals(Notes(), NotesManager().getData())
    }

    @Test
    fun lockedManagerStoresNothing() {

        val old = NotesManager()

        old.lock()

        assertFalse(old.pushData(Notes("stale")))
        // While the manager is locked, pushData returns false and stores nothing, so a new manager
        // still sees the default Notes().
        assertEquals(Notes(), NotesManager().getData())

        old.unlock()

        assertTrue(old.pushData(Notes("fresh")))
        assertEquals(Notes("fresh"), NotesManager().getData())
    }

    @Test
    fun terminateKeepsOnlyRegisteredDataClasses() {

        // Registering Notes in DATA_CLASSES makes terminate keep its data. The set is shared
        // static state, so the class is removed again at the end.
        DataManager.DATA_CLASSES.add(Notes::class.java)

        NotesManager().pushData(Notes("settings"))
        AccountManager().pushData(Account("user"))

        assertTrue(DataManager.DB.terminate())
        DataManager.DB.initialize(app)

        assertEquals(Notes("settings"), NotesManager().getData())
        assertEquals(Account(), AccountManager().getData())
        // The account entry is gone from PersistenceManager under its cache name, not merely
        // unread.
        assertFalse(PersistenceManager.contains("test.account"))

        DataManager.DATA_CLASSES.remove(Notes::class.java)
    }
}
