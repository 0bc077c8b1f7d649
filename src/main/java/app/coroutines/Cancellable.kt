package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Creates a coroutine from this suspending lambda and starts it in a cancellable way.
 * If creating or starting it throws, the [continuation] is resumed with the failure
 * and the exception is rethrown.
 *
 * @param continuation The continuation that receives the coroutine's result or exception.
 */
@InternalCoroutinesApi
fun <T> (suspend () -> T).startCoroutineCancellable(
    continuation: Continuation<T>
): Unit = continuation.runCancellable {
    // The coroutine is built without dispatching, then wrapped by the context's interceptor, so
    // its first step runs on the dispatcher and can be cancelled before the body starts.
    createCoroutineUnintercepted(continuation).intercepted().resumeCancellableWith(Result.success(Unit))
}

/**
 * Starts the execution of a coroutine with a receiver and a continuation that provides a result value.
 *
 * @param receiver The receiver object to be used within the coroutine block.
 * @param completion The continuation that receives the coroutine's result or exception.
 * @param onCancellation Optional callback invoked if the coroutine block is cancelled.
 */
fun <R, T> (suspend R.() -> T).startCoroutineWithReceiver(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
): Unit = completion.runCancellable {
    // onCancellation goes to resumeCancellableWith, which reports a cancellation of this first
    // resume to it.
    createCoroutineUnintercepted(receiver, completion).intercepted()
        .resumeCancellableWith(Result.success(Unit), onCancellation)
}

/**
 * Resumes this already created [Continuation] in a cancellable way.
 *
 * If an exception occurs, [fatalCompletion] is resumed with it and the exception is rethrown.
 *
 * @param fatalCompletion The continuation that receives the failure if resuming throws.
 */
fun Continuation<Unit>.resumeCancellably(
    fatalCompletion: Continuation<*>
): Unit = fatalCompletion.runCancellable {
    // The continuation already exists, so only interception and a cancellable resume remain; a
    // failure goes to fatalCompletion, not to this continuation.
    intercepted().resumeCancellableWith(Result.success(Unit))
}

/**
 * Resumes this [Continuation] with the given [error] as a failure result and rethrows it.
 *
 * @param error The throwable to be used as the failure result.
 */
private fun Continuation<*>.resumeWithError(
    error: Throwable
): Unit = resumeWith(Result.failure(error)).let { throw error }

/**
 * Runs the given [block], resuming the provided [Continuation] with an error
 * if an exception occurs during execution.
 *
 * @param block The code to execute.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun Continuation<*>.runCancellable(
    block: () -> Unit
) {
    // runCatching catches every Throwable, CancellationException included, so the completion
    // always hears about a failed start before the same exception reaches the caller.
    runCatching(block).onFailure {
        resumeWithError(it)
    }
}
