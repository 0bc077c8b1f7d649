/*
 * Derives one set of playback broadcast action names from eventsContext, plus an IntentFilter that
 * matches them. Senders and receivers built from the same string therefore agree on the actions,
 * while the extra keys are the same for every instance.
 */
package com.valrenix.player

import android.content.IntentFilter

class PlayBroadcastEvents(eventsContext: String) {

    companion object {

        const val TYPE_SINGLE = "Single"
        const val TYPE_SHARED = "Shared"

        const val EXTRA_ERROR = "Play.Extra.Error"
        const val EXTRA_ITEM_ID = "Play.Extra.ItemId"
        const val EXTRA_POSITION = "Play.Extra.Position"
        const val EXTRA_COPYRIGHT = "Play.Extra.Copyright"
        const val EXTRA_IMAGE_GALLERY = "Play.Extra.ImageGallery"
    }

    /**
     * Each action reads "<eventsContext>.Play.Action.<Name>", so eventsContext "Shared" yields
     * "Shared.Play.Action.Stop".
     */
    val stopAction = "$eventsContext.Play.Action.Stop"
    val endedAction = "$eventsContext.Play.Action.Ended"
    val errorAction = "$eventsContext.Play.Action.Error"
    val pausedAction = "$eventsContext.Play.Action.Paused"
    val skippedAction = "$eventsContext.Play.Action.Skipped"
    val playingAction = "$eventsContext.Play.Action.Playing"
    val progressAction = "$eventsContext.Play.Action.Progress"
    val copyrightAction = "$eventsContext.Play.Action.Copyright"
    val imageGalleryAction = "$eventsContext.Play.Action.ImageGallery"

    /**
     * Builds a fresh filter on each call from the eight actions added below; an action not added
     * here is not delivered to a receiver registered with it.
     */
    fun intentFilter(): IntentFilter {

        val filter = IntentFilter()

        filter.addAction(stopAction)
        filter.addAction(errorAction)
        filter.addAction(endedAction)
        filter.addAction(pausedAction)
        filter.addAction(playingAction)
        filter.addAction(progressAction)
        filter.addAction(copyrightAction)
        filter.addAction(imageGalleryAction)

        return filter
    }
}
