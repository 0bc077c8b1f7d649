/*
 * Shows a small player with a circular progress ring. It keeps one PlayerBase per view in a static
 * map keyed by view hash code, and this map is separate from the one MicroPlayerView uses. The
 * player property returns this view's entry, or builds and registers one on first access, and
 * releaseView stops that player and removes it. Starting playback through togglePlay stops the
 * other mapped players first. Position updates are posted to the UI thread, where the ring is set
 * from the current position.
 */
package com.valrenix.player.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import app.builders.Builder
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.media.player.base.Player
import com.dalrovia.commons.media.player.base.PlayerBase
import com.valrenix.design.ResourceIds
import com.valrenix.player.PlayBroadcastEvents
import com.valrenix.player.PlayEventsReceiver
import com.valrenix.player.PlayerResourceIds.PrimaryResourceIds
import com.valrenix.player.PlayerResourceIds.ViewResIds
import app.resources3.MediaSource
import playback.PlayerBuilder
import java.util.concurrent.atomic.AtomicBoolean

class NanoPlayerView(

    ctx: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int

) : PlayerView(ctx, attrs, defStyleAttr, defStyleRes) {

    constructor(context: Context) : this(context, null, 0, 0)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    private val playIconRes = ResourceIds.DrawableResources.ic_play
    private val pauseIconRes = ResourceIds.DrawableResources.ic_pause
    private val replayIconRes = ResourceIds.DrawableResources.ic_replay

    private val playEventsReceiver2 = PlayEventsReceiver(

        playBroadcastEvents = PlayBroadcastEvents("Single"),
        actions = playActions,
        contextClass = NanoPlayerView::class.java,
        identifierCheck = { hasActiveInstance(this) },
    )

    private val layoutRes4 = PrimaryResourceIds.view_nano_player
    private val description4 = "NanoPlayerView"

    private var iconView: ImageView? = null
    private var progressIndicator: CircularProgressIndicator? = null

    private val destroyed = AtomicBoolean()
    private val logPrefix = "(Nano) Player ::"

    override val layout: Int get() {

        return layoutRes4
    }

    override val icPlay: Int get() {

        return playIconRes
    }

    override val icPause: Int get() {

        return pauseIconRes
    }

    override val icReplay: Int get() {

        return replayIconRes
    }

    override val description: String get() {

        return description4
    }

    override val playEventsReceiver: PlayEventsReceiver get() {

        return playEventsReceiver2
    }

    override val player: PlayerBase get() {

        // The builder runs only when this view's hash code has no entry, so repeated reads return
        // the same player until releaseView removes it.
        return instances.getOrElse(hashCode()) {

            PlayerBuilder()
                .withFlag(false)
                .createPlayer()
        }
    }

    /**
     * Builds the player and stores it under the owning view's hash code before returning it, so
     * later reads of player find the same object.
     */
    private fun Builder<Player<*>>.createPlayer(): PlayerBase {

        val p = build()

        instances[this@NanoPlayerView.hashCode()] = p

        Console.log("$logPrefix Build :: V=${this@NanoPlayerView.hashCode()} :: P=${p.hashCode()} of ${instances.size}")

        return p
    }

    override fun initComponent() {

        super.initComponent()

        iconView = findViewById(ViewResIds.play_icon)
        progressIndicator = findViewById(ViewResIds.progress_indicator)
    }

    override fun onInit() {

        super.onInit()

        resetPosition()
    }

    override fun stopOthers() {

        super.stopOthers()

        val key = hashCode()

        // Stops every stored player except the one under this view's key. With only this view's
        // entry present, nothing is stopped.
        instances.forEach { (k, v) ->

            if (k != key) {

                Console.log("$logPrefix Stop :: V=$k :: P=${v.hashCode()}")

                v.stop()
            }
        }
    }

    override fun releaseView() {

        destroyed.set(true)

        Console.log("$logPrefix Destroy :: V=${hashCode()} :: P=${instances.size}")

        // If no player was stored yet, reading player here builds and stores one, and the remove
        // below takes it out again, so a released view leaves no entry behind.
        val p = player

        if (p.isPlaying()) {

            p.stop()
        }

        val instance = instances.remove(hashCode())

        Console.log("$logPrefix Remove :: V=${hashCode()} :: P=${instance?.hashCode() ?: 0}")

        super.releaseView()
    }

    override fun schedulePositionUpdate() {

        super.schedulePositionUpdate()

        // The ring is changed on the UI thread after the base scheduling has run.
        AsyncExecutor.onUiThread { updateProgress(this) }
    }

    /**
     * Empty overrides replace the base class's binding and unbinding, so this view does neither.
     */
    override fun bindPlayerService() {
        // Intentionally left empty
    }

    override fun unbindPlayerService() {
        // Intentionally left empty
    }

    /**
     * The manual-pause flag is updated before the player call. It is skipped when playerService
     * returns null, and then only the local player is toggled.
     */
    override fun togglePlay() {

        val logPrefix = "Toggle play :: V=${hashCode()} ::"
        
        Console.log("$logPrefix START")

        val p = player

        if (p.isPlaying()) {

            Console.log("$logPrefix TO PAUSE - calling PlayerService directly")
            
            // Set manual pause flag in PlayerService
            playerService?.let { service ->
                service.setManuallyPaused(true)
                Console.log("$logPrefix Manual pause flag set to true")
            }
            
            p.pause()
            Console.log("$logPrefix Pause called")
            
        } else {

            Console.log("$logPrefix TO PLAY - calling PlayerService directly")
            
            // Clear manual pause flag in PlayerService
            playerService?.let { service ->
                service.setManuallyPaused(false)
                Console.log("$logPrefix Manual pause flag set to false")
            }
            
            // Other mapped players are stopped before this one starts.
            stopOthers()
            p.play()
            Console.log("$logPrefix Play called")
        }
    }

    /**
     * Hands the item to this view's player, building the player first if needed. Unlike
     * togglePlay, it does not stop the other players.
     */
    fun playItem(playable: MediaSource) {

        val p = player

        p.playItem(playable)
    }

    private companion object {

        /**
         * Shared by all NanoPlayerView instances. Entries are added only by createPlayer and
         * removed only in releaseView.
         */
        private val instances = mutableMapOf<Int, PlayerBase>()

        private fun hasActiveInstance(

            current: NanoPlayerView

        ): Boolean {

            val key = current.hashCode()

            // True only when this view's own key is present, which holds from the first read of
            // player until releaseView.
            return instances.any { (k, _ ) ->

                k == key
            }
        }

        private fun updateProgress(

            instance: NanoPlayerView

        ) {

            instance.progressIndicator?.let {

                // Multiplies the position by 100 and truncates the result, so a position of 0.427
                // sets the ring to 42.
                it.progress = (instance.positionToSet * 100).toInt()
            }
        }
    }
}
