/*
 * Wraps a ResultHandler<Unit> so that a successful update first clears the cached current playlist
 * in the ContentManager's data and then forwards the result. A failure is logged and forwarded,
 * and the cache stays as it was.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.Data

class CacheInvalidatingCallback(

    private val contentManager: ContentManager,
    private val callback: ResultHandler<Unit>

) : ResultHandler<Unit> {

    override fun onError(error: Throwable) {

        Console.log("CACHE_UPDATE :: updateCurrentStory failed - NOT invalidating cache")

        callback.onError(error)
    }

    override fun onSuccess(result: Unit) {

        // Invalidate the cached current playlist after a successful update
        try {
            val currentData: Data? = contentManager.data
            val currentPlaylist = currentData?.currentPlaylist
            val oldPlaylistId = currentPlaylist?.playlist?.id
            val oldQuizId = currentPlaylist?.quiz?.id

            Console.log("CACHE_UPDATE :: Invalidating cache after updateCurrentStory - old cache: playlist=$oldPlaylistId, quiz=$oldQuizId")

            // Nulling currentPlaylist is the invalidation itself; if data is null, only the log
            // lines run.
            currentData?.currentPlaylist = null

            Console.log("CACHE_UPDATE :: Cache invalidated - next read will fetch from backend")

        } catch (e: Exception) {

            Console.error("CACHE_UPDATE :: Failed to invalidate cache", e)
        }

        // This sits after the try/catch, so the caller still gets onSuccess even when invalidation
        // threw.
        callback.onSuccess(result)
    }
}
