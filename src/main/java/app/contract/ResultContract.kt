/*
 * Turns an input into an Intent and parses a result code with an optional Intent into an output.
 * getSynchronousResult returns null unless a subclass overrides it.
 */
package app.contract

import android.content.Context
import android.content.Intent

abstract class ResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent

    open fun getSynchronousResult(
        context: Context,
        input: I
    ): SynchronousResult<O>? {
        return null
    }

    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    class SynchronousResult<T>(val value: T)
}
