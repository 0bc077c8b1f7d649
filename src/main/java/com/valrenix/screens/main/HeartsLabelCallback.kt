/*
 * Shows the backend hearts count in a given TextView.
 */
package com.valrenix.screens.main

import android.widget.TextView
import app.async.ResultHandler
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console

internal class HeartsLabelCallback(private val activity: PlaylistQuizActivity, private val view: TextView) : ResultHandler<Long> {
    override fun onSuccess(result: Long) { updateHeartsLabel(result, activity, view) }
    /**
     * On error the label keeps its previous text, and the failure is only recorded.
     */
    override fun onError(error: Throwable) { recordException(error) }
    /**
     * Logs under the activity's tag, then posts the text change with onUiThread so the view is
     * only touched on the UI thread.
     */
    private fun updateHeartsLabel(result: Long, activity: PlaylistQuizActivity, view: TextView) {
        Console.log("${activity.logTag} updateProgress :: Backend hearts = $result")
        activity.onUiThread { view.text = result.toString() }
    }
}
