package com.dalrovia.commons.extensions

import android.app.Activity
import com.dalrovia.commons.execution.TaskExecutor
import com.dalrovia.commons.logging.Console
import java.util.concurrent.Callable
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

/**
 * When set, every background task is logged when it is handed over and when it is done.
 */
val EXTENSIONS_DEBUG = AtomicBoolean(false)

/*
Background work (see AsyncExecutor for the contract): the one-lambda forms throw a refusal to the
caller; the forms with an error handler send both a refusal and a failure of the block to it.
 */

fun Any.exec(block: () -> Unit) =
    AsyncExecutor.submit(javaClass.simpleName, block) { AsyncExecutor.recordException(it) }

fun Any.exec(onError: (Throwable) -> Unit, block: () -> Unit) =
    AsyncExecutor.submitSafely(javaClass.simpleName, onError, block)

fun execute(block: () -> Unit) = AsyncExecutor.execute(block)

fun execute(onError: (Throwable) -> Unit, block: () -> Unit) = AsyncExecutor.execute(onError, block)

fun execAsync(block: () -> Unit) = AsyncExecutor.execute(block)

fun executeAsync(block: () -> Unit) = AsyncExecutor.execute(block)

fun executeInBackground(block: () -> Unit) = AsyncExecutor.execute(block)

fun runAsync(block: () -> Unit) = AsyncExecutor.execute(block)

fun runAsync(onError: (Throwable) -> Unit, block: () -> Unit) = AsyncExecutor.execute(onError, block)

fun execCatching(onError: (Throwable) -> Unit, block: () -> Unit) = AsyncExecutor.execute(onError, block)

fun execOrReject(onError: (Throwable) -> Unit, block: () -> Unit) = AsyncExecutor.execute(onError, block)

fun executeOrReject(onError: (Throwable) -> Unit, block: () -> Unit) =
    AsyncExecutor.execute(onError, block)

fun executeSafely(onError: (Throwable) -> Unit, block: () -> Unit) = AsyncExecutor.execute(onError, block)

fun safeExec(onError: (Throwable) -> Unit, block: () -> Unit) = AsyncExecutor.execute(onError, block)

fun execWithErrorHandler(onError: (Throwable) -> Unit, block: () -> Unit) =
    AsyncExecutor.execute(onError, block)

fun executeWithErrorHandler(onError: (Throwable) -> Unit, block: () -> Unit) =
    AsyncExecutor.execute(onError, block)

fun handleAsync(onError: (Throwable) -> Unit, block: () -> Unit) = AsyncExecutor.execute(onError, block)

/**
 * Runs the block on the main thread after the delay (ms).
 */
fun execDelayed(delay: Long, block: () -> Unit) = AsyncExecutor.executeDelayed(block, delay)

fun executeDelayed(delay: Long, block: () -> Unit) = AsyncExecutor.executeDelayed(block, delay)

/**
 * Runs the block on the main thread after the delay (ms; none by default: after the work already
 * queued there), handing the receiver back, e.g. view.runDelayed(100L) { v -> ... }.
 */
fun <T : Any> T.runDelayed(delay: Long = 0L, block: (T) -> Unit) =
    AsyncExecutor.executeDelayed({ block(this) }, delay)

fun runLater(block: () -> Unit) = AsyncExecutor.post(block)

/**
 * Runs the block on the pool and waits at most the timeout for its answer. A timeout, a refusal
 * or a failure gives false.
 */
fun execWithTimeout(block: () -> Boolean, timeout: Long, unit: TimeUnit, tag: String): Boolean {

    val future = try {

        TaskExecutor.MAIN.execute(Callable(block))

    } catch (e: Exception) {

        null
    }

    if (future == null) {

        Console.error("$tag Refused")

        return false
    }

    return try {

        future.get(timeout, unit)

    } catch (e: TimeoutException) {

        Console.error("$tag Timed out after $timeout $unit")

        future.cancel(true)

        false

    } catch (e: Exception) {

        Console.error("$tag Failed", e)

        false
    }
}

fun executeWithTimeout(block: () -> Boolean, timeout: Long, unit: TimeUnit, tag: String): Boolean =
    execWithTimeout(block, timeout, unit, tag)

/**
 * Hands a fresh handler to the block and blocks until the handler hears back. The result, or null
 * after an error (logged with the tag).
 */
fun <T> executeBlocking(tag: String, block: (BlockingResultHandler<T>) -> Unit): T? {

    val handler = BlockingResultHandler<T>()

    try {

        block(handler)

    } catch (e: Throwable) {

        handler.onError(e)
    }

    val result = handler.await()

    handler.error?.let { Console.error("$tag Failed", it) }

    return result
}

fun sync(tag: String, block: (BlockingResultHandler<Any?>) -> Unit): Any? = executeBlocking(tag, block)

/**
 * Blocks the caller while the condition holds, checking it every 10 ms; with a timeout (ms) it
 * gives up after that long.
 */
fun waitWhile(timeout: Long = Long.MAX_VALUE, condition: () -> Boolean) {

    val end = System.currentTimeMillis() + timeout.coerceAtMost(Long.MAX_VALUE / 2)

    while (condition() && System.currentTimeMillis() < end) {

        Thread.sleep(10L)
    }
}

/**
 * Spins, yielding the thread, while the condition holds.
 */
fun yieldWhile(condition: () -> Boolean) {

    while (condition()) {

        Thread.yield()
    }
}

fun isMainThread(): Boolean = AsyncExecutor.isOnMainThread()

fun isOnMainThread(): Boolean = AsyncExecutor.isOnMainThread()

/**
 * Positive, for use as task and log ids.
 */
fun randomInt(): Int = Random.nextInt(1, Int.MAX_VALUE)

fun randomInteger(): Int = randomInt()

/**
 * A value between the two bounds, in either order.
 */
fun randomFloat(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)

/*
Main thread: runs at once when already on it, otherwise posted
 */

fun Any.onUiThread(action: () -> Unit) = AsyncExecutor.onUiThread(action)

fun onUiThread(activity: Activity, action: () -> Unit) = AsyncExecutor.onUiThread(activity, action)

/**
 * An exception thrown by the action goes to onError.
 */
fun onUiThread(onError: (Throwable) -> Unit, action: Runnable) = AsyncExecutor.onUiThread {

    try {

        action.run()

    } catch (e: Exception) {

        onError(e)
    }
}

fun Any.onUi(action: () -> Unit) = AsyncExecutor.onUiThread(action)

fun onUI(activity: Activity, action: () -> Unit) = AsyncExecutor.onUiThread(activity, action)

fun runOnUi(action: () -> Unit) = AsyncExecutor.onUiThread(action)

fun runOnMain(action: () -> Unit) = AsyncExecutor.onUiThread(action)

fun Activity.runOnActivityUi(action: () -> Unit) = runOnUiThread(action)

fun runOrElse(activity: Activity, action: () -> Unit) = AsyncExecutor.onUiThread(activity, action)

/**
 * Runs the action on the activity's UI thread while the activity is alive; once it is finishing
 * or destroyed the fallback runs instead, on the calling thread.
 */
fun Activity.runOnUiSafe(fallback: () -> Unit, action: () -> Unit) {

    if (isFinishing || isDestroyed) {

        fallback()

    } else {

        runOnUiThread(action)
    }
}

/**
 * Always queued on the main looper, after the work already there.
 */
fun post(action: () -> Unit) = AsyncExecutor.post(action)

/*
Errors
 */

fun recordException(e: Throwable?) = AsyncExecutor.recordException(e)

@JvmName("recordExceptionOf")
fun Throwable?.recordException() = AsyncExecutor.recordException(this)

fun reportError(e: Throwable?) = AsyncExecutor.recordException(e)

@JvmName("reportErrorOf")
fun Throwable?.reportError() = AsyncExecutor.recordException(this)

fun report(e: Throwable?) = AsyncExecutor.recordException(e)

fun logError(e: Throwable?) = AsyncExecutor.logError(e)

fun logThrowable(e: Throwable?) = AsyncExecutor.logError(e)

fun logStackTrace(e: Throwable?) = AsyncExecutor.logError(e)

/**
 * Records the error and shows its message to the user.
 */
fun Activity.showError(e: Throwable) = AsyncExecutor.showError(this, e)

/**
 * Work handed to a given pool: executeOn(executor, tag) { }. A refusal is thrown to the caller; a
 * failure of the block is recorded under the tag.
 */
fun executeOn(executor: ThreadPoolExecutor, tag: String, block: () -> Unit) {

    executor.execute {

        try {

            block()

        } catch (e: Throwable) {

            Console.error("$tag Failed", e)

            recordException(e)
        }
    }
}
