/*
 * Shows a wide player bar with a progress strip that grows with the playback position and a close
 * button that closes the player. Before the base class updates the controls, it resets the local
 * playing, stopped, ended and paused flags to playing when the player is in fact playing. After
 * that update, it closes the bar once playback has stopped and nothing is queued to follow. Title
 * text sizes come from the bar's layout height and the screen density, and the cover image is
 * cropped to a circle.
 */
package com.valrenix.player.view

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.player.PlayerResourceIds.PrimaryResourceIds
import com.valrenix.player.PlayerResourceIds.ViewResIds

class MiniPlayerView(

    ctx: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int

) : PlayerView(ctx, attrs, defStyleAttr, defStyleRes) {

    constructor(context: Context) : this(context, null, 0, 0)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    private val layoutRes3 = PrimaryResourceIds.view_mini_player
    private val description3 = "MiniPlayerView"

    private var rootProgressView: View? = null
    private var closeButton: View? = null

    override val layout: Int get() {

        return layoutRes3
    }

    override val description: String get() {

        return description3
    }

    override fun initComponent() {

        super.initComponent()

        rootProgressView = findViewById(ViewResIds.progress_view)

        // The click listener is attached only when the button exists in the layout, and close
        // removes it again.
        closeButton = findViewById<View>(ViewResIds.close_button).also { res ->

            res?.setOnClickListener { onCloseClicked(this) }
        }
    }

    override fun loadCoverImage(

        view: ImageView,
        url: String?
    ) {

        try {

            // A load that throws IllegalArgumentException is logged as a warning and does not
            // reach the caller.
            Glide.with(view).load(url).circleCrop().into(view)

        } catch (e: IllegalArgumentException) {

            Console.warning(e.message)
        }
    }

    override fun postPlayControls() {

        // Check if player is actually playing and fix state if needed
        val actualPlayerState = player?.isPlaying() ?: false
        // If the player reports playing while the local flags say stopped, the flags are set to
        // playing so that super.postPlayControls works from the player's real state.
        if (actualPlayerState && stopped.get()) {
            
            Console.log("$description :: State sync: Player is playing but local state was stopped, syncing...")
            playing.set(true)
            stopped.set(false)
            ended.set(false)
            paused.set(false)
        }
        
        super.postPlayControls()

        // Check for auto play capability
        val auto = ended.get() && ((player?.isAutoPlayEnabled() == true) ||
                (player?.hasNext() == true && player?.getNext() != null))

        // Don't close if player is actually playing, even if local state says stopped
        if (stopped.get() && !actualPlayerState && !auto) {

            // Reached when the bar is stopped, the player is not playing and auto is false. Auto
            // needs the ended flag plus either auto-play enabled or a non-null next item.
            Console.log("$description :: Closing mini player - stopped and no next story ready")

            close()

        } else {

            if (auto) {

                Console.log("$description :: Keeping mini player open - next story ready (auto-play: ${player?.isAutoPlayEnabled()})")
            }
        }
    }

    override fun schedulePositionUpdate() {

        super.schedulePositionUpdate()

        val message = "$description :: Updating position ::"

        // The width change touches layout params, so it is posted to the UI thread after the base
        // scheduling.
        AsyncExecutor.onUiThread { updateWidth(this, message) }
    }

    override fun setTitles(

        title: String?,
        description: String?
    ) {

        // Falls back to 170 when root or its layout params are missing.
        val realHeight = root?.layoutParams?.height ?: 170
        val height = realHeight.toFloat()

        // Calculate scale based on screen density
        val density = context.resources.displayMetrics.densityDpi
        val polishTitleScale = 0.063F
        val polishDescriptionScale = if (density >= 480) 0.78F else 0.75F
        
        // Example: a height of 170 gives a title size of 170 × 0.063 = 10.71. The description size
        // is then 10.71 × 0.75 = 8.03, or 10.71 × 0.78 = 8.35 at 480 dpi and above.
        val titleTextSize = height * polishTitleScale
        val descriptionTextSize = polishDescriptionScale * titleTextSize

        // mainTitle takes the larger title size and bigTitle the smaller description size.
        mainTitle?.setTextSize(titleTextSize)
        bigTitle?.setTextSize(descriptionTextSize)
        
        // Force layout update
        requestLayout()

        // The sizes are set before the base call, so the base class applies the titles with the
        // new sizes already in place.
        super.setTitles(title, description)
    }

    override fun close() {

        super.close()

        // Removes the close listener so that a closed bar no longer reacts to taps.
        closeButton?.setOnClickListener(null)
    }

    private companion object {

        private fun updateWidth(

            instance: MiniPlayerView,
            message: String

        ) {

            instance.rootProgressView?.let {

                val position = instance.positionToSet

                Console.log("$message $position")

                val displayMetrics = DisplayMetrics()
                val display = instance.context.display

                // Real metrics give the full display size, including areas covered by system bars.
                display.getRealMetrics(displayMetrics)

                val width = displayMetrics.widthPixels

                // Example: a display 1080 px wide at position 0.25 gives a strip 270 px wide.
                val r = width * position

                Console.log("$message Applied: $position")

                val layoutParams = it.layoutParams

                layoutParams.width = r.toInt()

                it.layoutParams = layoutParams
                it.requestLayout()
            }
        }

        private fun onCloseClicked(

            instance: MiniPlayerView

        ) {

            // Closes the player rather than the view. The call is skipped when player is null.
            instance.player?.close()
        }
    }
}
