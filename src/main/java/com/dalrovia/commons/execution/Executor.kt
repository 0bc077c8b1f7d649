package com.dalrovia.commons.execution

/**
 * Runs one piece of work of type T and tells whether it went through. The companion holds the
 * shared app executors, so callers write Executor.MAIN and Executor.UI.
 */
interface Executor<T> {

    fun execute(what: T): Boolean

    companion object {

        /**
         * The shared background pool.
         */
        @JvmField
        val MAIN = TaskExecutor.MAIN

        /**
         * The main (UI) thread.
         */
        @JvmField
        val UI = TaskExecutor.UI
    }
}
