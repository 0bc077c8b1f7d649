package app.resources3

import java.util.UUID

/**
 * What the player plays: one story or quiz item, with what the player and its notification show,
 * and the events it hears about while it plays.
 */
interface MediaSource {

    fun getIdentifier(): UUID?

    fun getDuration(): Long

    fun getStreamUrl(): String?

    fun getTitle(): String?

    fun getSubTitle(): String?

    fun getImageUrl(): String?

    fun getImageGallery(): List<String>?

    fun getShareUrl(): String?

    fun getCopRight(): String?

    /**
     * Opens the item's image gallery; false when it has none.
     */
    fun invokeImageGallery(): Boolean

    /**
     * Opens the item's copyright notice; false when it has none.
     */
    fun invokeCopyRights(): Boolean

    /**
     * The list the item is played in, or null when it is played alone.
     */
    fun getPlaylistItems(): List<MediaSource>?

    fun onStarted()

    fun onResumed()

    fun onPaused()

    fun onSkipped()

    fun onStopped()

    fun onEnded()

    fun onError(error: Throwable)

    fun onProgress(position: Long, percent: Int)
}
