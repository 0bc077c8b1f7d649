/*
 * Caches a fetched Quiz under the given UUID in storyCacheAlt and then hands it to the caller, so
 * the entry already exists when the caller's onSuccess runs. A null result becomes an
 * IllegalStateException, so onSuccess only ever receives a non-null Quiz.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.valrenix.api.models.content.Quiz
import java.util.UUID

class PlaylistDetailsCallback(

    private val callback: ResultHandler<Quiz?>,
    private val contentManager: ContentManager,
    private val uuid: UUID

) : ResultHandler<Quiz?> {

    override fun onError(error: Throwable) {

        callback.onError(error)
    }

    override fun onSuccess(result: Quiz?) {

        result?.let { playlistDetails ->

            contentManager.storyCacheAlt.put(uuid, playlistDetails)

            callback.onSuccess(playlistDetails)
        }

        if (result == null) {

            val error = IllegalStateException("Playlist details is null")

            callback.onError(error)
        }
    }
}
