/*
 * Turns playback broadcasts into calls on a PlayerSessionCallback. The receiver is registered with
 * getFilter(), which comes from the same PlayBroadcastEvents whose action names onReceive matches,
 * so both share one eventsContext prefix. Each broadcast's item ID passes identifierCheck and is
 * parsed as a UUID, and the action then picks one callback, which gets any payload extras.
 */
package com.valrenix.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.player.PlayBroadcastEvents.Companion.EXTRA_COPYRIGHT
import com.valrenix.player.PlayBroadcastEvents.Companion.EXTRA_ERROR
import com.valrenix.player.PlayBroadcastEvents.Companion.EXTRA_IMAGE_GALLERY
import com.valrenix.player.PlayBroadcastEvents.Companion.EXTRA_ITEM_ID
import com.valrenix.player.PlayBroadcastEvents.Companion.EXTRA_POSITION
import java.util.UUID

/**
 * contextClass only changes the log tag; the default identifierCheck accepts every ID, null
 * included.
 */
class PlayEventsReceiver(
    private val playBroadcastEvents: PlayBroadcastEvents,
    private val actions: PlayerSessionCallback,
    private val contextClass: Class<*>? = null,
    private val identifierCheck: (String?) -> Boolean = {
        true
    }) : BroadcastReceiver() {

    // Creates the IntentFilter needed to register the receiver.
    fun getFilter(): IntentFilter {

        return playBroadcastEvents.intentFilter()
    }

    override fun onReceive(context: Context?, intent: Intent?) {

        Console.log("Events receiver :: ON RECEIVE")

        if (intent == null) {

            return
        }

        // With contextClass MainActivity::class.java the tag becomes "Play event :: MainActivity".
        val tag = (contextClass?.simpleName?.let { "Play event :: $it" } ?: "Play event ::")

        val item = intent.getStringExtra(EXTRA_ITEM_ID)

        // A rejected ID ends handling quietly, before any parsing or callback.
        if (!identifierCheck(item)) {

            return
        }

        // A missing ID stays a null identifier, while a non-UUID string makes UUID.fromString
        // throw IllegalArgumentException out of onReceive.
        val identifier = item?.let { UUID.fromString(item) }

        Console.log("Events receiver :: ACTION: ${intent.action}")

        // Branches compare the action by string equality against this instance's prefixed names.
        when (intent.action) {

            playBroadcastEvents.pausedAction -> {

                Console.log("$tag Paused: $identifier")

                actions.onReady(identifier)
            }
            playBroadcastEvents.playingAction -> {

                Console.log("$tag Playing: $identifier")

                actions.onPause(identifier)
            }
            playBroadcastEvents.endedAction -> {

                Console.log("$tag Ended: $identifier")

                actions.onComplete(identifier)
            }
            playBroadcastEvents.errorAction -> {

                Console.error("$tag Error: $identifier")

                val msg = intent.getStringExtra(EXTRA_ERROR)

                // A Throwable is built only when AsyncExecutor.isNotEmpty accepts the message;
                // otherwise onError gets a null error.
                val error = if (AsyncExecutor.isNotEmpty(msg)) { Throwable(msg) } else { null }

                actions.onError(identifier, error)
            }
            playBroadcastEvents.stopAction -> {

                Console.log("$tag Stop: $identifier")

                actions.onPlay(identifier)
            }
            playBroadcastEvents.progressAction -> {

                // A broadcast without a position extra reports position 0.
                val position = intent.getLongExtra(EXTRA_POSITION, 0)

                actions.onSeek(identifier, position)
            }
            playBroadcastEvents.copyrightAction -> {

                val copyright = intent.getStringExtra(EXTRA_COPYRIGHT)

                Console.log("$tag Copyright: $identifier, $copyright")

                actions.onSourceChanged(identifier, copyright.orEmpty())
            }
            playBroadcastEvents.imageGalleryAction -> {

                val imageGalleryUrl = intent.getStringExtra(EXTRA_IMAGE_GALLERY)

                Console.log("$tag Image Gallery: $identifier, $imageGalleryUrl")

                // Without a gallery extra no callback runs; otherwise the single URL is wrapped in
                // a one-element list.
                imageGalleryUrl?.let {

                    actions.onTagsChanged(identifier, listOf(it))
                }
            }
            else -> {

                Console.error("$tag Unknown action: ${intent.action}")
            }
        }
    }
}
