/*
 * Bridges an asynchronous PlaylistDetails request to a caller waiting on the latch. Success writes
 * into detailsRef, and failure logs only the error message under the label. The latch is released
 * on both paths, so the waiter never hangs on a failed request.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.PlaylistDetails
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class CurrentItemCallback(

    private val detailsRef: Ref.ObjectRef<PlaylistDetails?>,
    private val latch: CountDownLatch,
    private val label: String

) : ResultHandler<PlaylistDetails?> {

    override fun onError(error: Throwable) {

        Console.error("$label ERROR: ${error.message}")

        latch.countDown()
    }

    override fun onSuccess(result: PlaylistDetails?) {

        detailsRef.element = result

        latch.countDown()
    }
}
