/*
 * Puts the fetched quiz status list, which may be null or hold null entries, into the shared
 * reference and counts down the latch; errors are logged and still release it.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.QuizStatus
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class LatchedQuizStatusesCallback(
    private val result: Ref.ObjectRef<List<QuizStatus?>?>,
    private val latch: CountDownLatch
) : ResultHandler<List<QuizStatus?>> {

    override fun onSuccess(quizStatuses: List<QuizStatus?>?) {

        result.element = quizStatuses

        latch.countDown()
    }

    override fun onError(error: Throwable) {

        Console.error(error)

        latch.countDown()
    }
}
