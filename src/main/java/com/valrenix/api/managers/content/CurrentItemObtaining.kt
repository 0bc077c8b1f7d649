/*
 * Works out what a user should see next in their current playlist, either a story id or a playlist
 * quiz, and returns it as a CurrentItem. getContent does this synchronously. It reads the current
 * playlist and then takes one of three routes: a shortcut for freshly registered users, a branch
 * for completed playlists that loads the playlist quiz and waits for it on a latch, or a branch
 * that resolves a story from backend status with local fallbacks. When there is no current
 * playlist, it scans the user's favourite category instead. getCachedCurrentItem gives a lighter
 * answer from the cached playlist, and getContent also uses it to decide whether the user has
 * progress. fetchContent runs getContent inside exec and reports the result or the exception
 * through a ResultHandler.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.quizes.QuizzesManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.models.content.PlaylistDetails
import com.valrenix.api.models.content.Quiz
import java.util.UUID
import java.util.concurrent.CountDownLatch

/**
 * Offers two entry points over the same logic: getContent returns the item directly and may block,
 * while fetchContent delivers it through a callback.
 */
class CurrentItemObtaining : ContentSource<CurrentItem> {

    companion object {

        /**
         * Every log line in this class starts with this prefix; the cache-only path adds "Cache
         * ::" after it.
         */
        const val LOG_TAG = "Current item :: Obtain ::"

        /**
         * Only exceptions thrown by getContent are sent to onError; onSuccess is called outside
         * the try, so an exception thrown by the callback itself is not turned into a second
         * onError call.
         */
        private fun deliverCurrentItem(obtaining: CurrentItemObtaining, callback: ResultHandler<CurrentItem>) {

            val content = try {
                obtaining.getContent()
            } catch (e: Exception) {
                callback.onError(e)
                return
            }

            callback.onSuccess(content)
        }
    }

    override fun getContent(): CurrentItem {

        Console.log("$LOG_TAG START")

        // Starts empty; each route below sets storyId or playlistQuiz and nulls the other, and the
        // block near the end lets a chosen quiz replace any story set earlier.
        val currentTrace = CurrentItem()
        // Passes false, unlike getCachedCurrentItem, which passes true for its cache-only read; a
        // null result skips everything down to the global fallback.
        val currentPlaylist = ContentManager.supply().obtainCurrentPlaylist(false)

        Console.log("$LOG_TAG getCurrentPlaylist returned: ${if (currentPlaylist != null) "NOT NULL (playlist=${currentPlaylist.playlist?.id}, quiz=${currentPlaylist.quiz?.id})" else "NULL"}")

        if (currentPlaylist != null) {
            Console.log("$LOG_TAG Got current playlist: $currentPlaylist")

            var currentQuiz: Quiz? = null
            val playlist = currentPlaylist.playlist
            val quiz = currentPlaylist.quiz

            // Ultra-fast path v2: For freshly registered users WITHOUT cached progress, return first story immediately
            val earlyUser = try {

                // Any exception here is swallowed and gives null, so a failed user lookup counts
                // as not freshly registered and the shortcut is not taken.
                UserManager.supply().getUser(
                    "obtainCurrentItem.earlyCheck",
                    true
                )

            } catch (e: Exception) {

                null
            }

            val earlyIsFresh = earlyUser?.isFreshlyRegistered ?: false

            // Check if cached current progress exists (user has made progress)
            val cachedCurrentItem = getCachedCurrentItem()
            // Progress means the cached item has a story or a quiz; for example, a cache that
            // returns an item with both fields null counts as no progress, just like a null item.
            val hasCachedProgress = cachedCurrentItem != null && (
                cachedCurrentItem.storyId != null ||
                cachedCurrentItem.playlistQuiz != null
            )

            // ULTRA-FAST v2: Only use performance optimization if freshly registered AND no cached progress
            if (earlyIsFresh && !hasCachedProgress && quiz == null && playlist != null) {

                // Taken only when the user is fresh, has no cached progress, the current playlist
                // carries no quiz, and a playlist exists.
                Console.log("$LOG_TAG ULTRA-FAST PATH v2: Fresh user detected with no progress, getting playlist details")

                val pd = ContentManager.supply().obtainPlaylistDetails(playlist.id, true)
                // Null when the details are missing, the story list is null or empty, or the first
                // story has no id; each of these falls through to the normal path.
                val firstId = pd?.stories?.firstOrNull()?.id

                if (firstId != null) {

                    Console.log("$LOG_TAG ULTRA-FAST PATH v2 (early exit): Fresh user with no progress, returning FIRST story: $firstId")

                    currentTrace.storyId = firstId
                    currentTrace.playlistQuiz = null

                    Console.log("$LOG_TAG END: $currentTrace")

                    // This early return skips the completion checks, the backend status call and
                    // the global fallback.
                    return currentTrace
                }

                // Falling through fetches the same playlist details again at the next step.
                Console.log("$LOG_TAG ULTRA-FAST PATH v2: Failed to get first story (playlist has ${pd?.stories?.size ?: 0} stories), falling through to normal path")

            } else if (earlyIsFresh && hasCachedProgress) {

                Console.log("$LOG_TAG ULTRA-FAST PATH v2: Skipped - isFreshlyRegistered=true but user has cached progress (storyId=${cachedCurrentItem?.storyId}, playlistQuiz=${cachedCurrentItem?.playlistQuiz?.id}), falling through to normal path")
            }

            var playlistDetails: PlaylistDetails? = null

            // Stays false when there is no playlist or its details cannot be loaded, which sends
            // control to the story-resolution branch below.
            var playlistCompleted = false

            if (playlist != null) {

                playlistDetails = ContentManager.supply().obtainPlaylistDetails(playlist.id, true)

                Console.log("$LOG_TAG Playlist: ${playlistDetails?.id}")

                if (playlistDetails != null) {

                    // A true result means the completed-playlist branch is taken, so the current
                    // playlist's own quiz field is not used there.
                    playlistCompleted = QuizzesManager.supply().verifyPlaylistCompletion(playlistDetails.id)
                }
            }

            Console.log("$LOG_TAG Playlist completed: $playlistCompleted, title: ${playlistDetails?.title}")

            // If playlist completed, get completed playlist details to access quiz
            if (playlistCompleted && playlistDetails != null) {

                // Re-reads the playlist by id because the quiz reference is taken from this
                // result, not from playlistDetails.
                val completedPlaylist = ContentManager.supply().getPlaylistById(playlistDetails.id)

                Console.log("$LOG_TAG Original playlist: ${completedPlaylist?.id}")

                if (completedPlaylist != null) {

                    val completedQuiz = completedPlaylist.quiz

                    Console.log("$LOG_TAG Original quiz: ${completedQuiz?.id}")

                    if (completedQuiz != null) {

                        // Shadows the outer quiz from the current playlist; inside this block,
                        // quiz means the one loaded through the callback.
                        var quiz: Quiz? = null
                        // Has a count of one, so whichever callback method runs first releases the
                        // await below.
                        val latch = CountDownLatch(1)

                        val callback = object : ResultHandler<Quiz> {

                            override fun onError(error: Throwable) {

                                com.dalrovia.commons.logging.Console.error(error)

                                latch.countDown()
                            }

                            override fun onSuccess(result: Quiz?) {

                                quiz = result

                                latch.countDown()
                            }
                        }

                        val playlistQuizId = completedQuiz.id

                        // loadPlaylistQuiz may answer on another thread; quiz is written inside
                        // the callback and read only after the latch opens.
                        playlistQuizId?.let { ContentManager.supply().loadPlaylistQuiz(it, callback) }

                        // Without this synchronous onError, a null id would leave the latch at one
                        // and the await below would block forever.
                        if (playlistQuizId == null) {

                            callback.onError(IllegalArgumentException("Null id"))
                        }

                        // Blocks the calling thread with no timeout until the callback fires,
                        // which is why fetchContent moves this work off the caller through exec.
                        latch.await()

                        Console.log("$LOG_TAG Playlist quiz: ${quiz?.id}")

                        // A null quiz after loading, whether from an error or a null result, leads
                        // to the run branch and leaves no quiz as current.
                        quiz?.let { playlistQuiz ->

                            val quALoaded = QuizzesManager.supply().isQuizContentCompleted(playlistQuiz, true)

                            Console.log("$LOG_TAG Playlist quiz completed: $quALoaded")

                            // A completed quiz points the user back to the playlist's last story,
                            // but only if every story is confirmed complete; otherwise the quiz
                            // stays current.
                            if (quALoaded) {

                                Console.log("$LOG_TAG Playlist quiz completed")

                                // Verify all stories are actually complete before trusting playlist completion status
                                val allStoriesActuallyComplete = QuizzesManager.supply().verifyPlaylistCompletion(playlistDetails.id)

                                // Calls the same check that set playlistCompleted above, so the
                                // result can differ only if completion state changed in between.
                                Console.log("$LOG_TAG Verification: All stories actually complete = $allStoriesActuallyComplete")

                                if (allStoriesActuallyComplete) {

                                    Console.log("$LOG_TAG All stories confirmed complete - setting current to last story")

                                    // Fetch the full playlist details to get the stories list
                                    Console.log("$LOG_TAG Completed playlist fallback: Fetching full playlist details for id=${playlistDetails.id}")
                                    // Fetches the details a third time; the last story is taken
                                    // from this result, not from playlistDetails.
                                    val fullPlaylistDetails = ContentManager.supply().obtainPlaylistDetails(playlistDetails.id, true)
                                    Console.log("$LOG_TAG Completed playlist fallback: Playlist details fetched, stories count=${fullPlaylistDetails?.stories?.size ?: 0}")

                                    val lastStory = fullPlaylistDetails?.stories?.lastOrNull()

                                    if (lastStory != null) {

                                        val storyId = lastStory.id

                                        Console.log("$LOG_TAG Completed playlist fallback SUCCESS: Setting current to last story: $storyId (${lastStory.title})")

                                        // currentQuiz stays null on this route, so the quiz
                                        // override near the end does not replace this story.
                                        currentTrace.storyId = lastStory.id
                                        currentTrace.playlistQuiz = null
                                    } else {

                                        Console.log("$LOG_TAG Completed playlist fallback FAILED: No stories in playlist")
                                        // With no stories and no quiz, neither field is set on
                                        // this route, so currentTrace keeps its initial values.
                                        currentQuiz = null
                                    }
                                } else {

                                    // Not all stories are complete - keep the quiz as current
                                    Console.log("$LOG_TAG WARNING: Playlist quiz complete but NOT all stories done - keeping quiz as current")
                                    currentQuiz = playlistQuiz
                                }
                            } else {

                                // An unfinished playlist quiz becomes current; the block near the
                                // end then clears storyId.
                                currentQuiz = playlistQuiz
                            }
                        } ?: run {

                            currentQuiz = null
                        }
                    } else {

                        currentQuiz = null
                    }
                } else {

                    currentQuiz = null
                }
            } else {

                // Used when the playlist is not completed; if the current playlist carries a quiz,
                // it is reloaded by id and, when found, becomes current.
                currentQuiz = quiz?.let {

                    val story = ContentManager.supply().obtainQuiz(it.id)

                    Console.log("$LOG_TAG Playlist quiz: $story")

                    story
                }

                // Story resolution runs only when no quiz was found and playlist details exist;
                // otherwise this branch leaves currentTrace untouched.
                if (currentQuiz == null && playlistDetails != null) {

                    // Check if user is freshly registered for fast path
                    val userForOptimization = try {

                        // Fetches the user a second time under a different label, with the same
                        // handling: a failure counts as not fresh.
                        UserManager.supply().getUser(
                            "obtainCurrentItem",
                            true
                        )

                    } catch (e: Exception) {

                        null
                    }

                    val isFreshlyRegistered = userForOptimization?.isFreshlyRegistered ?: false

                    var targetStoryId: java.util.UUID? = null

                    // FAST PATH: For freshly registered users WITHOUT cached progress, skip backend calls
                    if (isFreshlyRegistered && !hasCachedProgress && !playlistDetails.stories.isNullOrEmpty()) {

                        // A non-empty list can still give null here if its first story has no id,
                        // which ends at the "no fallback" branch below.
                        targetStoryId = playlistDetails.stories?.firstOrNull()?.id

                        Console.log("$LOG_TAG ULTRA-FAST PATH (freshly registered): Skipping backend, using FIRST story: $targetStoryId")

                    } else {

                        // Otherwise, call the backend
                        if (isFreshlyRegistered && hasCachedProgress) {

                            Console.log("$LOG_TAG ULTRA-FAST PATH (freshly registered): Skipped - user has cached progress, calling backend")
                        }

                        val playlistStatus = ContentManager.supply().obtainPlaylistStatus(playlistDetails.id)

                        Console.log("$LOG_TAG Playlist status fetched: $playlistStatus")

                        // Get currentStoryId from backend
                        targetStoryId = playlistStatus?.currentStoryId;

                        Console.log("$LOG_TAG Backend currentStoryId: $targetStoryId")

                        // Fallback when the backend has no current story
                        when (targetStoryId) {
                            null -> {
                                Console.log("$LOG_TAG Backend currentStoryId is NULL - determining intelligent fallback")

                                val hasAnyStoryStatuses = ContentManager.supply().hasStoryStatuses()
                                // Elvis binds tighter than the comparison, so this reads (size ?:
                                // 0) > 0; for example, a null story list gives 0 > 0, which is
                                // false.
                                val hasStories = playlistDetails.stories?.size ?: 0 > 0

                                // With no cached story statuses at all, the user is treated as new
                                // and gets the first story without any completion analysis.
                                if (!hasAnyStoryStatuses && hasStories) {
                                    // Fresh user (no story statuses, has stories) - default to FIRST story
                                    targetStoryId = playlistDetails.stories?.firstOrNull()?.id
                                    Console.log("$LOG_TAG FAST PATH (fresh user): No story status cache, using FIRST story: $targetStoryId")
                                } else {
                                    // Otherwise analyze completion via QuizzesManager
                                    Console.log("$LOG_TAG SLOW PATH: Analyzing completion (cache has ${if (hasAnyStoryStatuses) "data" else "no data"})")

                                    val allStoriesComplete = QuizzesManager.supply().verifyPlaylistCompletion(playlistDetails.id)
                                    // False unless the playlist has an id and its quiz has an id;
                                    // in that case, isUnlocked is asked with the playlist's id.
                                    val playlistQuizUnlocked = playlist?.let {
                                        it.id?.let { id ->
                                            it.quiz?.id?.let {
                                                QuizzesManager.supply().isUnlocked(id)
                                            }
                                        }
                                    } ?: false

                                    Console.log("$LOG_TAG Playlist analysis: allStories=$allStoriesComplete, playlistQuiz=$playlistQuizUnlocked")

                                    // Both branches where all stories are complete pick the last
                                    // story; the locked or unlocked quiz changes only the log
                                    // message.
                                    when {
                                        allStoriesComplete && playlistQuizUnlocked -> {
                                            // All complete - use last story
                                            targetStoryId = playlistDetails.stories?.lastOrNull()?.id
                                            Console.log("$LOG_TAG All complete - using LAST story: $targetStoryId")
                                        }
                                        allStoriesComplete && !playlistQuizUnlocked -> {
                                            // Stories complete but quiz locked - use last story
                                            targetStoryId = playlistDetails.stories?.lastOrNull()?.id
                                            Console.log("$LOG_TAG Stories complete, quiz pending - using LAST story: $targetStoryId")
                                        }
                                        !allStoriesComplete -> {
                                            // Find first incomplete story
                                            targetStoryId = playlistDetails.stories?.firstOrNull {
                                                val storyId = it.id
                                                // A story with a null id counts as incomplete, so it
                                                // is chosen if it comes first; for stories A done, B
                                                // not done and C, the result is B.
                                                storyId == null || !ContentManager.supply().isStoryCompleted(storyId, true)
                                            }?.id ?: playlistDetails.stories?.firstOrNull()?.id
                                            Console.log("$LOG_TAG Not all complete - using first incomplete/first: $targetStoryId")
                                        }
                                        else -> {
                                            // Edge case: Use first story (safe default)
                                            targetStoryId = playlistDetails.stories?.firstOrNull()?.id
                                            Console.log("$LOG_TAG Edge case - using FIRST story: $targetStoryId")
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Set that story as current
                    targetStoryId?.let { storyId ->
                        Console.log("$LOG_TAG Playlist story set :: CURRENT: $storyId")
                        // Any non-null id from the backend or from a fallback replaces whatever
                        // currentTrace held, and any quiz is cleared.
                        currentTrace.playlistQuiz = null
                        currentTrace.storyId = storyId

                    } ?: run {
                        Console.log("$LOG_TAG Backend currentStoryId is null and no fallback available")
                        // Both fields end up null, so callers see an item with neither a story nor
                        // a quiz.
                        currentTrace.playlistQuiz = null
                        currentTrace.storyId = null
                    }
                }
            }

            // Runs last in the current-playlist branch, so a chosen quiz always wins over a story
            // set earlier and clears storyId.
            if (currentQuiz != null) {

                Console.log("$LOG_TAG Playlist quiz set as current: $currentQuiz")

                currentTrace.playlistQuiz = currentQuiz
                currentTrace.storyId = null
            }
        }

        // If there is no current playlist, use the last story of a completed playlist from the favorite category
        if (currentPlaylist == null) {
            // The global fallback runs only when the current playlist read returned null; none of
            // the branches above run in that case.
            Console.log("$LOG_TAG getCurrentPlaylist returned NULL - applying global fallback")
            try {
                val currentUser = UserManager.supply().getUser("ObtainCurrentItem.globalFallback")
                // UUID.fromString throws on a malformed string; the outer catch logs it and leaves
                // currentTrace unchanged.
                val favId = currentUser?.yunoFavoriteCategory?.let { java.util.UUID.fromString(it) }
                if (favId != null) {
                    Console.log("$LOG_TAG Global fallback: Using favorite category: $favId")
                    outer@ for (variant in ContentManager.supply().getHomepageVariantFilteredSync(favId, true)) {
                        for (p in (variant.playlists ?: emptyList())) {
                            // Playlists with a null or empty story list are skipped.
                            val stories = p.stories ?: continue
                            if (stories.isNotEmpty()) {
                                val allDone = stories.all { s ->
                                    val sid = s.id
                                    var isCompleted = false
                                    try {
                                        // Any exception from the unfinished check makes that story
                                        // incomplete, so the whole playlist does not count as
                                        // done.
                                        isCompleted = !ContentManager.supply().isStoryUnfinished(sid, false)
                                    } catch (e: Exception) {
                                        // On error, treat as incomplete
                                    }
                                    isCompleted
                                }
                                if (allDone) {
                                    val lastStoryOfCompletedPlaylist = stories.lastOrNull()
                                    if (lastStoryOfCompletedPlaylist != null) {
                                        Console.log("$LOG_TAG Global fallback SUCCESS: Using last story from completed playlist ${p.id}: ${lastStoryOfCompletedPlaylist.id} (${lastStoryOfCompletedPlaylist.title})")
                                        // Each later variant with a completed playlist overwrites
                                        // this, so the last match found across all variants is the
                                        // one returned.
                                        currentTrace.storyId = lastStoryOfCompletedPlaylist.id
                                        currentTrace.playlistQuiz = null
                                        // Move on to the next variant
                                        continue@outer
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged; getContent still returns currentTrace, which may have
                // been partly set before the error.
                Console.error("$LOG_TAG Global fallback failed", e)
            }
        }

        Console.log("$LOG_TAG END: $currentTrace")

        // Returns normally on every route; only exceptions thrown outside the local try blocks
        // reach fetchContent's onError.
        return currentTrace
    }

    /**
     * Gets current item from cache only.
     *
     * @return CurrentItem with cached data, or null if no cached playlist is available or reading fails
     */
    fun getCachedCurrentItem(): CurrentItem? {
        Console.log("$LOG_TAG Cache :: START - attempting to get current item from cache only")

        try {
            // Get cached playlist
            val currentPlaylist = ContentManager.supply().obtainCurrentPlaylist(true)

            if (currentPlaylist == null) {
                Console.log("$LOG_TAG Cache :: No cached playlist available")
                // A null return here is what makes getContent's hasCachedProgress false.
                return null
            }

            val playlist = currentPlaylist.playlist
            Console.log("$LOG_TAG Cache :: Cached playlist found: ${playlist?.id}")

            val currentItem = CurrentItem()
            // A quiz on the cached playlist takes priority, and then no story status is read.
            val quiz = currentPlaylist.quiz

            // If user has cached quiz progress, use that
            if (quiz != null) {
                currentItem.playlistQuiz = quiz
                Console.log("$LOG_TAG Cache :: Cached current item: playlistQuiz=${currentItem.playlistQuiz?.id}")
            }

            // If no cached quiz, try to get cached story progress
            if (currentItem.playlistQuiz == null) {
                val playlistId = playlist?.id
                // Without a playlist id, the item is returned with neither field set, which
                // getContent also treats as no progress.
                if (playlist != null && playlistId != null) {
                    ContentManager.supply().obtainPlaylistDetails(playlistId, false)
                    val status = ContentManager.supply().obtainPlaylistStatus(playlistId)
                    // Null when the status or its current story is missing; getContent treats that
                    // as no progress only if no quiz was set either.
                    currentItem.storyId = status?.currentStoryId
                    Console.log("$LOG_TAG Cache :: Cached current item: storyId=${currentItem.storyId}")
                }
            }

            Console.log("$LOG_TAG Cache :: END - returning cached current item: $currentItem")
            return currentItem

        } catch (e: Exception) {
            // Errors are logged and turned into null, so a failed cache read looks the same to
            // getContent as having no cache.
            Console.error("$LOG_TAG Cache :: Failed to get current item from cache", e)
            return null
        }
    }

    override fun fetchContent(callback: ResultHandler<CurrentItem>) {

        // getContent can block on a latch, so it is wrapped in exec. The callback receives
        // onSuccess, possibly with an empty item, or onError if getContent throws.
        exec {
            deliverCurrentItem(this, callback)
        }
    }
}
