package com.dalrovia.commons.extensions

import android.app.Activity
import com.dalrovia.commons.logging.Console
import java.util.concurrent.ThreadPoolExecutor

/*
The short names some callers use for the helpers of this package.
 */

/**
 * Static access to the helpers: q_2.q0(e), q_2.W(), q_2.n1(ms) { ... }, q_2.w { }, q_2.v(onError)
 * { }, q_2.m0().
 */
object q_2 {

    @JvmStatic
    fun q0(e: Throwable?) = recordException(e)

    @JvmStatic
    fun W(): Boolean = isOnMainThread()

    @JvmStatic
    fun n1(timeout: Long, condition: () -> Boolean) = waitWhile(timeout, condition)

    @JvmStatic
    fun w(block: () -> Unit) = AsyncExecutor.execute(block)

    @JvmStatic
    fun v(onError: (Throwable) -> Unit, block: () -> Unit) = AsyncExecutor.execute(onError, block)

    @JvmStatic
    fun m0(): Int = randomInteger()
}

/**
 * Work handed to a given pool: h_2.a(executor, tag) { }. A refusal is thrown to the caller; a
 * failure of the block is recorded under the tag.
 */
object h_2 {

    @JvmStatic
    fun a(executor: ThreadPoolExecutor, tag: String, block: () -> Unit) {

        executor.execute {

            try {

                block()

            } catch (e: Throwable) {

                Console.error("$tag Failed", e)

                recordException(e)
            }
        }
    }
}

/** recordException */
fun q0(e: Throwable?) = recordException(e)

/** recordException */
@JvmName("q0Of")
fun Throwable?.q0() = recordException(this)

/** exec */
fun w(block: () -> Unit) = AsyncExecutor.execute(block)

/** exec with an error handler */
fun v(onError: (Throwable) -> Unit, block: () -> Unit) = AsyncExecutor.execute(onError, block)

/** onUiThread */
fun Any.c0(action: () -> Unit) = AsyncExecutor.onUiThread(action)

/** onUiThread(activity) */
fun c0(activity: Activity, action: () -> Unit) = AsyncExecutor.onUiThread(activity, action)

/** isNullOrEmpty */
fun String?.T(): Boolean = isEmpty()

/** isNotNullOrEmpty */
fun String?.V(): Boolean = !isEmpty()

/** sync */
fun S0(tag: String, block: (BlockingResultHandler<Any?>) -> Unit): Any? = executeBlocking(tag, block)

/** Records an error met by the screen. */
fun Activity.W0(error: Throwable) {

    Console.error("${javaClass.simpleName} :: Error", error)

    recordException(error)
}
