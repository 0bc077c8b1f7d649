/*
 * Runs a small Migration subclass through execute and checks what reaches its ResultHandler. With
 * a context, the source is fetched, turned into a target and applied, and one success arrives. An
 * error from a step is the only result, and apply never runs. A migration built to need a context
 * but given none reports MigrationNotReadyException.
 */
package com.dalrovia.commons.migration

import android.app.Application
import app.async.ResultHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MigrationTest {

    /**
     * Keeps successes and errors in one list in arrival order, so a test can check both how many
     * results came and of which kind.
     */
    class Recorder : ResultHandler<Boolean> {

        val results = mutableListOf<Any?>()

        override fun onSuccess(result: Boolean) {

            results.add(result)
        }

        override fun onError(error: Throwable) {

            results.add(error)
        }
    }

    /**
     * Fetching always yields "41". Loading adds one to the parsed value, or with failLoad reports
     * IllegalStateException instead. Apply records whatever it gets.
     */
    class ToNumber(requiresContext: Boolean, private val failLoad: Boolean) : Migration<String, Int>(requiresContext) {

        override val version = 7L

        val applied = mutableListOf<Int?>()

        override fun fetchSource(callback: ResultHandler<String?>) = callback.onSuccess("41")

        override fun loadTarget(source: String?, callback: ResultHandler<Int?>) {

            if (failLoad) callback.onError(IllegalStateException("not loaded")) else callback.onSuccess(source!!.toInt() + 1)
        }

        override fun apply(source: Int?, callback: ResultHandler<Boolean?>) {

            applied.add(source)
            callback.onSuccess(true)
        }
    }

    @Test
    fun stepsRunInOrder() {

        val migration = ToNumber(true, false)
        val recorder = Recorder()

        migration.execute(RuntimeEnvironment.getApplication(), recorder)

        // Traced: "41" is fetched, parsed to 41 and loaded as 42, and 42 is what apply receives.
        assertEquals(listOf(42), migration.applied)
        assertEquals(listOf<Any?>(true), recorder.results)
    }

    @Test
    fun firstErrorEndsTheRun() {

        val migration = ToNumber(false, true)
        val recorder = Recorder()

        migration.execute(null, recorder)

        assertTrue(migration.applied.isEmpty())
        assertTrue(recorder.results.single() is IllegalStateException)
    }

    @Test
    fun missingContextIsNotReady() {

        val recorder = Recorder()

        ToNumber(true, false).execute(null, recorder)

        assertTrue(recorder.results.single() is MigrationNotReadyException)
    }
}
