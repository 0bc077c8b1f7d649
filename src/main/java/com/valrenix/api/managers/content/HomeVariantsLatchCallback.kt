/*
 * Hands a home-overview result to a waiting thread through the shared ref and counts the latch
 * down. Errors are dropped without logging, and the ref keeps its previous value.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import home.HomeOverview
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class HomeVariantsLatchCallback(
    private val result: Ref.ObjectRef<List<HomeOverview>?>,
    private val latch: CountDownLatch
) : ResultHandler<List<HomeOverview>> {

    override fun onError(error: Throwable) {
        latch.countDown()
    }

    override fun onSuccess(data: List<HomeOverview>?) {
        result.element = data
        latch.countDown()
    }
}
