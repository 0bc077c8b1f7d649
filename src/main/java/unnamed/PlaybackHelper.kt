/*
 * Starts or queues stories on a PlayerBase, widening a single story to its whole playlist where
 * one is found, and reads two locale checks. Two MediaSource adapters wrap a quiz answer or quiz
 * payload for playback and turn each player callback into a local broadcast tagged with the item's
 * id.
 */
@file:JvmName("PlaybackHelper")
@file:Suppress("unused")

package unnamed

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.resources3.MediaSource
import com.dalrovia.commons.extensions.logStackTrace
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.media.player.base.PlayerBase
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.models.content.QuizPayload
import com.valrenix.api.models.content.QuizQuestionAnswer
import com.valrenix.api.models.content.Story
import com.valrenix.core.playing.PlayableStories
import com.valrenix.player.PlayBroadcastEvents
import java.util.UUID

/**
 * Looks up the playlist that contains the story and plays all of its stories from the story's
 * position, found by equality with indexOf. With no playlist, or a playlist with null stories,
 * only the story itself is played.
 */
fun PlayerBase.playStory(story: Story): Boolean {

    Console.log("Player :: Play :: START :: ${story.id}")

    val playlist = ContentManager.FACTORY.supply().getPlaylist(story.id, true)

    Console.log("Player :: Play :: Playlist :: ${playlist?.id}")

    if (playlist != null) {

        val stories = playlist.stories

        if (stories != null) {

            val activeIndex = stories.indexOf(story)

            val all = PlayableStories.transform(stories)

            Console.log("Player :: Play :: END :: ${story.id} :: $activeIndex of ${stories.size}")
            Console.log("Player :: Play :: END :: ${story.id} :: $activeIndex is (0) ${stories[activeIndex].id}")
            Console.log("Player :: Play :: END :: ${story.id} :: $activeIndex is (1) ${all[activeIndex].story.id}")

            return playStoriesAt(all, activeIndex)
        }
    }

    Console.log("Player :: Play :: END :: ${story.id} :: 1 of 1")

    return playStories(listOf(story))
}

/**
 * The transformed list goes to the playStories overload that takes playable stories.
 */
fun PlayerBase.playStories(stories: List<Story>): Boolean {

    val playableStories = PlayableStories.transform(stories)

    return playStories(playableStories)
}

fun PlayerBase.playStoriesAt(stories: List<Story>, index: Int): Boolean {

    val playableStories = PlayableStories.transform(stories)

    return playStoriesAt(playableStories, index)
}

/**
 * With a playlist, the story's position in it and the caller's index are both passed to
 * queueStoriesAt; otherwise the single story goes to playStoriesAt with the caller's index
 * unchanged.
 */
fun PlayerBase.playStoryAt(story: Story, index: Int): Boolean {

    val playlist = ContentManager.FACTORY.supply().getPlaylist(story.id, true)

    if (playlist != null) {

        val stories = playlist.stories

        if (stories != null) {

            val activeIndex = stories.indexOf(story)

            val playableStories = PlayableStories.transform(stories)

            return queueStoriesAt(playableStories, activeIndex, index)
        }
    }

    return playStoriesAt(listOf(story), index)
}

/**
 * Passes 0 as the position argument, with the caller's index as the third argument.
 */
fun PlayerBase.queueStories(stories: List<Story>, index: Int): Boolean {

    val playableStories = PlayableStories.transform(stories)

    return queueStoriesAt(playableStories, 0, index)
}

/**
 * True only when the locale manager reports English; any exception is logged and yields false.
 */
fun isFlagOneEnabled(): Boolean {

    return try {

        LocaleManager.FACTORY.supply().isEnglish()

    } catch (e: Exception) {

        logStackTrace(e)

        false
    }
}

/**
 * Same as isFlagOneEnabled but checks for German.
 */
fun isFlagTwoEnabled(): Boolean {

    return try {

        LocaleManager.FACTORY.supply().isGerman()

    } catch (e: Exception) {

        logStackTrace(e)

        false
    }
}

/**
 * Adapts one quiz answer for the player: streams item.mediaUrl, reports itself as its only
 * playlist item, and returns empty or zero metadata.
 */
@Suppress("MemberVisibilityCanBePrivate", "CanBeParameter")
private class PlayBroadcastListenerImplSingle(val context: Context, private val item: QuizQuestionAnswer) : MediaSource {

    private val events = PlayBroadcastEvents("Single")

    /**
     * Broadcasts go through the application context rather than the context passed in.
     */
    private val appContext = context.applicationContext

    /**
     * Each lifecycle broadcast carries the item id under "Play.Extra.ItemId".
     */
    private fun sendAction(action: String) {

        val intent = Intent(action).putExtra("Play.Extra.ItemId", itemId())

        broadcast(intent)
    }

    override fun getTitle(): String? {

        return ""
    }

    override fun getSubTitle(): String? {

        return ""
    }

    /**
     * Sends the same action as onResumed().
     */
    override fun onStarted() {

        sendAction(events.playingAction)
    }

    override fun onSkipped() {

        sendAction(events.skippedAction)
    }

    override fun onPaused() {

        sendAction(events.pausedAction)
    }

    override fun onResumed() {

        sendAction(events.playingAction)
    }

    override fun onEnded() {

        sendAction(events.endedAction)
    }

    override fun onStopped() {

        sendAction(events.stopAction)
    }

    /**
     * Carries only the error message, with no item id.
     */
    override fun onError(error: Throwable) {

        val intent = Intent(events.errorAction)
            .putExtra("Play.Extra.Error", error.message)

        broadcast(intent)
    }

    override fun getIdentifier(): UUID? {
        return item.id
    }

    override fun getPlaylistItems(): List<MediaSource>? {

        return listOf(this)
    }

    override fun getImageUrl(): String? {
        return ""
    }

    private fun broadcast(intent: Intent) {

        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
    }

    override fun invokeImageGallery(): Boolean {
        return false
    }

    override fun getShareUrl(): String? {
        return ""
    }

    override fun getCopRight(): String? {
        return ""
    }

    override fun getImageGallery(): List<String>? {
        return emptyList()
    }

    override fun invokeCopyRights(): Boolean {
        return false
    }

    fun u(): Boolean {
        return false
    }

    fun z(): String? {
        return ""
    }

    override fun getDuration(): Long {
        return 0
    }

    /**
     * Only the position is sent; the duration argument is dropped and no item id is attached.
     */
    override fun onProgress(position: Long, duration: Int) {

        val intent = Intent(events.progressAction)
            .putExtra("Play.Extra.Position", position)

        broadcast(intent)
    }

    fun e(): Boolean {

        return false
    }

    override fun getStreamUrl(): String? {

        return item.mediaUrl
    }

    /**
     * Text form of the UUID; a null id becomes the string "null".
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun itemId(): String {

        return "${item.id}"
    }
}

/**
 * Same as the single-answer adapter but streams item.audio and adds the item id to error and
 * progress broadcasts.
 */
@Suppress("MemberVisibilityCanBePrivate", "CanBeParameter")
private class PlayBroadcastListenerImplQuiz(val context: Context, private val item: QuizPayload) : MediaSource {

    /**
     * Built with the same "Single" argument as the single-answer adapter, so both use the same
     * event actions.
     */
    private val events = PlayBroadcastEvents("Single")

    private val appContext = context.applicationContext

    private fun sendAction(action: String) {

        val intent = Intent(action).putExtra("Play.Extra.ItemId", itemId())

        broadcast(intent)
    }

    override fun getTitle(): String? {

        return ""
    }

    override fun getSubTitle(): String? {

        return ""
    }

    override fun onStarted() {

        sendAction(events.playingAction)
    }

    override fun onSkipped() {

        sendAction(events.skippedAction)
    }

    override fun onPaused() {

        sendAction(events.pausedAction)
    }

    override fun onResumed() {

        sendAction(events.playingAction)
    }

    override fun onEnded() {

        sendAction(events.endedAction)
    }

    override fun onStopped() {

        sendAction(events.stopAction)
    }

    override fun onError(error: Throwable) {

        val intent = Intent(events.errorAction)
            .putExtra("Play.Extra.Error", error.message)
            .putExtra("Play.Extra.ItemId", itemId())

        broadcast(intent)
    }

    override fun getIdentifier(): UUID? {
        return item.id
    }

    override fun getPlaylistItems(): List<MediaSource>? {

        return listOf(this)
    }

    override fun getImageUrl(): String? {
        return ""
    }

    private fun broadcast(intent: Intent) {

        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
    }

    override fun invokeImageGallery(): Boolean {
        return false
    }

    override fun getShareUrl(): String? {
        return ""
    }

    override fun getCopRight(): String? {
        return ""
    }

    override fun getImageGallery(): List<String>? {
        return emptyList()
    }

    override fun invokeCopyRights(): Boolean {
        return false
    }

    fun u(): Boolean {
        return false
    }

    fun z(): String? {
        return ""
    }

    override fun getDuration(): Long {
        return 0
    }

    override fun onProgress(position: Long, duration: Int) {

        val intent = Intent(events.progressAction)
            .putExtra("Play.Extra.Position", position)
            .putExtra("Play.Extra.ItemId", itemId())

        broadcast(intent)
    }

    fun e(): Boolean {

        return false
    }

    override fun getStreamUrl(): String? {

        return item.audio
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun itemId(): String {

        return "${item.id}"
    }
}

/**
 * Each call makes a new adapter; nothing is cached.
 */
fun QuizQuestionAnswer.createItemPlaybackListener(context: Context): MediaSource {

    return PlayBroadcastListenerImplSingle(context, this)
}

fun QuizPayload.createEpisodePlaybackListener(context: Context): MediaSource {

    return PlayBroadcastListenerImplQuiz(context, this)
}
