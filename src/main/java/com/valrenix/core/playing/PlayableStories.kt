/*
 * Wraps each Story of a list as a PlayableStory, keeping the list order and length.
 */
package com.valrenix.core.playing

import app.factories.Transformer
import com.valrenix.api.models.content.Story

object PlayableStories : Transformer<List<Story>, List<PlayableStory>> {

    override fun transform(from: List<Story>): List<PlayableStory> {

        return from.map { story -> PlayableStory(story) }
    }
}
