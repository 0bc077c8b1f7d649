package com.dalrovia.commons.extensions

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.execution.TaskExecutor
import com.dalrovia.commons.logging.Console
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.Callable
import java.util.concurrent.RejectedExecutionException

/**
 * Background work, main-thread work and error reporting in one place. Work goes to the shared
 * pool TaskExecutor.MAIN.
 *
 * - The one-lambda forms throw RejectedExecutionException in the caller's thread when the pool
 *   refuses the task; an exception thrown by the task itself is recorded.
 * - The forms that take an error handler never throw: both a refusal and an exception thrown by
 *   the task reach the handler.
 */
object AsyncExecutor {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /*
    Background
     */

    @JvmStatic
    fun execute(toExecute: () -> Unit) {

        submit("execute", toExecute) { recordException(it) }
    }

    @JvmStatic
    fun execute(onError: (Throwable) -> Unit, toExecute: () -> Unit) {

        submitSafely("execute", onError, toExecute)
    }

    @JvmStatic
    fun exec(block: () -> Unit) = execute(block)

    @JvmStatic
    fun exec(onError: (Throwable) -> Unit, block: () -> Unit) = execute(onError, block)

    @JvmStatic
    fun execSafe(onError: (Throwable) -> Unit, block: () -> Unit) = execute(onError, block)

    @JvmStatic
    fun executeWithErrorHandler(onError: (Throwable) -> Unit, block: () -> Unit) =
        execute(onError, block)

    @JvmStatic
    fun runInBackground(block: () -> Unit) = execute(block)

    @JvmStatic
    fun runAsync(onError: (Throwable) -> Unit, task: () -> Unit) = execute(onError, task)

    /**
     * A task that runs longer than the estimate (in ms, 0 for none) is reported as a warning.
     */
    @JvmStatic
    fun runAsync(estimatedExecutionTime: Long = 0L, task: () -> Unit) {

        submit("runAsync", {

            val start = System.currentTimeMillis()

            task()

            val took = System.currentTimeMillis() - start

            if (estimatedExecutionTime in 1 until took) {

                Console.warning("AsyncExecutor :: runAsync :: Took $took ms, estimated $estimatedExecutionTime ms")
            }

        }) { recordException(it) }
    }

    /**
     * Runs the task on the activity's UI thread (the caller sets up its views there); a failure is
     * recorded.
     */
    @JvmStatic
    fun runAsync(activity: Activity, task: () -> Unit) = onUiThread(activity) {

        try { task() } catch (e: Throwable) { recordException(e) }
    }

    @JvmStatic
    fun runWithErrorHandler(runnable: () -> Unit, errorHandler: (Throwable) -> Unit) =
        execute(errorHandler, runnable)

    /**
     * For Java: AsyncExecutor.invoke(() -> ...).
     */
    @JvmStatic
    fun invoke(runnable: Runnable) = execute { runnable.run() }

    /**
     * Runs the block on the main thread once the delay (ms) has passed.
     */
    @JvmStatic
    fun executeDelayed(block: () -> Unit, delay: Long) {

        mainHandler.postDelayed(block, delay)
    }

    /**
     * Runs the callable on the pool and blocks until its result. A refusal or a failure of the
     * callable gives false.
     */
    @JvmStatic
    fun callSync(callable: Callable<Boolean>, tag: String = "callSync"): Boolean {

        return try {

            TaskExecutor.MAIN.execute(callable)?.get() ?: false

        } catch (e: Exception) {

            Console.error("AsyncExecutor :: $tag :: FAILED", e)

            false
        }
    }

    /**
     * Blocks the calling thread while the condition holds, checking it every 10 ms.
     */
    @JvmStatic
    fun awaitWhile(condition: () -> Boolean) {

        while (condition()) {

            Thread.sleep(10L)
        }
    }

    /*
    Main thread
     */

    @JvmStatic
    fun isOnMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Runs at once when already on the main thread, otherwise posts to it.
     */
    @JvmStatic
    fun onUiThread(action: () -> Unit) {

        if (isOnMainThread()) {

            action()

        } else {

            mainHandler.post(action)
        }
    }

    @JvmStatic
    fun onUiThread(activity: Activity, sync: () -> Unit) {

        activity.runOnUiThread(sync)
    }

    @JvmStatic
    fun runOnUi(activity: Activity, action: () -> Unit) = onUiThread(activity, action)

    @JvmStatic
    fun runOnMainThread(runnable: () -> Unit) = onUiThread(runnable)

    @JvmStatic
    fun runOnMainThread(activity: Activity, runnable: () -> Unit) = onUiThread(activity, runnable)

    /**
     * Always queues on the main looper, even from the main thread, so the block runs after the
     * current work.
     */
    @JvmStatic
    fun post(block: () -> Unit) {

        mainHandler.post(block)
    }

    /*
    Errors
     */

    /**
     * Logs the error and hands it to Crashlytics when a Firebase app is set up.
     */
    @JvmStatic
    fun recordException(e: Throwable?) {

        Console.error(e)

        if (e == null) return

        try {

            FirebaseCrashlytics.getInstance().recordException(e)

        } catch (notInitialized: IllegalStateException) {

            Console.debug("AsyncExecutor :: Crash reporting not available :: ${notInitialized.message}")
        }
    }

    @JvmStatic
    fun logError(e: Throwable?) = Console.error(e)

    @JvmStatic
    fun logException(e: Throwable?) = Console.error(e)

    @JvmStatic
    fun report(e: Throwable?) = recordException(e)

    @JvmStatic
    fun handleError(throwable: Throwable?) = recordException(throwable)

    /**
     * Records the error and shows its message to the user.
     */
    @JvmStatic
    fun showError(activity: Activity, error: Throwable) {

        recordException(error)

        toast(activity, error.localizedMessage ?: error.toString())
    }

    @JvmStatic
    fun toast(context: Context, message: String) {

        onUiThread { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }

    @JvmStatic
    fun hideKeyboard(activity: Activity, view: View) {

        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /*
    Strings
     */

    @JvmStatic
    fun isEmpty(s: CharSequence?): Boolean = s == null || s.length == 0

    @JvmStatic
    fun isNotEmpty(s: CharSequence?): Boolean = !isEmpty(s)

    @JvmStatic
    fun isEmptyString(s: CharSequence?): Boolean = isEmpty(s)

    @JvmStatic
    fun isNotEmptyString(s: CharSequence?): Boolean = !isEmpty(s)

    /**
     * Reached inside AsyncExecutor.run { value.isNotNullOrEmpty() }.
     */
    fun CharSequence?.isNotNullOrEmpty(): Boolean = !isEmpty(this)

    /*
    Migration
     */

    /**
     * Nothing of the library's own is converted for data version 195: the step logs and reports
     * the version done.
     */
    @JvmStatic
    fun runLegacyMigration(app: BaseApplication): Boolean {

        Console.log("AsyncExecutor :: Legacy migration :: App = '${app.packageName}' :: Nothing to convert")

        return true
    }

    /*
    Internals
     */

    /**
     * Hands the block to the pool; a refusal is thrown to the caller. An exception thrown by the
     * block goes to onFailure.
     */
    internal fun submit(name: String, block: () -> Unit, onFailure: (Throwable) -> Unit) {

        val id = if (EXTENSIONS_DEBUG.get()) randomInteger() else 0

        if (id != 0) Console.debug("AsyncExecutor :: $name :: Task $id :: SUBMIT")

        TaskExecutor.MAIN.execute(Runnable {

            try {

                block()

                if (id != 0) Console.debug("AsyncExecutor :: $name :: Task $id :: DONE")

            } catch (e: Throwable) {

                onFailure(e)
            }
        })
    }

    internal fun submitSafely(name: String, onError: (Throwable) -> Unit, block: () -> Unit) {

        try {

            submit(name, block, onError)

        } catch (e: RejectedExecutionException) {

            onError(e)
        }
    }

    internal val handler: Handler get() = mainHandler
}
