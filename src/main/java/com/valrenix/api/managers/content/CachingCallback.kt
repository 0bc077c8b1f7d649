/*
 * Wraps a Quiz handler, storing each non-null success in the content manager's story cache under
 * storyId before forwarding it.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.valrenix.api.models.content.Quiz
import java.util.UUID

class CachingCallback(

    private val callback: ResultHandler<Quiz>,

    private val contentManager: ContentManager,

    private val storyId: UUID

) : ResultHandler<Quiz> {

    override fun onError(error: Throwable) {

        callback.onError(error)
    }

    override fun onSuccess(data: Quiz?) {

        data?.let {

            contentManager.storyCache[storyId] = it
            callback.onSuccess(it)
        }

        // A null result reaches the wrapped handler as an error instead of a success.
        data ?: run {

            callback.onError(IllegalStateException("Playlist details is null"))
        }
    }
}
