/*
 * Puts the fetched home variants, possibly null, into the shared reference and counts down the
 * latch; errors release the latch without logging or setting the reference.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import home.HomeVariant
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class LatchedVariantsCallback(
    private val result: Ref.ObjectRef<List<HomeVariant>?>,
    private val latch: CountDownLatch
) : ResultHandler<List<HomeVariant>> {

    override fun onSuccess(data: List<HomeVariant>?) {

        result.element = data

        latch.countDown()
    }

    override fun onError(error: Throwable) {

        latch.countDown()
    }
}
