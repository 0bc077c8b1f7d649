/*
 * Puts the fetched progress, possibly null, into the shared reference and counts down the latch;
 * errors release the latch silently, leaving the reference unchanged.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.valrenix.api.models.content.Progress
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class LatchedProgressCallback(
    private val result: Ref.ObjectRef<Progress?>,
    private val latch: CountDownLatch
) : ResultHandler<Progress?> {

    override fun onSuccess(result: Progress?) {

        this.result.element = result

        latch.countDown()
    }

    override fun onError(error: Throwable) {

        latch.countDown()
    }
}
