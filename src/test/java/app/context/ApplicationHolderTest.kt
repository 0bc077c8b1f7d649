/*
 * Checks ApplicationHolder against the store that DataManager.DB opens before each test. One
 * holder overrides createState, getStorageName and getLogPrefix; the other overrides only getKey.
 * The tests show that a freshly built holder reads back what an earlier instance saved, and that
 * the data class comes from the type argument in both cases.
 */
package app.context

import android.app.Application
import com.dalrovia.commons.management.DataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApplicationHolderTest {

    data class Profile(var name: String = "")

    /** Uses the other names of the hooks, as the app's managers do. */
    class ProfileHolder : ApplicationHolder<Profile>() {

        override fun createState() = Profile("new")

        override fun getStorageName() = "test.profile"

        override fun getLogPrefix() = "Profile ::"
    }

    /** Creates nothing: its data class comes from its type argument. */
    class EmptyHolder : ApplicationHolder<Profile>() {

        override fun getKey() = "test.empty"
    }

    @Before
    fun open() {

        DataManager.DB.initialize(RuntimeEnvironment.getApplication())
    }

    @Test
    fun hooksUnderOtherNamesAreUsed() {

        val holder = ProfileHolder()

        assertEquals(Profile("new"), holder.getState())
        assertTrue(holder.saveAccount(Profile("kept")))
        // A new ProfileHolder instance returns Profile("kept"), so saveAccount wrote to the store
        // under the storage name and not only to the first instance.
        assertEquals(Profile("kept"), ProfileHolder().getData())
        assertEquals(Profile::class.java, holder.getDataClass())
    }

    @Test
    fun holderWithoutDataReadsBackWhatWasPushed() {

        // Without a createState override nothing is created, so getData is null before anything is
        // committed.
        assertNull(EmptyHolder().getData())
        assertEquals(Profile::class.java, EmptyHolder().getDataClass())

        assertTrue(EmptyHolder().commit(Profile("pushed")))
        assertEquals(Profile("pushed"), EmptyHolder().current())
    }
}
