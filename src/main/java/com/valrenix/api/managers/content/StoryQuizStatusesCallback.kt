/*
 * Handles one of several parallel quiz-status requests that share a counter, a latch and one
 * ConcurrentHashMap. Each success maps its statuses by story id into the shared map, updates the
 * quiz-to-story and completion maps in Data, and increments the counter. The success that brings
 * the counter to totalCalls publishes the map into Data, sets the last-fetch date, completes the
 * tracker and broadcasts a progress intent. Every call counts the latch down once.
 */
package com.valrenix.api.managers.content

import android.content.Intent
import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.Data
import com.valrenix.api.models.content.QuizStatus
import progress.ProgressTracker
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

class StoryQuizStatusesCallback(

    private val data: Data?,
    private val counter: AtomicInteger,
    private val totalCalls: Int,
    private val latch: CountDownLatch,
    private val storyQuizStatuses: ConcurrentHashMap<UUID, QuizStatus>,
    private val progressTracker: ProgressTracker,
    private val contentManager: ContentManager

) : ResultHandler<List<QuizStatus>?> {

    override fun onError(error: Throwable) {

        Console.error(error)
        Console.log("QUIZ_BADGE ContentManager.getQuizesStatuses -> onFailure ${error.message}")

        progressTracker.complete()
        latch.countDown()
    }

    override fun onSuccess(quizStatuses: List<QuizStatus>?) {

        // Completion flags go into Data with each response, while quizStatuses is published only
        // at the end; a null data drops them.
        val completions = data?.storyQuizCompletions
        quizStatuses?.forEach { quizStatus ->

            val storyId = quizStatus.storyId

            // A status without a storyId is logged and left out of every map.
            if (storyId != null) {

                // Map storyId to quizStatus
                storyQuizStatuses[storyId] = quizStatus

                val quizId = quizStatus.quizId
                Console.log("QUIZ_BADGE ContentManager.getStoryQuizStatusesWithException -> mapped storyId=$storyId quizId=$quizId")

                // Store reverse mapping quizId -> storyId
                quizStatus.quizId?.let {

                    // put returns the previous story for this quiz id, so the mapping log appears
                    // only the first time an id is seen; a repeat still overwrites it.
                    val existingStoryId = data?.quizIdStoryMap?.put(it, storyId)

                    if (existingStoryId == null) {

                        Console.log("QUIZ_BADGE ContentManager.getStoryQuizStatusesWithException -> stored quizId mapping quizId=$it storyId=$storyId")
                    }
                }

                completions?.put(storyId, quizStatus.isFinished())

            } else {

                Console.log("QUIZ_BADGE ContentManager.getStoryQuizStatusesWithException -> missing storyId for quizId=${quizStatus.quizId}")
            }
        }

        // Increment counter and check if all calls are complete
        val completed = counter.incrementAndGet()

        Console.log("DEBUG_LOOP :: getStoryQuizStatusesWithException :: Completed $completed/$totalCalls API calls")

        // Only update data and send broadcast when all calls are complete
        if (completed == totalCalls) {

            data?.let { cacheData ->

                // Store the mapped map to data after all API calls complete
                cacheData.quizStatuses = storyQuizStatuses

                // Update last quiz statuses fetch date from the response, or use the current time
                val lastModifiedDate: String? = quizStatuses?.mapNotNull {
                    it.modifiedAt
                }?.lastOrNull()

                // The date comes only from this final response: it is the last non-null modifiedAt
                // in list order. For example, [null, "A", "B"] gives "B". If there is none, the
                // current UTC time is used.
                if (lastModifiedDate != null) {

                    cacheData.lastQuizesStatusesFetchDate = lastModifiedDate

                    Console.log("Quiz statuses :: Updated last fetch date to: $lastModifiedDate")

                } else {

                    // UTC wall-clock time. The trailing Z is a literal character matching the
                    // UTC time taken here.
                    val quizStatusesFetchDate = LocalDateTime.now(ZoneOffset.UTC)
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"))

                    cacheData.lastQuizesStatusesFetchDate = quizStatusesFetchDate

                    Console.log("Quiz statuses :: Updated last fetch date to current time: $quizStatusesFetchDate")
                }

                // This is reached only on the final success with a non-null data; otherwise
                // nothing is published or broadcast.
                progressTracker.complete()

                Console.log("DEBUG_LOOP :: SENDING BROADCAST 'getStoryQuizStatusesWithException' :: thread=${Thread.currentThread().name}")

                // Add intent extras to identify the source
                val intent = Intent("ContentManager.Action.Progress.Obtained")
                intent.putExtra("ContentManager.Action.Progress.Obtained.From", "getStoryQuizStatusesWithException")
                contentManager.application.sendBroadcast(intent)

                Console.log("DEBUG_LOOP :: BROADCAST SENT 'getStoryQuizStatusesWithException'")
            }

        } else {

            Console.log("DEBUG_LOOP :: getStoryQuizStatusesWithException :: Waiting for remaining calls before broadcast")
        }

        // Signal completion
        latch.countDown()
    }
}
