/*
 * Caches a fetched quiz in the manager's storyCache under the given UUID, then passes it on; a
 * null result becomes an IllegalStateException sent to the wrapped callback's onError, as upstream
 * errors are.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.valrenix.api.models.content.Quiz
import java.util.UUID

internal class PlaylistCacheCallback(
    private val callback: ResultHandler<Quiz?>,
    private val manager: ContentManager,
    private val uuid: UUID
) : ResultHandler<Quiz?> {

    override fun onSuccess(result: Quiz?) {

        result?.let {

            val cache = manager.storyCache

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
