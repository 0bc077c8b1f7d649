/*
 * Checks the async helpers. An exception from a task reaches the error handler passed with it, and
 * a task the saturated shared pool refuses goes to that handler or is thrown when there is none.
 * Callables and blocking helpers return their results, or null or false on failure and timeout,
 * and UI posts wait for the main looper.
 */
package com.dalrovia.commons.extensions

import android.app.Application
import android.os.Looper
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.execution.TaskExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AsyncExecutorTest {

    @Test
    fun failingTaskReachesItsErrorHandler() {

        val failure = IllegalStateException("task failed")
        val received = AtomicReference<Throwable>()
        val latch = CountDownLatch(1)

        // The handler may run on a pool thread, so the latch makes the test wait up to five
        // seconds before it reads what was received.
        AsyncExecutor.execute({ received.set(it); latch.countDown() }) { throw failure }

        assertTrue(latch.await(5, TimeUnit.SECONDS))
        assertSame(failure, received.get())

        // The top-level forms follow the same contract.
        val received2 = AtomicReference<Throwable>()
        val latch2 = CountDownLatch(1)

        executeSafely({ received2.set(it); latch2.countDown() }) { throw failure }

        assertTrue(latch2.await(5, TimeUnit.SECONDS))
        assertSame(failure, received2.get())
    }

    @Test
    fun refusedTaskReachesItsErrorHandlerAndOtherwiseThrows() {

        val release = CountDownLatch(1)
        val started = CountDownLatch(128)

        // Occupies every thread the shared pool may have.
        repeat(128) { AsyncExecutor.execute { started.countDown(); release.await() } }

        try {

            // Only once all 128 tasks are running does the pool have no free thread, so the
            // submissions below are expected to be rejected.
            assertTrue(started.await(10, TimeUnit.SECONDS))

            val received = AtomicReference<Throwable>()

            // received is checked right after the call with no wait, so the rejection reaches the
            // handler synchronously on the submitting thread.
            AsyncExecutor.execute({ received.set(it) }) { }

            assertTrue(received.get() is RejectedExecutionException)

            var thrown: Throwable? = null

            try {

                AsyncExecutor.execute { }

            } catch (e: RejectedExecutionException) {

                thrown = e
            }

            assertTrue(thrown is RejectedExecutionException)
            // While the pool refuses work, Executor.MAIN returns null instead of a future.
            assertNull(Executor.MAIN.execute(Callable { true }))

        } finally {

            // Releasing in finally frees the 128 blocked threads even when an assertion fails, so
            // later tests get a usable shared pool.
            release.countDown()
        }
    }

    @Test
    fun callablesAndBlockingHelpersReturnTheirResults() {

        assertEquals(42, TaskExecutor.MAIN.execute(Callable { 42 })!!.get(5, TimeUnit.SECONDS))
        assertTrue(AsyncExecutor.callSync(Callable { true }))
        // The task sleeps 2000 ms against a 50 ms limit, so execWithTimeout returns false on
        // timeout.
        assertFalse(execWithTimeout({ Thread.sleep(2000); true }, 50L, TimeUnit.MILLISECONDS, "test"))

        val result = executeBlocking<String>("test") { handler -> exec { handler.onSuccess("done") } }

        assertEquals("done", result)
        // A handler that reports failure makes executeBlocking return null rather than throw.
        assertNull(executeBlocking<String>("test") { it.onFailure(RuntimeException("no")) })
    }

    @Test
    fun uiWorkRunsOnTheMainLooper() {

        val ran = AtomicReference<Thread>()

        val ranUi = AtomicReference<Thread>()

        AsyncExecutor.post { ran.set(Thread.currentThread()) }
        Executor.UI.execute { ranUi.set(Thread.currentThread()) }
        // Both posts only queue on the paused main looper, and nothing runs until idle() drains
        // it.
        assertNull(ran.get())
        assertNull(ranUi.get())

        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper().thread, ran.get())
        assertSame(Looper.getMainLooper().thread, ranUi.get())
    }

    @Test
    fun stringPredicates() {

        assertTrue(isEmpty(null))
        assertTrue(isNullOrEmpty(""))
        assertFalse(isNotEmpty(""))
        assertTrue(" ".let { isBlankOrEmpty(it) })
        assertTrue("https://example.org/a.png".isValidUrl())
        // "112233" is read as RGB and given a full alpha byte, which gives 0xFF112233.
        assertEquals(0xFF112233.toInt(), "112233".tintColorArgb())
    }
}
