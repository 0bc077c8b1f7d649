/*
 * Merges quiz statuses from several parallel calls into one shared map keyed by quiz id and, once
 * the last call has answered, copies the map into the manager's playlistQuizStates and records a
 * last-fetch date. The instances share counter, total, map and latch: each success merges its
 * list, increments the counter, and only the call that lifts it to total saves. Every response,
 * failed or not, counts down the latch.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.QuizStatus
import progress.ProgressTracker
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Callback for API fetch to merge results and update cache
 */
internal class QuizStatusesMergeCallback(
    private val counter: AtomicInteger,
    private val total: Int,
    private val manager: ContentManager,
    private val latch: CountDownLatch,
    private val map: MutableMap<UUID, QuizStatus>,
    private val tracker: ProgressTracker,
) : ResultHandler<List<QuizStatus?>?> {

    override fun onSuccess(quizStatuses: List<QuizStatus?>?) {

        // The response is copied into a fresh list, so a null response merges nothing but still
        // counts as a completed call.
        val safeList = ArrayList<QuizStatus?>()

        safeList.addAll(quizStatuses.orEmpty())

        safeList.forEach { quizStatus ->

            if (quizStatus == null) {

                Console.warning("QUIZ_CACHE :: Received null QuizStatus from API, skipping")

                return@forEach
            }

            // A status without a quizId is dropped without logging.
            quizStatus.quizId?.let { quizId ->

                val existing = map[quizId]

                when {

                    existing == null -> {

                        // No existing data, add new entry
                        map[quizId] = quizStatus
                    }

                    else -> {

                        // Check numberOfAnsweredQuestions to ensure we keep the most up-to-date version
                        val existingAnswered = existing.numberOfAnsweredQuestions ?: 0

                        val newAnswered = quizStatus.numberOfAnsweredQuestions ?: 0

                        // Ties go to the new status and a missing count reads as 0: existing 3,
                        // new 3 replaces it; existing 3, new null (read as 0) is skipped.
                        if (newAnswered >= existingAnswered) {

                            map[quizId] = quizStatus

                            Console.log("QUIZ_CACHE :: Updated quiz $quizId: $existingAnswered -> $newAnswered")

                        } else {

                            Console.log("QUIZ_CACHE :: Skipped stale data for quiz $quizId: new=$newAnswered < existing=$existingAnswered")
                        }
                    }
                }
            }
        }

        // Save to cache only after all API calls complete
        val completed = counter.incrementAndGet()

        Console.log("QUIZ_CACHE :: getPlaylistQuizesStatuses :: Completed $completed/$total API calls")

        // Only onSuccess advances the counter, so with total 3 the save runs on the third
        // successful response; an error in any call leaves the count short and nothing is saved.
        if (completed == total) {

            try {

                val data = manager.getData()

                // With no data from the manager nothing is stored and the tracker is not
                // completed, though the saved message is still logged.
                data?.let {

                    // Update cache with all merged data
                    it.playlistQuizStates.putAll(map)

                    // Track the latest modifiedAt timestamp from fetched data
                    val latestModifiedAt = map.values
                        .mapNotNull { quizStatus ->

                            quizStatus.modifiedAt

                        }.maxOrNull()

                    // The date comes from all merged statuses, as the greatest non-null
                    // modifiedAt.
                    if (latestModifiedAt != null) {

                        it.lastPlaylistQuizesStatusesFetchDate = latestModifiedAt
                        Console.log("Playlist quiz statuses :: Updated last fetch date to: $latestModifiedAt")

                    } else {

                        // Fallback to current time if no modifiedAt available
                        val fallbackDate =
                            LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"))
                        // Current UTC time is formatted with a literal 'Z'.
                        it.lastPlaylistQuizesStatusesFetchDate = fallbackDate
                        Console.log("Playlist quiz statuses :: Updated last fetch date to current time: $fallbackDate")
                    }

                    tracker.complete()
                }

            } catch (e: IllegalStateException) {

                // Only IllegalStateException is caught; the latch countdown below still runs after
                // it.
                Console.error(e)
            }

            Console.log("QUIZ_CACHE :: getPlaylistQuizesStatuses :: Saved after all calls completed")

        } else {

            Console.log("QUIZ_CACHE :: getPlaylistQuizesStatuses :: Waiting for remaining calls before save")
        }

        // Counted down after the save, so a thread waiting on the latch sees the stored data once
        // every call has answered.
        latch.countDown()
    }

    override fun onError(error: Throwable) {

        Console.error(error)

        latch.countDown()
    }
}
