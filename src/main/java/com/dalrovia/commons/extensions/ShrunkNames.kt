package com.dalrovia.commons.extensions

import android.app.Activity
import com.dalrovia.commons.logging.Console
import java.util.concurrent.ThreadPoolExecutor

/*
The short names some callers use for the helpers of this package.
 */

/**
 * Static access to the helper: q_2.q0(e).
 */
object q_2 {

    @JvmStatic
    fun q0(e: Throwable?) = recordException(e)
}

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

/** Records an error met by the screen. */
fun Activity.W0(error: Throwable) {

    Console.error("${javaClass.simpleName} :: Error", error)

    recordException(error)
}
