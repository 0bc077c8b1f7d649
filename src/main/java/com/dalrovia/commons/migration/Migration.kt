package com.dalrovia.commons.migration

import android.content.Context
import app.async.ResultHandler
import com.dalrovia.commons.logging.Console

/**
 * A migration in three steps: fetchSource reads the old data, loadTarget turns it into the new
 * data and apply stores that. The first error ends the run and goes to the callback.
 *
 * @param requiresContext when true, a run without a context is not ready
 */
abstract class Migration<S, T>(private val requiresContext: Boolean) : DataMigration<S, T> {

    abstract fun fetchSource(callback: ResultHandler<S?>)

    abstract fun loadTarget(source: S?, callback: ResultHandler<T?>)

    abstract fun apply(source: T?, callback: ResultHandler<Boolean?>)

    override fun execute(context: Context?, callback: ResultHandler<Boolean>) {

        val tag = "Migration :: $version ::"

        if (requiresContext && context == null) {

            callback.onError(MigrationNotReadyException())

            return
        }

        Console.log("$tag START")

        fetchSource(Step<S>(callback) { source ->

            loadTarget(source, Step<T>(callback) { target ->

                apply(target, Step<Boolean>(callback) { result ->

                    Console.log("$tag END :: Result = $result")

                    callback.onSuccess(result == true)
                })
            })
        })
    }

    /**
     * Hands a step's result to the next step; an error, or one thrown by the next step, ends the
     * run.
     */
    private class Step<R>(

        private val callback: ResultHandler<Boolean>,
        private val next: (R?) -> Unit

    ) : ResultHandler<R?> {

        override fun onSuccess(result: R?) {

            try {

                next(result)

            } catch (e: Exception) {

                callback.onError(e)
            }
        }

        override fun onError(error: Throwable) {

            callback.onError(error)
        }
    }
}
