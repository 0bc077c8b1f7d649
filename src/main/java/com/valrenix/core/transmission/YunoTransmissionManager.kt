/*
 * Holds a queue of encoded QueuedItem strings for submissions that failed, and resends them
 * through a policy that can be replaced. Every queue scan decodes each entry with a codec taken
 * fresh from getEncryption().supply(); by default that codec is NoOpCipher, so entries pass
 * through unchanged. The send methods read answers from the quiz, learn and challenge managers and
 * submit them blocking. When a submission fails they call schedule with an id hashed from the
 * answers or from a fixed prefix plus the key, and schedule first removes queued entries with that
 * id. The default policy's apply resends one decoded item, and cache refreshes run on
 * AsyncExecutor after each send.
 */
package com.valrenix.core.transmission

import android.content.Context
import app.async.ResultHandler
import app.crypto2.Codec
import app.crypto2.StringCodec
import app.quiz.QuestionAnswerDto
import com.google.gson.JsonSyntaxException
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.extensions.executeBlocking
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.challenges.ChallengesManager
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.learn.LearnManager
import com.valrenix.api.managers.quizes.QuizzesManager
import com.valrenix.api.models.content.Progress
import com.valrenix.core.application.YunoCoreApplication
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Queue entries are stored as encoded strings. Every scan decodes each entry with the current
 * codec; entries that fail to decode are passed to recordException and skipped, and the scan goes on.
 */
internal object YunoTransmissionManager : TransmissionManager<QueuedItem>(
    "YunoTransmissionManager"
) {
    /**
     * Returned by getManagerName as this manager's short name.
     */
    private val managerId: String = "y"
    /**
     * Reported to the base class through getMaxAttempts; nothing else in this object reads it.
     */
    private val maxAttempts: Int = 5

    /**
     * The default policy. apply returns true only when every submission it attempts succeeds, so
     * one failed map entry fails the whole item even though the remaining entries are still sent.
     */
    private val defaultPolicy = object : TransmissionState<QueuedItem> {

        // Always reports busy, whatever the queue holds.
        override fun isBusy() = true

        override fun apply(data: QueuedItem): Boolean {

            // Starts true and is only ever set to false, so any failing branch below decides the
            // return value.
            var result = true

            val storyId = data.storyId()

            // An item is treated as story progress only when it carries both a story id and a
            // progress value. An item with a story id but null progress falls through to the
            // answers branch.
            if (storyId != null && data.progress() != null) {

                data.storyId()?.let { sId ->

                    data.progress()?.let { p ->

                        val progress = p.toFloat()

                        // The playlist entry's id is needed by saveStoryProgress. With no entry
                        // nothing is saved and the item fails.
                        val entry = ContentManager.supply().getPlaylist(sId, true)

                        entry?.let {

                            val cachedData = ContentManager.supply().getData()
                            // A missing cache or a missing story status gives null here, so
                            // isBackendDone becomes false rather than throwing.
                            val backendStoryState = cachedData?.storyStatuses?.get(sId)
                            val isBackendDone = backendStoryState?.progressState == "done"
                            // The pending flag comes from ContentManager itself and is checked
                            // separately from the cached backend status.
                            val isSynthetic = ContentManager.supply().isStoryPending(sId)
                            // True when the backend already reports done or the story is pending
                            // locally. This flag is passed as the last argument of
                            // saveStoryProgress.
                            val isPreservingDone = isBackendDone || isSynthetic

                            Console.log(
                                "YunoTransmissionManager :: Story $sId progress=$progress, backendDone=$isBackendDone, syntheticDone=$isSynthetic, preserving=$isPreservingDone"
                            )

                            // The result is whatever saveStoryProgress returns. For example, a
                            // false from it fails the item even though a playlist was found.
                            result = ContentManager.supply().saveStoryProgress(
                                sId,
                                entry.id,
                                progress,
                                isPreservingDone
                            )
                        }

                        // This is a separate null check because the let block above runs only when
                        // the entry is not null.
                        if (entry == null) {

                            result = false
                        }
                    }
                }

            } else {

                // Each of the four maps may be null, meaning that kind of answer is absent. All
                // non-null maps are processed in turn, and an empty map is only logged and counts
                // as success.
                val qs = data.quizAnswers()
                val sqs = data.storyQuizAnswers()
                val cqs = data.challengeAnswers()
                val lqs = data.learnAnswers()

                if (qs != null) {

                    if (qs.isEmpty()) {

                        Console.debug(
                            "Submit :: Execute sending ::" +
                                    " No quiz answers to send :: (1)"
                        )

                    } else {

                        Console.warning("Quiz answers: $qs")

                        // Each quiz id is submitted on its own, and a failure does not stop the
                        // loop over the remaining quizzes.
                        qs.forEach { entry ->

                            val quizId = entry.key
                            val answers = entry.value

                            // Only after a successful submission is the quiz progress fetched
                            // again, with the flags shown.
                            if (QuizzesManager.supply().submitQuizAnswerBlocking(quizId, answers)) {

                                QuizzesManager.supply().getQuizProgress(quizId, false, true)

                            } else {

                                Console.warning("Failed to submit quiz answers")

                                result = false
                            }
                        }
                    }
                }

                if (sqs != null) {

                    if (sqs.isEmpty()) {

                        Console.debug("No story quiz answers to send")

                    } else {

                        Console.warning("Story quiz answers: $sqs")

                        // Every story quiz is submitted, even after an earlier one fails.
                        sqs.forEach { entry ->

                            val quizId = entry.key
                            val answers = entry.value

                            if (!QuizzesManager.supply().submitStoryAnswerBlocking(quizId, answers)) {

                                Console.warning("Failed to submit story quiz answers")

                                result = false
                            }
                        }

                        // Story quiz statuses are fetched once after the loop, whether or not any
                        // submission failed.
                        ContentManager.supply().getStoryQuizStatusesMap(false)
                    }
                }

                if (cqs != null) {

                    if (cqs.isEmpty()) {

                        Console.debug("No challenges quiz answers to send")

                    } else {

                        Console.warning("Challenges quiz answers: $cqs")

                        cqs.forEach { entry ->

                            val collectionId = entry.key
                            val answers = entry.value

                            // Challenge answers are submitted per collection id, and no refresh
                            // follows here.
                            if (!ChallengesManager.supply().submitAnswers2(collectionId, answers)) {

                                Console.warning("Failed to submit challenges quiz answers")

                                result = false
                            }
                        }
                    }
                }

                if (lqs != null) {

                    if (lqs.isEmpty()) {

                        Console.debug("No learn quiz answers to send")

                    } else {

                        Console.warning("learn quiz answers: $lqs")

                        // Learn answers go as one list in a single call, unlike the keyed maps
                        // above.
                        if (!LearnManager.supply().submitAnswersBlocking(lqs)) {

                            Console.warning("Failed to submit learn quiz answers")

                            result = false
                        }
                    }
                }
            }

            if (result) {

                Console.log("Successfully sent data")

            } else {

                // The IOException is created only to be handed to Console.error; it is not thrown.
                Console.error(IOException("Failed to send data"))
            }

            return result
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Variables">
    private var currentPolicy: TransmissionState<QueuedItem> = defaultPolicy
    /**
     * This is the default codec provider. Each supply() call builds a new NoOpCipher, so with this
     * default the queued strings are decoded without any transformation.
     */
    private var encryption: StringCodec = object : StringCodec {

        override fun supply() = NoOpCipher()
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">
    override fun getContext(): Context = YunoCoreApplication.takeContext()

    override fun getEncryption() = encryption

    /**
     * Returns whichever policy setPolicy installed last; it starts as defaultPolicy.
     */
    override fun getPolicy() = currentPolicy

    override fun getMaxAttempts() = maxAttempts

    /**
     * A new codec affects every later scan. Entries it rejects with one of the caught exceptions
     * are recorded and skipped by each scan, but they stay in the queue.
     */
    override fun setEncryption(e: StringCodec) {

        encryption = e
    }

    override fun setPolicy(h: TransmissionState<QueuedItem>) {

        currentPolicy = h
    }

    /**
     * Always returns the original policy, regardless of setPolicy.
     */
    override fun getDefaultPolicy() = defaultPolicy

    /**
     * Delegates to QueuedItem.decode. The scans below treat a GeneralSecurityException,
     * IllegalArgumentException or JsonSyntaxException from it as an unreadable entry.
     */
    override fun decodeItem(encrypted: String, encryption: Codec<String, String>) =

        QueuedItem.decode(encrypted, encryption)

    override fun getManagerName() = managerId

    override fun getSimpleName(): String? = YunoTransmissionManager::class.simpleName

    @Throws(GeneralSecurityException::class, IllegalArgumentException::class)
    override fun getScheduledItems(): Collection<QueuedItem> {
        val items = mutableListOf<QueuedItem>()
        // Iterates over a copy of the queue, so decoding works on a fixed snapshot. Undecodable
        // entries are recorded and left out of the result, but they are not removed from the
        // queue.
        queue.toCollection(ArrayList()).forEach { current ->
            try {
                items.add(decodeItem(current, getEncryption().supply()))
            } catch (e: GeneralSecurityException) {
                recordException(e)
            } catch (e: IllegalArgumentException) {
                recordException(e)
            } catch (e: JsonSyntaxException) {
                recordException(e)
            }
        }
        // The returned list is new on each call, so changing it does not touch the queue.
        return items
    }

    /**
     * Drops every decodable queued entry whose id equals the new item's id, then enqueues the new
     * item. This way, scheduling the same id again replaces the earlier entries instead of adding
     * copies.
     */
    override fun schedule(scheduled: QueuedItem): Boolean {
        val tag = "Un-Scheduling :: ${scheduled.id()} ::"
        val startMessage = "$tag START: Count=${queue.size}"
        var result = false
        Console.log(startMessage)
        val iterator = queue.iterator()
        val toRemove = ArrayList<String>()
        // Matches are only collected during this walk and are removed afterwards, so the queue is
        // never changed while this iterator is open.
        while (iterator.hasNext()) {
            val current = iterator.next()
            try {
                val enc: Codec<String, String> = getEncryption().supply()
                // Every matching entry is collected, so all duplicates with the same id are
                // removed below.
                if (decodeItem(current, enc).id() == scheduled.id()) {
                    Console.log("$tag FOUND AT: ${queue.indexOf(current)}")
                    toRemove.add(current)
                }
            } catch (e: GeneralSecurityException) {
                recordException(e)
            } catch (e: IllegalArgumentException) {
                recordException(e)
            } catch (e: JsonSyntaxException) {
                recordException(e)
            }
        }
        if (toRemove.isEmpty()) {
            Console.log("$tag NOTHING FOUND FOR REMOVAL")
        } else {
            toRemove.forEach { item ->
                val index = queue.indexOf(item)
                if (queue.remove(item)) {
                    Console.log("$tag REMOVED AT: $index")
                }
            }
        }
        // Enqueue runs even when nothing was removed. The result is true unless enqueue throws
        // IllegalStateException; that exception is logged and this method returns false.
        try {
            enqueue(scheduled)
            result = true
        } catch (e: IllegalStateException) {
            Console.error(e)
        }
        return result
    }

    /**
     * Removes only the first decodable entry whose id matches and returns its decoded form, or
     * null when none matches. Later entries with the same id stay queued.
     */
    override fun unschedule(scheduled: QueuedItem): QueuedItem? {
        val tag = "Un-Scheduling :: ${scheduled.id()} ::"
        Console.log("$tag START: Count=${queue.size}")
        val iterator = queue.iterator()
        while (iterator.hasNext()) {
            val current = iterator.next()
            try {
                val enc: Codec<String, String> = getEncryption().supply()
                val item = decodeItem(current, enc)
                if (item.id() == scheduled.id()) {
                    // Removing through the iterator lets the match leave the queue in the same
                    // pass that found it.
                    iterator.remove()
                    Console.log("$tag FOUND")
                    return item
                }
            } catch (e: GeneralSecurityException) {
                recordException(e)
            } catch (e: IllegalArgumentException) {
                recordException(e)
            } catch (e: JsonSyntaxException) {
                recordException(e)
            }
        }
        Console.warning("$tag NOTHING FOUND")
        return null
    }

    /**
     * With sendAll false, this submits only the regular quiz answers stored under key; with
     * sendAll true, it submits only the story quiz answers stored under key. Answers whose answers
     * list is null or empty are dropped first, and a failed submission is queued through schedule.
     * A missing or empty entry counts as success, while a failed submission or any exception
     * returns false.
     */
    fun sendQuizAnswers(sendAll: Boolean, key: UUID): Boolean {
        Console.log("Submit :: Send all quizzes answers :: START")
        try {
            val quizzesManager = QuizzesManager.supply()
            Console.log("Submit :: Send all quizzes answers :: QuizzesManager :: Loaded = ${quizzesManager.hasResetPending()}")
            val quizzesData = quizzesManager.getData()
            // The answer maps are copied into new LinkedHashMaps, so later changes to the
            // manager's data do not alter what this call reads. A null map becomes empty.
            val quizzesAnswers = quizzesData?.quizAnswers?.let { LinkedHashMap(it) } ?: LinkedHashMap()
            val quizzesStoryAnswers = quizzesData?.storyQuizAnswers?.let { LinkedHashMap(it) } ?: LinkedHashMap()
            Console.log("Submit :: Send all quizzes answers :: Data: quizAnswers = ${quizzesAnswers.size}, quizzesStoryAnswers = ${quizzesStoryAnswers.size}")
            var result = true
            if (!sendAll) {
                Console.log("Submit :: Send all quizzes answers :: Quiz answers sending :: START")
                val logTag = "Submit :: Send all quizzes answers :: Quiz answers :: SEND ::"
                Console.log("$logTag START")
                if (quizzesAnswers.isEmpty()) {
                    Console.debug("$logTag No quiz answers to send :: (2)")
                    result = true
                } else {
                    Console.log("$logTag Quiz answers: $quizzesAnswers")
                    val answers = quizzesAnswers[key]
                    // Example: quizAnswers {K: [a with answers [x], b with answers []]} keeps only
                    // a. If submitting [a] fails, an item with id "quiz:K".hashCode() and
                    // quizAnswers {K: [a]} is scheduled, and the result is false.
                    if (answers.isNullOrEmpty()) {
                        Console.debug("$logTag No quiz answers to send for key $key")
                        result = true
                    } else {
                        val validAnswers = mutableListOf<QuestionAnswerDto>()
                        answers.forEach { answer ->
                            val aliases = answer.answers
                            if (!aliases.isNullOrEmpty()) {
                                validAnswers.add(answer)
                            }
                        }
                        if (validAnswers.isEmpty()) {
                            Console.debug("$logTag No valid answers after sanitization for key $key")
                            result = true
                        } else {
                            if (!QuizzesManager.supply().submitQuizAnswerBlocking(key, validAnswers)) {
                                Console.warning("$logTag Failed to submit quiz answers")
                                // The id depends only on the prefix and the key, so a later
                                // failure for the same quiz replaces this queued entry inside
                                // schedule.
                                schedule(QueuedItem("quiz:$key".hashCode(), quizAnswers = mapOf(key to validAnswers)))
                                result = false
                            } else {
                                Console.log("$logTag Got quiz progress: ${QuizzesManager.supply().getQuizProgress(key, false, true)}")
                                result = true
                            }
                        }
                    }
                }
                Console.log("$logTag END")
                Console.log("Submit :: Send all quizzes answers :: Quiz answers sending :: END")
            } else {
                // Regular quiz answers are not sent at all when sendAll is true.
                result = true
            }
            if (sendAll) {
                Console.log("Submit :: Send all quizzes answers :: Story quiz answers sending :: START")
                val logTag = "Submit :: Send all quizzes answers :: Story quiz answers :: SEND ::"
                Console.log("$logTag START")
                if (quizzesStoryAnswers.isEmpty()) {
                    Console.debug("$logTag No story quiz answers to send")
                } else {
                    Console.log("$logTag Story quiz answers :: Story quizzes completed = ${quizzesStoryAnswers.size}")
                    // The same key is used as the story id here.
                    val storyId = key
                    val items = quizzesStoryAnswers[storyId]
                    if (items.isNullOrEmpty()) {
                        Console.debug("$logTag No story quiz answers to send for key $storyId")
                    } else {
                        Console.log("$logTag Story quiz answers :: StoryId = $storyId, Answers count = ${items.size}")
                        val validStoryAnswers = mutableListOf<QuestionAnswerDto>()
                        items.forEach { answer ->
                            val aliases = answer.answers
                            if (!aliases.isNullOrEmpty()) {
                                validStoryAnswers.add(answer)
                            }
                        }
                        if (validStoryAnswers.isEmpty()) {
                            Console.debug("$logTag No valid answers after sanitization for key $storyId")
                        } else {
                            if (QuizzesManager.supply().submitStoryAnswerBlocking(storyId, validStoryAnswers)) {
                                Console.log("$logTag Submit story quiz answer :: SUCCESS")
                            } else {
                                Console.error("$logTag Submit story quiz answers :: FAILED")
                                // Story failures hash a string with a different prefix, so a story
                                // and a quiz that share a key are scheduled from different
                                // strings.
                                schedule(QueuedItem("storyQuiz:$storyId".hashCode(), storyQuizAnswers = mapOf(storyId to validStoryAnswers)))
                                result = false
                            }
                        }
                    }
                }
                Console.log("$logTag END")
                Console.log("Submit :: Send all quizzes answers :: Story quiz answers sending :: END")
            }
            if (result) {
                Console.debug("Submit :: Send all quizzes answers :: END: Sending completed with success")
            } else {
                Console.error("Submit :: Send all quizzes answers :: END: Sending completed without success")
            }
            // Each refresh call has its own try, so one failing request does not skip the others;
            // failures are dropped silently.
            fun refreshQuizData() {
                try { ContentManager.supply().getStoryQuizStatusesMap(false) } catch (_: Exception) {}
                try { ContentManager.supply().getStoryStatusesList(false) } catch (_: Exception) {}
                try { ContentManager.supply().getPlaylistQuizStatusesList(false, true) } catch (_: Exception) {}
                try { ContentManager.supply().getQuizesStatusesList(false, true) } catch (_: Exception) {}
            }
            // The refresh runs on AsyncExecutor, so the result is returned without waiting for it.
            AsyncExecutor.execute { refreshQuizData() }
            return result
        } catch (e: Exception) {
            // Any exception from the managers or from schedule ends the call with false, and the
            // background refresh is skipped if the throw came before it was started.
            Console.error(e)
            Console.log("Submit :: Send all quizzes answers :: FAILED: ${e.message}")
            return false
        }
    }

    /**
     * Sends all learn quiz answers to the backend.
     */
    fun sendLearnQuizAnswers(): Boolean {
        val tag = "Submit :: Send all learn quizzes answers :: Manager ::"
        Console.log("$tag START")
        return try {
            val learnData = LearnManager.supply().getData()

            val quizAnswers = mutableListOf<QuestionAnswerDto>()
            // Null learn data or a null answer list becomes an empty list, which counts as success
            // below.
            quizAnswers.addAll(learnData?.quizAnswers ?: emptyList())

            if (quizAnswers.isEmpty()) {
                Console.warning("$tag Data :: quizAnswersCount=EMPTY")
            } else {
                Console.log("$tag Data :: quizAnswersCount=${quizAnswers.size}")
            }

            // The counters are only ever 0 or 1. Empty input gives 0 of 0 (success), an accepted
            // submission gives 1 of 1, and a rejected one gives 0 of 1.
            var answersSent = 0
            var answersExpected = 0

            if (quizAnswers.isEmpty()) {
                Console.debug("$tag No quiz answers to send :: (4)")
            } else {
                answersExpected = 1
                Console.log("$tag Expected=$answersExpected")

                val accepted = LearnManager.supply().submitAnswersBlocking(quizAnswers)
                if (!accepted) {
                    Console.error("$tag Failed to submit")
                    // The id is the list's hashCode, which depends on its elements. The same
                    // answers scheduled again therefore replace the earlier queued entry.
                    schedule(QueuedItem(quizAnswers.hashCode(), learnAnswers = quizAnswers))
                    answersExpected = 1
                    answersSent = 0
                } else {
                    Console.info("$tag Sent=$answersExpected")
                    answersSent = 1
                }
            }

            // Success is decided purely by comparing the two counters, not by the submission call
            // directly.
            val success = answersSent == answersExpected

            if (success) {
                Console.debug("$tag Sending completed with success: $answersSent of $answersExpected")
            } else {
                Console.error("$tag Sending completed without success: $answersSent of $answersExpected")
            }

            // Refresh local cache with newly submitted data
            fun refreshLearnData() {
                // Both refreshes share one try, so a failure in getQuizProgress skips
                // getQuestionsPerBucket.
                try {
                    LearnManager.supply().getQuizProgress(false, true)
                    LearnManager.supply().getQuestionsPerBucket(false, true)
                } catch (e: Exception) {
                    Console.error("$tag Failed to refresh learn data: ${e.message}")
                }
            }
            // The learn refresh is started in the background whether or not the submission
            // succeeded.
            AsyncExecutor.execute { refreshLearnData() }

            if (success) {
                Console.debug("$tag END")
            } else {
                Console.error("$tag END")
            }

            success
        } catch (e: Exception) {
            Console.error("$tag FAILED :: Error='${e.message}'")
            // recordException is called here in addition to logging, unlike the background
            // refresh, which only logs.
            recordException(e)
            false
        }
    }

    /**
     * Sends the challenge quiz answers stored for the given key to the backend
     * and reloads challenges in background.
     */
    fun sendChallengeQuizAnswers(key: UUID): Boolean {
        val tag = "Challenge Quiz :: Submit ::"
        Console.log("$tag START")
        return try {
            val challengesData = ChallengesManager.supply().getData()

            // The challenge answer map is copied. A null map becomes empty, which is reported as 0
            // of 0 and so as success.
            val quizAnswers = challengesData?.quizAnswersMap
                ?.toMutableMap()
                ?: mutableMapOf()

            Console.log("$tag Data :: quizAnswers'=${quizAnswers.size}'")

            var answersSent = 0
            var answersExpected = 0

            if (quizAnswers.isEmpty()) {
                Console.debug("$tag No quiz answers to send :: (3)")
            } else {
                Console.log("$tag Quiz answers: $quizAnswers")

                val answers = quizAnswers[key]

                // A missing or empty answer list for key is counted as both expected and sent, so
                // it ends as 1 of 1 and reports success without any submission.
                if (answers.isNullOrEmpty()) {
                    Console.warning("$tag Skipped quiz answers (null or empty)")
                    answersExpected++
                    answersSent++
                } else {
                    answersExpected++

                    if (!ChallengesManager.supply().submitAnswers2(key, answers)) {
                        Console.warning("$tag Failed to submit quiz answers")
                        // On failure the answers are queued under an id hashed from "challenge:"
                        // plus the key, and the counters are set to 0 of 1.
                        schedule(QueuedItem("challenge:$key".hashCode(), challengeAnswers = mapOf(key to answers)))
                        answersExpected = 1
                        answersSent = 0
                    } else {
                        Console.log("$tag Sent quiz answers")
                        answersSent++
                    }
                }
            }

            val success = answersSent == answersExpected

            if (success) {
                Console.debug("$tag END :: Sending completed with success: $answersSent of $answersExpected")
            } else {
                Console.error("$tag END :: Sending completed without success: $answersSent of $answersExpected")
            }

            // Reload challenges from API in background to update local cache
            Console.log("$tag END :: Reloading challenges from the API in background")

            // The reload is started in the background on both success and failure.
            AsyncExecutor.execute { reloadChallenges(tag) }

            if (!success) {

                // notifyChallengesFailure is handed to executeBlocking only on failure. The returned value does
                // not depend on it.
                executeBlocking<Progress>(
                    "sendAllChallenges.failed"
                ) {

                    // The handler supplied by executeBlocking is passed on to
                    // ContentManager.getProgress under the failure tag.
                    notifyChallengesFailure(it)
                }
            }

            success
        } catch (e: Exception) {
            Console.error("$tag FAILED :: Error='${e.message}'")
            recordException(e)
            false
        }
    }

    /**
     * Requests progress from ContentManager with the given handler and the
     * "sendingChallenges.failure" tag; the third argument is false.
     */
    private fun notifyChallengesFailure(callback: ResultHandler<Progress>) {

        ContentManager.supply()
            .getProgress(
                "sendingChallenges.failure",
                callback,
                false
            )
    }

    /**
     * Errors are logged and swallowed because this runs detached on AsyncExecutor, where its
     * caller has already returned.
     */
    private fun reloadChallenges(tag: String) {
        try {
            // Reload challenges from the API
            ChallengesManager.supply().getAnswers3(true, false, true)

            Console.log("$tag END :: Reloaded challenges from the API")
        } catch (e: Exception) {
            Console.error("$tag Failed to reload challenges: ${e.message}")
        }
    }

    /**
     * Removes every decodable queued entry whose storyId() equals storyId, unlike unschedule,
     * which stops at the first match. Undecodable entries are recorded and left in place.
     */
    fun unscheduleStory(storyId: UUID) {
        val tag = "Un-Scheduling story :: $storyId ::"
        Console.log("$tag START: Queue size=${queue.size}")
        val iterator = queue.iterator()
        var removedCount = 0
        while (iterator.hasNext()) {
            val current = iterator.next()
            try {
                val enc: Codec<String, String> = getEncryption().supply()
                val item = decodeItem(current, enc)
                // Kotlin == on UUID compares by equals, and a null storyId() never equals the
                // non-null argument.
                if (item.storyId() == storyId) {
                    iterator.remove()
                    removedCount++
                    Console.log("$tag Removed queued progress for story")
                }
            } catch (e: GeneralSecurityException) {
                recordException(e)
            } catch (e: IllegalArgumentException) {
                recordException(e)
            } catch (e: JsonSyntaxException) {
                recordException(e)
            }
        }
        // The remaining count includes any undecodable entries that were skipped.
        Console.log("$tag END: Removed $removedCount items, remaining=${queue.size}")
    }

    // </editor-fold>
}
