/*
 * Writes a freshly fetched current playlist into the ContentManager's data as currentPlaylist,
 * then reports to the wrapped handler. On every path that reaches the handler, the progress
 * tracker is completed first. Null data from the fetch, or a null manager.data, is turned into an
 * IllegalStateException error rather than a success.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import progress.ProgressTracker
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.CurrentPlaylist

class CurrentPlaylistCacheCallback(
    private val progressTracker: ProgressTracker,
    private val callback: ResultHandler<CurrentPlaylist>,
    private val manager: ContentManager
) : ResultHandler<CurrentPlaylist> {

    override fun onError(error: Throwable) {

        progressTracker.complete()
        callback.onError(error)
    }

    override fun onSuccess(data: CurrentPlaylist?) {

        // These ids come from the incoming data and only feed the log line below. The block
        // further down shadows these names with the values already in the cache.
        val oldPlaylistId = data?.playlist?.id
        val oldQuizId = data?.quiz?.id

        Console.log("CACHE_UPDATE :: getCurrentPlaylist callback - data received: playlist=$oldPlaylistId, quiz=$oldQuizId")

        data?.let {

            // Set once the handler has been called, so an IllegalStateException thrown from inside
            // the handler's own callback is rethrown instead of being reported a second time as an
            // error.
            var reported = false
            try {
                val content = manager.data
                Console.log("CACHE_UPDATE :: Content object: ${if (content != null) "NOT NULL" else "NULL"}")

                if (content != null) {
                    // OLD DATA BEFORE UPDATE
                    val oldPlaylistId = content.currentPlaylist?.playlist?.id
                    val oldQuizId = content.currentPlaylist?.quiz?.id

                    Console.log("CACHE_UPDATE :: BEFORE update - cache has: playlist=$oldPlaylistId, quiz=$oldQuizId")

                    // THE FRESH DATA FROM BACKEND
                    content.currentPlaylist = it

                    // NEW DATA AFTER UPDATE

                    val newPlaylistId = content.currentPlaylist?.playlist?.id
                    val newQuizId = content.currentPlaylist?.quiz?.id

                    Console.log("CACHE_UPDATE :: AFTER update - cache now has: playlist=$newPlaylistId, quiz=$newQuizId")
                    Console.log("CACHE_UPDATE :: Cache updated successfully!")

                    progressTracker.complete()
                    reported = true
                    callback.onSuccess(it)

                } else {

                    Console.error("CACHE_UPDATE :: ERROR - Content data is null, cache NOT updated!")
                    progressTracker.complete()
                    reported = true
                    callback.onError(IllegalStateException("Content data is null"))
                }

            } catch (e: IllegalStateException) {

                if (reported) throw e
                Console.error("CACHE_UPDATE :: EXCEPTION during cache update", e)
                progressTracker.complete()
                callback.onError(e)
            }

        } ?: run {

            // Reached only when the fetched data is null; the cache keeps whatever it held before.
            Console.error("CACHE_UPDATE :: ERROR - Current playlist data is null from backend")
            progressTracker.complete()
            callback.onError(IllegalStateException("Current playlist data is null"))
        }
    }
}
