package com.valrenix.screens.main

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import app.async.ResultHandler
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.content.CurrentItem
import com.valrenix.api.managers.user.UserRepository
import com.valrenix.api.models.content.Progress
import com.valrenix.api.models.content.StoryStatus
import com.valrenix.core.settings.SettingsManager
import com.valrenix.player.view.PlayerView
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.ScrollAwareDataManager
import app.account.User
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : HomeBaseActivity(), ScrollAwareDataManager.DataListener {

    private var homeAdapter: HomeVariantsAdapter? = null

    private val dataSource = ScrollAwareDataManager()

    companion object Companion {

        val broadcastFlagA = AtomicBoolean(true)

        val broadcastFlagB = AtomicBoolean(false)

        val broadcastFlagC = AtomicBoolean(false)

        val broadcastFlagD = AtomicBoolean(true)

        @JvmStatic
        fun expectBothStatusUpdates() {

            Console.log("MainActivity :: expectBothStatusUpdates :: Setting flag to wait for both status broadcasts")

            expectingBothStatusUpdates.set(true)

            statusUpdateCount.set(0)
        }

        @JvmStatic
        @Throws(InstantiationException::class)
        fun clearCurrentItem() {

            if (verboseCurrentItemLogs.get()) {

                Console.log(
                    "Clear CurrentItem :: Clearing all current item data from memory and cache"
                )
            }

            // Clears the in-memory item, the adapter's state and position, and both persisted ids,
            // so nothing from the previous item is restored later.
            YunoActivity.setCurrentItem(null)

            HomeVariantsAdapter.resetAll()

            HomeVariantsAdapter.resetCurrentPosition()

            // Backend updates are re-enabled here, so a cleared item never leaves them blocked.
            backendUpdateAllowed.set(true)
            backendUpdateAllowedFlag.set(true)

            SettingsManager.supply().putValue("current_story_id", "")
            SettingsManager.supply().putValue("current_playlist_quiz_id", "")

            if (verboseCurrentItemLogs.get()) {

                Console.log(
                    "Clear CurrentItem :: Current item data cleared successfully"
                )
            }
        }

        // skipCache defaults to true, so callers get fresh progress unless they pass false.
        fun getProgress(from: String, callback: ResultHandler<Progress>, skipCache: Boolean = true) {

            // Any exception from supply() or the request goes to callback.onError instead of being
            // thrown, so callers handle failure only through the callback.
            try {

                val contentManager = ContentManager.supply()

                contentManager.takeProgress2(
                    "MainActivity.Companion.getProgress(" +
                            "from='$from',sync=$skipCache)",
                    skipCache,
                    callback
                )

            } catch (e: Throwable) {

                callback.onError(e)
            }
        }

        fun getHearts(callback: ResultHandler<Long>) {

            try {

                val contentManager = ContentManager.supply()

                // The result is forwarded through a wrapper, so a throw from getHearts itself and
                // an async error both reach the same callback.onError.
                contentManager.getHearts(object : ResultHandler<Long> {

                    override fun onError(error: Throwable) {

                        callback.onError(error)
                    }

                    override fun onSuccess(value: Long?) {

                        callback.onSuccess(value)
                    }
                })

            } catch (e: Throwable) {

                callback.onError(e)
            }
        }

        fun setHearts(from: String, hearts: Long, callback: ResultHandler<Long>) {

            try {

                val contentManager = ContentManager.supply()

                contentManager.setHearts(
                    "MainActivity.Companion.setHearts(" +
                            "from='$from')", hearts, callback
                )

            } catch (e: Throwable) {

                callback.onError(e)
            }
        }
    }

    override fun fetchUser(onResult: (User) -> Unit) {

        CoroutineScope(Dispatchers.Main).launch {

            UserFromRepositoryCoroutine(onResult)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onComplete(contentId: UUID?) {

        Console.log("INSTANT_FEEDBACK :: onPlayEnded called for story: $contentId")

        onPlaybackStopped()

        if (contentId != null) {

            try {

                Console.log("INSTANT_FEEDBACK :: START - Applying instant optimistic update")

                val story = findItemById(contentId)

                // A missing story or null duration gives 0, which skips the optimistic update,
                // because the synthetic status uses the duration as its progress.
                val duration = story?.durationValue?.toFloat() ?: 0f

                if (duration > 0) {

                    val syntheticDone = StoryStatus(
                        duration,
                        "done",
                        contentId
                    )

                    Console.log("INSTANT_FEEDBACK :: Created synthetic done status: progress=$duration, state=done")

                    // Marks the story pending before the cache is rebuilt, so a later status list
                    // that still says "listening" keeps the synthetic done state.
                    ContentManager.supply().markStoryPending(contentId)

                    Console.log("INSTANT_FEEDBACK :: Added $contentId to synthetic tracking")

                    val insertionStart = System.currentTimeMillis()

                    val currentStatuses = ContentManager.supply().getStoryStatuses(true) ?: emptyList()

                    // Any existing status for this story is replaced, not duplicated. With 5
                    // statuses that include it the total stays 5; with 5 that don't, it becomes 6.
                    val updatedStatuses = currentStatuses.filter { it.storyId != contentId } + syntheticDone
                    Console.log(
                        "INSTANT_FEEDBACK :: Merging synthetic status with ${currentStatuses.size} existing statuses -> ${updatedStatuses.size} total"
                    )

                    VariantStory.updateStatuses(updatedStatuses)

                    val insertionTime = System.currentTimeMillis() - insertionStart

                    Console.log("INSTANT_FEEDBACK :: StoryCache updated in ${insertionTime}ms - badge shows DONE instantly")

                    val currentStoryId = YunoActivity.getCurrentItem()?.storyId

                    if (currentStoryId == contentId) {

                        Console.log("INSTANT_FEEDBACK :: This is the current story - moving to next immediately")

                        val allPlaylists = ContentManager.supply()
                            .getHomepageVariants2(true)
                            .asSequence()
                            .flatMap { section -> section.playlistsList?.asSequence() ?: emptySequence() }
                            .toList()

                        val containingPlaylist = allPlaylists.firstOrNull { playlist ->
                            playlist.storiesList?.any { it.storyId == contentId } == true
                        }

                        if (containingPlaylist != null) {

                            val stories = containingPlaylist.storiesList ?: emptyList()

                            val currentIndex = stories.indexOfFirst { it.storyId == contentId }

                            // A story that is not last moves to the next story. The last one moves
                            // to the playlist quiz, and only if the playlist has one.
                            if (currentIndex >= 0 && currentIndex < stories.size - 1) {

                                val nextStory = stories[currentIndex + 1]

                                Console.log("INSTANT_FEEDBACK :: Moving to next story INSTANTLY: ${nextStory.storyId}")

                                YunoActivity.setCurrentItem(CurrentItem(null, nextStory.storyId))

                                homeAdapter?.determineCurrentItemAsync(false)

                                Console.log("INSTANT_FEEDBACK :: Current item moved INSTANTLY - no delay!")

                            } else if (currentIndex == stories.size - 1) {

                                val playlistQuizId = containingPlaylist.quizValue?.idValue

                                Console.log("INSTANT_FEEDBACK :: Last story in playlist - checking for playlist quiz: $playlistQuizId")

                                if (playlistQuizId != null) {

                                    // A story with quiz questions counts as complete only when its quiz is finished
                                    val allStoryQuizzesComplete = stories.all { story ->

                                        if ((story.numberOfStoryQuizQuestions?.toLong() ?: 0L) > 0L) {

                                            // A story that has quiz questions but no id counts as
                                            // incomplete, which blocks the move to the playlist
                                            // quiz.
                                            val storyId = story.storyId ?: return@all false

                                            getQuizById(storyId)?.isFinished == true

                                        } else {

                                            true
                                        }
                                    }

                                    Console.log("INSTANT_FEEDBACK :: All story quizzes complete: $allStoryQuizzesComplete")

                                    if (allStoryQuizzesComplete) {

                                        // The playlist quiz is loaded through the story lookup. If
                                        // it can't be found, the current item stays on the
                                        // finished story.
                                        val quizObject =
                                            ContentManager.supply().getStoryById(playlistQuizId)

                                        if (quizObject != null) {

                                            Console.log("INSTANT_FEEDBACK :: Moving to playlist quiz INSTANTLY: $playlistQuizId")

                                            YunoActivity.setCurrentItem(CurrentItem(quizObject, null))

                                            homeAdapter?.determineCurrentItemAsync(false)

                                            Console.log("INSTANT_FEEDBACK :: Current item moved to playlist quiz INSTANTLY!")

                                        } else {

                                            Console.log("INSTANT_FEEDBACK :: Could not fetch full quiz object for $playlistQuizId")
                                        }

                                    } else {

                                        Console.log("INSTANT_FEEDBACK :: Not moving to playlist quiz yet - some story quizzes incomplete")
                                    }

                                } else {

                                    Console.log("INSTANT_FEEDBACK :: No playlist quiz available")
                                }

                            } else {

                                Console.log("INSTANT_FEEDBACK :: Story not found in playlist")
                            }
                        }

                    } else {

                        Console.log("INSTANT_FEEDBACK :: Not the current story (current=$currentStoryId, ended=$contentId)")
                    }

                    val adapter = homeAdapter

                    // The "update_state" payload lets rows rebind only their state instead of a
                    // full rebind; nothing happens when the adapter is not set.
                    adapter?.notifyItemRangeChanged(

                        0, adapter?.itemCount ?: 0, "update_state"
                    )

                    Console.log("INSTANT_FEEDBACK :: UI notified INSTANTLY - badges and current item updated with ZERO delay!")

                } else {

                    Console.log("INSTANT_FEEDBACK :: Story duration is 0 or null - skipping instant update")
                }

            } catch (e: Exception) {

                Console.error("INSTANT_FEEDBACK :: Failed to apply instant update", e)
            }
        }

        super.onComplete(contentId)

        notifyAdapterChanged()

        contentId?.let { storyId ->

            loadPostPlayPopups(storyId)
        }

        // The cache is invalidated first so the following progress request returns fresh data; its
        // errors are ignored.
        UserRepository.invalidateProgressCache(applicationContext)

        getProgress("onPlayEnded", object : ResultHandler<Progress> {

            override fun onError(error: Throwable) {

            }

            override fun onSuccess(progress: Progress?) {

                if (progress != null) {

                    viewModel.saveProgress(progress)
                }
            }
        })

        val player = currentPlayer

        if (player?.isAutoPlayDisabled() == true) {

            Console.log("MainActivity :: onPlayEnded :: Auto-play is OFF, scheduling main player close")

            // Closing is posted to the main looper 800 ms later instead of happening at once; this
            // runs only when auto-play is off.
            Handler(Looper.getMainLooper()).postDelayed({

                closeMainPlayer(this)

            }, 800)
        }
    }

    override fun onSecondaryPlayerOpen(playerView: PlayerView) {

        super.onSecondaryPlayerOpen(playerView)

        updateScrollButtonState()
    }

    override fun onSecondaryPlayerClick(playerView: PlayerView) {

        super.onSecondaryPlayerClick(playerView)

        // The secondary player is closed before the primary opens. Illegal state or argument
        // errors from open() are only logged.
        secondaryPlayerView?.close()

        try {

            primaryPlayerView?.open()

        } catch (e: IllegalStateException) {

            Console.error(e)

        } catch (e: IllegalArgumentException) {

            Console.error(e)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onStoryStatusesAvailable(statuses: List<StoryStatus>) {

        val startTime = System.currentTimeMillis()

        Console.log("PERF_CALLBACK: onStoryStatusesAvailable START - ${statuses.size} statuses, isScrolling=${HomeVariantsAdapter.isScrolling()}")

        super.onStoryStatusesAvailable(statuses)

        val superTime = System.currentTimeMillis() - startTime

        Console.log("PERF_CALLBACK: super.onStoryStatusesAvailable took ${superTime}ms")

        try {

            // A status that is not done counts as done once progress reaches 99% of the story
            // duration. For a 300 s story, progress 297 gives 0.99 and is upgraded, while 296
            // gives about 0.987 and is not. The duration > 0 check keeps a missing story from
            // being divided by zero.
            val optimisticStatuses = statuses.map { status ->

                if (status.storyId != null &&
                    status.progressState != "done" &&
                    status.progress != null) {

                    val story = findItemById(status.storyId!!)

                    val duration = story?.durationValue?.toFloat() ?: 0f

                    if (duration > 0 && status.progress!! / duration >= 0.99f) {

                        Console.log("OPTIMISTIC_UPDATE :: Upgrading story ${status.storyId} from 'listening' to 'done' (${status.progress}/$duration = ${status.progress!!.toFloat() / duration * 100}%)")

                        StoryStatus(
                            status.progress,
                            "done",
                            status.storyId
                        )

                    } else {

                        status
                    }

                } else {

                    status
                }
            }

            val taskStartTime = System.currentTimeMillis()

            val currentStatuses = ContentManager.supply().getStoryStatuses(true) ?: emptyList()

            // The cached statuses are read before updateStatuses replaces them, so a synthetic
            // done status set earlier is still visible here.
            val currentStatusMap = currentStatuses.associateBy { it.storyId }

            // Synthetic "done" statuses are kept until the backend reports the story as done
            val mergedStatuses = optimisticStatuses.map { status ->

                val storyId = status.storyId ?: return@map status

                if (!ContentManager.supply().isStoryPending(storyId)) {

                    status

                } else if (status.progressState == "done") {

                    ContentManager.supply().unmarkStoryPending(storyId)

                    Console.log("OPTIMISTIC_UPDATE :: Backend confirmed done for $storyId - removing from synthetic tracking")

                    status

                } else {

                    val existingStatus = currentStatusMap[storyId]

                    if (existingStatus?.progressState == "done") {

                        Console.log("OPTIMISTIC_UPDATE :: Preserving synthetic done status for $storyId (backend not confirmed yet)")

                        existingStatus

                    } else {

                        val story = findItemById(storyId)

                        val duration = story?.durationValue?.toFloat() ?: 0f

                        StoryStatus(
                            duration,
                            "done",
                            storyId
                        )
                    }
                }
            }

            VariantStory.updateStatuses(mergedStatuses)

            val taskDuration = System.currentTimeMillis() - taskStartTime

            Console.log("OPTIMISTIC_UPDATE :: StoryCache rebuilt in ${taskDuration}ms - badges show instantly")

            val adapter = homeAdapter

            adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 0, "update_state")

            Console.log("OPTIMISTIC_UPDATE :: UI notified - badges updated instantly")

        } catch (e: Exception) {

            Console.error("OPTIMISTIC_UPDATE :: Failed", e)
        }

        // The data source gets the raw backend statuses, not the merged ones, and gets them even
        // if the merge above failed.
        dataSource.submitData(statuses)

        val totalTime = System.currentTimeMillis() - startTime

        Console.log("PERF_CALLBACK: onStoryStatusesAvailable END - ${totalTime}ms total on main thread")
    }

    override fun useCachedData() {

        Console.log("MainActivity: Using partial cache")

        exec {

            applyPartialCache(this@MainActivity)
        }
    }

    override fun onUserSet() {

        super.onUserSet()

        fetchLeaderboard {

            postDeferredRun(this)
        }
    }
}
