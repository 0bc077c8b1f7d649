/*
 * Logs the story count, caches the fetched playlist details in the manager's playlistDetailsCache
 * under the given UUID and passes them to the wrapped callback. A null result is not cached; it
 * becomes an IllegalStateException sent to onError, and upstream errors are forwarded unchanged.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.PlaylistDetails
import java.util.UUID

/**
 * Callback for playlist details fetch
 */
internal class PlaylistDetailsCallback2(
    private val callback: ResultHandler<PlaylistDetails>,
    private val tag: String,
    private val manager: ContentManager,
    private val uuid: UUID
) : ResultHandler<PlaylistDetails?> {
    override fun onSuccess(result: PlaylistDetails?) {

        result?.let {

            Console.log("$tag Got data from API :: Stories count: ${result.stories?.size}")

            val cache = manager.playlistDetailsCache

            cache.put(uuid, result)

            callback.onSuccess(result)
        }

        result ?: run {

            val error = IllegalStateException("Playlist details is null")

            callback.onError(error)
        }
    }

    override fun onError(error: Throwable) {

        callback.onError(error)
    }
}
