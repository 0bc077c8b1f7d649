/*
 * Lets a thread blocked on a CountDownLatch collect a PlaylistStatus. Success stores the result in
 * the shared ObjectRef, failure only logs it, and both paths count the latch down, so the waiter
 * is always released.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import app.playlist.PlaylistStatus
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class CountdownResultCallback(

    private val statusRef: Ref.ObjectRef<PlaylistStatus?>,
    private val latch: CountDownLatch

) : ResultHandler<PlaylistStatus?> {

    override fun onError(error: Throwable) {

        Console.error(error)

        latch.countDown()
    }

    override fun onSuccess(result: PlaylistStatus?) {

        statusRef.element = result

        latch.countDown()
    }
}
