/*
 * Lets a caller waiting on the latch collect a Story. Success writes the story into storyRef and
 * logs it under the label, while failure logs only the message and leaves storyRef as it was.
 * Counting down on both paths keeps the waiter from blocking forever.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.Story
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class CurrentStoryCallback(

    private val storyRef: Ref.ObjectRef<Story?>,
    private val label: String,
    private val latch: CountDownLatch

) : ResultHandler<Story?> {

    override fun onError(error: Throwable) {

        Console.error("$label ERROR: ${error.message}")

        latch.countDown()
    }

    override fun onSuccess(result: Story?) {

        storyRef.element = result

        Console.log("$label END :: Story = $result")

        latch.countDown()
    }
}
