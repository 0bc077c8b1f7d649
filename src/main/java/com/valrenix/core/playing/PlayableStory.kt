/*
 * Wraps a Story as a MediaSource for the player: it fetches details, titles, images and share
 * links through ContentManager, and turns player lifecycle callbacks into local broadcasts tagged
 * with the story id. Each callback except onSkipped also asks PlayerService to update its
 * notification through postNotification, passing suppliers that read this object's title, story
 * title and progress. The position field is the shared state: calculateProgress, reached through
 * the progress mappers, records the latest position, and onResumed and onPaused report that value.
 * Several lookups log an error when run on the main thread but still proceed.
 */
package com.valrenix.core.playing

import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.async.Mapper
import app.async.Supplier
import app.context.ContextProvider
import app.resources3.MediaSource
import resources.R
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.execute
import com.dalrovia.commons.extensions.waitWhile
import com.dalrovia.commons.extensions.isMainThread
import com.dalrovia.commons.extensions.isNullOrEmpty
import com.dalrovia.commons.extensions.isValidUrl
import com.dalrovia.commons.extensions.logError
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.models.content.Story
import com.valrenix.core.application.YunoCoreApplication
import com.valrenix.player.PlayBroadcastEvents
import com.valrenix.player.PlayerService
import java.util.UUID

/**
 * Equality and hash code follow story.id only, so two wrappers around stories with the same id are
 * treated as the same media source.
 */
class PlayableStory(

    @JsonProperty("story")
    @SerializedName("story")
    val story: Story
) : MediaSource, ContextProvider<BaseApplication> {

    /**
     * Supplies every broadcast action name sent by this class, from playing and paused to error
     * and progress.
     */
    private val actions = PlayBroadcastEvents("Shared")

    /**
     * Last position in milliseconds handed to calculateProgress; it starts at 0, is written only
     * there, and onResumed and onPaused pass it to the notification.
     */
    private var position = 0L

    /**
     * Lets the notification pull the composed title lazily, since getTitle does content lookups
     * only when supply is called.
     */
    class TitleSupplier(private val playableStory: PlayableStory) : Supplier<String> {

        override fun supply() = playableStory.getTitle()
    }

    class SubtitleSupplier(private val playableStory: PlayableStory) : Supplier<String> {

        override fun supply() = playableStory.storyTitle ?: ""
    }

    /**
     * Each map call also stores the position in the story's position field, as a side effect of
     * calculateProgress.
     */
    class ProgressMapper(private val playableStory: PlayableStory) : Mapper<Int, Long> {

        override fun map(from: Long) = playableStory.calculateProgress(from)
    }

    /**
     * Behaves like TitleSupplier; the Retry variants are the ones handed over on the second
     * attempt in postNotification.
     */
    class RetryTitleSupplier(private val playableStory: PlayableStory) : Supplier<String> {

        override fun supply() = playableStory.getTitle()
    }

    class RetrySubtitleSupplier(private val playableStory: PlayableStory) : Supplier<String> {

        override fun supply() = playableStory.storyTitle ?: ""
    }

    class RetryProgressMapper(private val playableStory: PlayableStory) : Mapper<Int, Long> {

        override fun map(from: Long) = playableStory.calculateProgress(from)
    }

    /**
     * Throws rather than returning null, so callers get a failure for a story with no id.
     */
    @Throws(IllegalStateException::class)
    override fun getIdentifier(): UUID {

        return story.id ?: throw IllegalStateException("Expected ID to be non-null")
    }

    val isPausable: Boolean
        get() = true

    val isSeekable: Boolean
        get() = true

    /**
     * A missing duration yields 0, which calculateProgress turns into 0 percent.
     */
    override fun getDuration(): Long {

        return (story.duration ?: 0)
    }

    /**
     * Returns the audio value of freshly fetched story details rather than anything held by this
     * wrapper, and null when no details are found.
     */
    override fun getStreamUrl(): String? {

        // The lookup below goes through ContentManager, so a main-thread call is logged as an
        // error but still carried out.
        if (isMainThread()) {

            logError(IllegalStateException("RUNNING ON MAIN THREAD :: getStreamUrl()"))
        }

        val storyId = story.id

        Console.log("StreamUrl :: START: $storyId")

        // null.apply runs the error log with null as receiver and then returns that null from the
        // function.
        val details = ContentManager.obtain().getStory(storyId, false)
            ?: return null.apply {

                Console.error("StreamUrl :: No story details found for: $storyId")
            }

        Console.log("StreamUrl :: Details: $details")

        return details.audio
    }

    /**
     * Builds "prefix - course title", where the prefix is the playlist_title string formatted with
     * the order of the homepage category listing the story's playlist; if that prefix is P, the
     * result is "P - " plus categoryTitle. With no matching category only the course title is
     * returned, and with no playlist or no categoryTitle the result is empty.
     */
    override fun getTitle(): String {

        if (isMainThread()) {

            logError(IllegalStateException("RUNNING ON MAIN THREAD :: getTitle()"))
        }

        var prefix = ""

        val contentManager = ContentManager.obtain()
        val categories = contentManager.getHomepageVariants(true)

        val playlist = contentManager.getPlaylist(story.id, false)
            ?: return ""

        val playlistId = playlist.id

        val details = contentManager.obtainPlaylistDetails(playlistId, false)

        // Every category is scanned and the prefix is overwritten on each match, so when several
        // categories hold the playlist the last one's order wins; getShareUrl takes the first
        // instead.
        categories.forEach { v ->

            v.playlists?.forEach { p ->

                if (p.id == playlistId) {

                    prefix =
                        getContext().getString(R.string.playlist_title, v.order)
                }
            }
        }

        // Checked after the scan, so a missing course title discards any prefix found.
        val courseTitle = details?.categoryTitle ?: return ""

        if (isNullOrEmpty(prefix)) {

            return courseTitle

        } else {

            return "$prefix - $courseTitle"
        }
    }

    val storyTitle: String?
        get() = story.title

    /**
     * Broadcasts the chosen image URL with the item id and returns true only when that URL passes
     * isValidUrl; missing details or no usable URL return false.
     */
    override fun invokeImageGallery(): Boolean {

        val storyId = story.id

        Console.log("Invoke image gallery :: START: $storyId")

        if (isMainThread()) {

            logError(IllegalStateException("RUNNING ON MAIN THREAD :: invokeImageGallery()"))
        }

        val storyDetails =
            ContentManager.obtain().getStory(storyId, false)

        Console.log("Invoke image gallery :: Details: $storyDetails")

        storyDetails?.let { details ->

            val image = details.galleryImage?.also {

                Console.log("Invoke image gallery :: Gallery image: $it")
            }

            var url : String? = image

            // Without a gallery image the story image is used instead
            if (isNullOrEmpty(image)) {

                Console.log("Invoke image gallery :: Gallery image: none")

                details.image?.also {

                    Console.log("Invoke image gallery :: Image: $it")

                    url = it
                }
            }

            // An invalid URL sends nothing and falls through to the END log and false.
            url?.let { gallery ->

                Console.log("Invoke image gallery :: Gallery: $gallery")

                if (gallery.isValidUrl()) {

                    Console.log("Invoke image gallery :: Send intent: $gallery")

                    val intent = Intent(actions.imageGalleryAction)
                        .apply {

                            putExtra("Play.Extra.ItemId", getItemId())
                            putExtra("Play.Extra.ImageGallery", url)
                        }

                    sendBroadcast(intent)

                    return true
                }
            }
        }

        Console.log("Invoke image gallery :: END: $storyId")

        return false
    }

    override fun invokeCopyRights(): Boolean {

        if (isMainThread()) {

            logError(IllegalStateException("RUNNING ON MAIN THREAD :: invokeCopyRights()"))
        }

        val details = ContentManager.obtain().getStory(story.id, false)

        details?.let {

            it.imageCopyright?.let { copy ->

                if (copy.isValidUrl()) {

                    val intent = Intent(actions.copyrightAction)
                        .apply {

                            putExtra("Play.Extra.ItemId", getItemId())
                            putExtra("Play.Extra.Copyright", copy)
                        }

                    sendBroadcast(intent)

                    return true

                } else {

                    Console.warning("No copyright found for $details")
                }
            }
        }

        return false
    }

    /**
     * Reads the wrapped story directly with no lookup: a valid gallery image wins, otherwise
     * story.image is returned unchecked and may be null.
     */
    override fun getImageUrl(): String? {

        story.galleryImage?.let { image ->

            if (image.isValidUrl()) {

                return image
            }
        }

        return story.image
    }

    /**
     * Yields at most one entry, the fetched gallery image when it is a valid URL; an empty list
     * means no details or no valid gallery image.
     */
    override fun getImageGallery(): List<String> {

        val images = mutableListOf<String>()

        if (isMainThread()) {

            logError(IllegalStateException("RUNNING ON MAIN THREAD :: getImageGallery()"))
        }

        val details = ContentManager.obtain()
            .getStory(story.id, false)

        details?.let {

            it.galleryImage?.let { image ->

                if (image.isValidUrl()) {

                    images.add(image)
                }
            }
        }

        return images
    }

    /**
     * Builds share_url_base/app/listen/course/{category id}/playlist/{playlist id}/story/{story
     * id}; for category c, playlist p and story s the result is the base followed by
     * /app/listen/course/c/playlist/p/story/s. Returns null when the story has no playlist or no
     * homepage category lists it.
     */
    override fun getShareUrl() : String? {

        val storyId = story.id
        val contentManager = ContentManager.obtain()
        val playlist = contentManager.getPlaylist(storyId, false)

        Console.log("Share :: START: $storyId")

        if (playlist != null) {

            val playlistId = playlist.id
            val categories = contentManager.getHomepageVariants(true)
            // find keeps the first category whose playlists contain the playlist id; a category
            // with null playlists never matches.
            val category = categories.find { v -> v.playlists?.any { p -> p.id == playlistId } == true }
            val catId = category?.id

            Console.log("Share :: PlaylistId=$playlistId")
            Console.log("Share :: CourseId=$catId")

            if (catId != null) {

                val urlBase =
                    getContext().getString(R.string.share_url_base)
                val url = "$urlBase/app/listen/course/$catId/playlist/$playlistId/story/$storyId"

                Console.log("Share :: Url=$url")

                return url

            } else {

                Console.error("Share :: No course found for playlist $playlistId")
            }
        }

        // A separate check so a missing playlist gets its own log; the missing-category path has
        // already logged and also ends in null.
        if (playlist == null) {

            Console.error("Share :: No playlist found for story $storyId")
        }

        return null
    }

    /**
     * Returns null when the story has no playlist, even though the slogan itself is read from the
     * story details.
     */
    override fun getSubTitle(): String? {

        if (isMainThread()) {

            logError(IllegalStateException("RUNNING ON MAIN THREAD :: getSubTitle()"))
        }

        val playlist = ContentManager.obtain().getPlaylist(story.id, false)
            ?: return null

        return ContentManager.obtain().getStory(story.id, false)?.slogan
    }

    /**
     * Returns the raw imageCopyright of the fetched details with no URL check, unlike
     * invokeCopyRights.
     */
    override fun getCopRight(): String? {

        if (isMainThread()) {

            logError(IllegalStateException("RUNNING ON MAIN THREAD :: getCopRight()"))
        }

        return ContentManager.obtain().getStory(story.id, false)?.imageCopyright
    }

    /**
     * Used for string resources and the local broadcast manager; postNotification uses
     * BaseApplication.context instead to start the service.
     */
    override fun getContext(): BaseApplication = YunoCoreApplication.takeContext()

    /**
     * Wraps every story of this story's playlist as a PlayableStory through PlayableStories; null
     * when the playlist or its stories are null, or when an IllegalStateException is thrown in the
     * block, which is then logged.
     */
    override fun getPlaylistItems(): List<MediaSource>? {

        val storyId = story.id

        try {

            val playlist =
                ContentManager.obtain().getPlaylist(storyId, false)

            // The elvis return exits with null before transform when there is no stories list.
            return PlayableStories.transform(playlist?.stories ?: return null)

        } catch (e: IllegalStateException) {

            Console.error(e)
        }

        return null
    }

    /**
     * Started, stopped, ended and error report position 0 to the notification, while resumed and
     * paused report the stored position.
     */
    override fun onStarted() {

        Console.log("onStarted: ${story.audio}")

        sendAction(actions.playingAction)

        val supposedTo = actions.playingAction

        postNotification(supposedTo, 0)
    }

    override fun onResumed() {

        Console.log("onResumed: ${story.audio}")

        sendAction(actions.playingAction)

        val supposedTo = actions.playingAction

        // This is the field last set by calculateProgress, so a resume before any progress mapping
        // reports 0.
        postNotification(supposedTo, position)
    }

    override fun onPaused() {

        sendAction(actions.pausedAction)

        val supposedTo = actions.pausedAction

        postNotification(supposedTo, position)
    }

    /**
     * Only broadcasts; no notification update is posted for a skip.
     */
    override fun onSkipped() {

        sendAction(actions.skippedAction)
    }

    override fun onStopped() {

        sendAction(actions.stopAction)

        val supposedTo = actions.stopAction

        postNotification(supposedTo, 0)
    }

    override fun onEnded() {

        sendAction(actions.endedAction)

        val supposedTo = actions.endedAction

        postNotification(supposedTo, 0)
    }

    /**
     * Carries the error message as an extra, which is null for a throwable without a message.
     */
    override fun onError(error: Throwable) {

        val action = actions.errorAction

        val intent = Intent(action)
            .apply {

                putExtra("Play.Extra.ItemId", getItemId())
                putExtra("Play.Extra.Error", error.message)
            }

        sendBroadcast(intent)

        postNotification(action, 0)
    }

    /**
     * The parameter shadows the position field, so this neither reads nor updates the stored
     * position.
     */
    override fun onProgress(position: Long, percent: Int) {

        val action = actions.progressAction

        val intent = Intent(action)
            .apply {

                putExtra("Play.Extra.ItemId", getItemId())
                putExtra("Play.Extra.Position", position)
            }

        sendBroadcast(intent)

        postNotification(action, position)
    }

    /**
     * Two PlayableStory objects are equal when their story ids match, including when both are
     * null; any other type falls to the identity check of super.equals.
     */
    override fun equals(other: Any?): Boolean {

        if (other is PlayableStory) {

            return story.id == other.story.id
        }

        return super.equals(other)
    }

    /**
     * Kotlin's hashCode on a null id returns 0, so stories without an id share that hash, in line
     * with equals.
     */
    override fun hashCode(): Int {

        return story.id.hashCode()
    }

    /**
     * A null id becomes the text "null" through the string template.
     */
    private fun getItemId() = "${story.id}"

    private fun sendAction(action: String) {

        val intent = Intent(action)
            .apply {

                putExtra("Play.Extra.ItemId", getItemId())
            }

        sendBroadcast(intent)
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this app's process.
     */
    private fun sendBroadcast(intent: Intent) {

        getContext().let {

            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
        }
    }

    /**
     * Converts a millisecond position to a whole percent of the duration and records the position;
     * a duration of 300 s becomes 300000 ms, and position 150000 gives 100 * 150000 / 300000 = 50.
     * A non-positive position or duration yields 0.
     */
    private fun calculateProgress(pos: Long): Int {

        position = pos

        Console.log("Get progress :: START: Current position: $position")

        if (position <= 0) {

            Console.log("Get progress :: Position: zero")

            return 0
        }

        // Duration is given in seconds, the position in milliseconds
        val duration = (story.duration ?: 0) * 1000

        if (duration <= 0) {

            Console.log("Get progress :: Position: zero")

            return 0
        }

        // Long division truncates, so 149999 ms of 300 s gives 49, and positions past the duration
        // give values above 100.
        val progress = (100 * position / duration).toInt()

        Console.log("Get progress :: Position: $progress")

        return progress
    }

    /**
     * Asks PlayerService to update its notification with this story's suppliers; the work runs
     * inside execute, which is given logError as its error callback.
     */
    private fun postNotification(supposedTo: String,  position: Long) {

        val whatSupposedTo = "Notification :: Set ::$supposedTo"

        // Captured as a plain reference for the supplier constructors inside the execute block.
        val playableStory = this

        execute({ err -> logError(err) }) {

            Console.log("$whatSupposedTo START")

            try {

                PlayerService.getContext().startNotificationUpdates(

                    supposedTo, position,

                    TitleSupplier(playableStory),
                    SubtitleSupplier(playableStory),
                    ProgressMapper(playableStory)
                )

            } catch (e: IllegalStateException) {

                Console.warning("$whatSupposedTo ERROR: ${e.message}")

                val prefix = "$whatSupposedTo SERVICE ::"

                // The service is not available: start it, wait for it and retry once
                try {

                    val ctx = BaseApplication.context
                    val intent = Intent(ctx, PlayerService::class.java)

                    intent.putExtra("extra_start_in_foreground", true)

                    // The foreground start is tried first with the start_in_foreground extra; any
                    // exception from it falls back to a plain startService with the same intent.
                    try {
                        ContextCompat.startForegroundService(ctx, intent)

                    } catch (e1: Exception) {

                        ctx.startService(intent)
                    }

                    val serviceHolder = PlayerService

                    if (serviceHolder.isServiceStopped()) {

                        Console.warning("$prefix Service not ready yet")
                    }

                    // Waits, with a limit of 10 * 1000 ms, while the service reports itself
                    // stopped; the running check after it decides whether the retry happens.
                    waitWhile(10 * 1000L) { PlayerService.isServiceStopped() }

                    if (serviceHolder.isServiceRunning()) {

                        serviceHolder.getContext().startNotificationUpdates(
                            supposedTo,
                            position,
                            RetryTitleSupplier(playableStory),
                            RetrySubtitleSupplier(playableStory),
                            RetryProgressMapper(playableStory)
                        )

                    } else {

                        val err = IllegalStateException("Service not ready")

                        logError(err)

                        Console.error("$prefix ERROR: ${err.message}")
                    }

                } catch (e1: SecurityException) {

                    // A SecurityException or IllegalStateException while starting or waiting is
                    // logged, and no retry is made.
                    logError(e1)

                    Console.error("$prefix ERROR: ${e1.message}")

                } catch (e1: IllegalStateException) {

                    logError(e1)

                    Console.error("$prefix ERROR: ${e1.message}")
                }
            }
        }
    }
}
