/*
 * Keeps at most one pending main-thread task per ImageView: scheduling for a view first cancels
 * its earlier task, and each task removes its own entry just before it runs.
 */
package com.valrenix.image

import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.util.WeakHashMap

object DebouncedImageLoader {

    private val handler = Handler(Looper.getMainLooper())
    private val pendingTasks = WeakHashMap<ImageView, Runnable>()

    private fun runTask(view: ImageView, task: () -> Unit) {
        pendingTasks.remove(view)
        task.invoke()
    }

    fun cancel(target: ImageView) {
        pendingTasks.remove(target)?.let { handler.removeCallbacks(it) }
    }

    fun cancelAll() {
        // Takes a copy of the entries first because the map is cleared before removeCallbacks runs
        // over every saved task.
        val pending = pendingTasks.toList()
        pendingTasks.clear()
        pending.forEach { (_, runnable) -> handler.removeCallbacks(runnable) }
    }

    fun schedule(target: ImageView, delay: Long, task: () -> Unit) {
        cancel(target)

        val runnable = Runnable { runTask(target, task) }
        pendingTasks[target] = runnable

        if (delay <= 0L) {
            handler.post(runnable)
        } else {
            handler.postDelayed(runnable, delay)
        }
    }
}
