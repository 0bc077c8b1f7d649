/*
 * Hosts a media player's on-screen controls. It inflates a layout, binds to PlayerService and
 * drives the player that service hands out, showing playback state in titles, cover art, the seek
 * slider, time labels and buttons. onFinishInflate inflates the layout and requests the binding.
 * revealView wires every control and registers the broadcast receiver, and close or
 * onDetachedFromWindow unwires them again. Player events arrive through PlayEventsReceiver into
 * playActions, which set four atomic state flags and call refreshState, whose post methods redraw
 * the UI on the UI thread. openAsync and openWithCallback first initialize the service in the
 * background, then reveal the view once a player is ready.
 */
package com.valrenix.player.view

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.callbacks.CallbackRegistry
import app.callbacks.ObserverAction
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.slider.Slider
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.lifecycle.LifecycleListener
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.media.player.base.PlayerBase
import com.dalrovia.commons.ui.SwipeTouchListener
import com.valrenix.player.PlayBroadcastEvents
import com.valrenix.player.PlayEventsReceiver
import com.valrenix.player.PlayerService
import com.valrenix.player.PlayerSessionCallback
import com.valrenix.player.ResourceIds
import com.valrenix.player.implementation.DefaultExoPlayer
import contract.AsyncOpenable
import contract.Closable
import contract.Openable
import app.async.ResultHandler
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import app.resources3.MediaSource
import app.player.PlayerManager
import strings.QuizStringResources
import app.callbacks2.Matcher
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

/**
 * Open so subclasses can replace the layout, icons, player source, receiver and hooks; every
 * secondary constructor delegates to the four-argument one with null attributes and zero style
 * values.
 */
open class PlayerView(
    ctx: Context,
    set: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
) : RelativeLayout(ctx, set, defStyleAttr, defStyleRes),
    AsyncOpenable<PlayerBase>,
    Openable,
    Closable,
    Matcher<PlayerViewListener> {

    constructor(context: Context) : this(context, null, 0, 0)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    /**
     * Hook run near the end of initViews, after every listener is attached and the receiver is
     * registered; the base version only logs.
     */
    protected open fun initComponent() {

        Console.log("Component initialization")
    }

    /**
     * Hook run last in releaseView, after the shared dialog is dismissed and close has hidden the
     * root and detached listeners.
     */
    protected open fun destroyComponent() {

        Console.log("Component destroy")
    }

    /**
     * Runs right after initComponent, so overrides see all controls already found and wired.
     */
    protected open fun onInit() = Unit

    /**
     * Stops the players of other views of the same kind; a view with a shared player has none.
     */
    protected open fun stopOthers() = Unit

    private var titleText: TextView? = null

    /**
     * Filled by setTitles with the current source's subtitle.
     */
    protected var mainTitle: TextView? = null

    /**
     * Backing field of the protected bigTitle property, so subclasses can point it at another
     * view.
     */
    private var bigTitleText: TextView? = null

    private var remainingText: TextView? = null

    /**
     * Swipe container; when present, a SwipeTouchListener on it closes the view on a completed
     * dismiss, and revealView resets its translationY to 0.
     */
    private var coverView: View? = null

    /**
     * Its visibility is the view's open state: revealView sets VISIBLE, close sets GONE, and
     * isRootVisible reads it.
     */
    protected var root: View? = null

    private var prevButton: ImageButton? = null

    private var nextButton: ImageButton? = null

    private var positionText: TextView? = null

    private var infoButton: View? = null

    private var coverImage: ImageView? = null

    private var seekBar: Slider? = null

    /**
     * Single slot shared by the more and sleep menus; a showing dialog is dismissed before a new
     * one replaces it, and releaseView dismisses and clears it.
     */
    private var dialog: AlertDialog? = null

    private var playButton: View? = null

    private var moreButton: View? = null

    private var speedButton: View? = null

    private var autoPlayButton: View? = null

    private var sleepButton: View? = null

    private var rewindButton: ImageButton? = null

    private var forwardButton: ImageButton? = null

    /**
     * Preferred target for play, pause and replay icons; when the layout lacks it, playIcon falls
     * back to the play button if that is an ImageView.
     */
    private var playIconImage: ImageView? = null

    /**
     * Prefix for log tags; subclasses override it to tell instances apart in logs.
     */
    protected open val description = "PlayerView"

    private var swipeDismisser: SwipeTouchListener? = null

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind; while it is null, player is
     * null and open closes the view again.
     */
    protected var playerService: PlayerService? = null

    private val layoutRes = ResourceIds.layout.view_player

    /**
     * Within this class the four flags are written only by the playActions handlers and
     * togglePlay; subclasses reach them through ended, paused, playing and stopped.
     */
    private val endedFlag = AtomicBoolean(false)

    private val pausedFlag = AtomicBoolean(false)

    private val playingFlag = AtomicBoolean(false)

    private val stoppedFlag = AtomicBoolean(false)

    private val callbacks = CallbackRegistry<PlayerViewListener>("PlayerView")

    /**
     * True only between onServiceConnected and a disconnect or unbind; bindPlayerService skips a
     * second bind while it holds.
     */
    private val serviceBound = AtomicBoolean(false)

    /**
     * Set just before bindService is called, so an unbind that comes before the connection
     * callback still releases the pending binding.
     */
    private val bindRequested = AtomicBoolean(false)

    /**
     * Last known position, set by seek events and by the forward and rewind buttons and reset to 0
     * on completion; any value above 0 keeps the seek slider enabled.
     */
    private val positionMs = AtomicLong(0)

    /**
     * Index into speeds of the active playback rate; it moves only after the player accepts the
     * new speed.
     */
    private val speedIndex = AtomicInteger(0)

    /**
     * Reads through player, so each access asks the service for its player and yields null if the
     * service is missing or refuses.
     */
    private val currentPlayable: MediaSource?
        get() = player?.current()

    /**
     * Finds every control, restores the saved speed, disables the action buttons until the post
     * methods decide their state, and attaches all listeners and the broadcast receiver.
     * revealView calls it on the UI thread each time the view is shown, and it must run before
     * refreshState, which reads the fields set here.
     */
    private fun initViews() {

        infoButton = findViewById(ResourceIds.id.info)
        titleText = findViewById(ResourceIds.id.title)
        coverImage = findViewById(ResourceIds.id.cover)
        seekBar = findViewById(ResourceIds.id.seek_bar)
        bigTitleText = findViewById(ResourceIds.id.big_title)
        remainingText = findViewById(ResourceIds.id.remaining)
        mainTitle = findViewById(ResourceIds.id.main_title)
        coverView = findViewById(ResourceIds.id.swipe_container)
        root = findViewById(ResourceIds.id.root)
        moreButton = findViewById(ResourceIds.id.more)
        playButton = findViewById(ResourceIds.id.play)
        Console.log("Play button found: $playButton")
        speedButton = findViewById(ResourceIds.id.speed)
        positionText = findViewById(ResourceIds.id.position)
        forwardButton = findViewById(ResourceIds.id.forward)
        rewindButton = findViewById(ResourceIds.id.rewind)
        playIconImage = findViewById(ResourceIds.id.play_icon)
        autoPlayButton = findViewById(ResourceIds.id.auto_play)

        Console.log("AUTOPLAY_DEBUG :: Auto play button found: $autoPlayButton, isEnabled: ${autoPlayButton?.isEnabled}, isClickable: ${autoPlayButton?.isClickable}")

        Console.log("Auto play button found: $autoPlayButton, isEnabled: ${autoPlayButton?.isEnabled}, isClickable: ${autoPlayButton?.isClickable}")

        nextButton = findViewById(ResourceIds.id.next)
        prevButton = findViewById(ResourceIds.id.previous)
        sleepButton = findViewById(ResourceIds.id.sleep)

        // Load saved speed from settings
        try {

            // A saved speed is read only for DefaultExoPlayer, from controller 0's state; any
            // other player keeps the current speedIndex.
            val savedSpeed = if (player is DefaultExoPlayer) {

                PlayerManager.getController(0)?.getState()?.getSpeed()

            } else {

                null
            }

            if (savedSpeed != null) {

                // Find the index of the saved speed
                val savedIndex =
                    speeds.indexOfFirst { it.speedValue ==
                            savedSpeed.toFloat()
                    }

                // indexOfFirst uses exact float equality, so a stored speed that matches no entry
                // gives -1 and leaves both speedIndex and the player's rate unchanged.
                if (savedIndex >= 0) {

                    speedIndex.set(savedIndex)

                    Console.log("Loaded saved speed: ${savedSpeed.toFloat()} at position $savedIndex")

                    // Apply the speed to player
                    player?.setSpeed(savedSpeed.toFloat())

                    Console.log("Applied saved speed to player: ${savedSpeed.toFloat()}")
                }
            }

        } catch (e: Exception) {

            // A failure while restoring the speed is logged and setup continues.
            Console.error("Failed to load saved speed", e)
        }

        val bottomContainer = findViewById<View>(ResourceIds.id.bottom_container)

        bottomContainer?.setOnTouchListener { _, event ->

            Console.log("BOTTOM CONTAINER TOUCHED! action=${event.action}, x=${event.x}, y=${event.y}")

            false // Return false to allow normal touch processing
        }

        // Swipe-to-dismiss exists only when the layout has the swipe container.
        if (coverView != null) {

            swipeDismisser = SwipeTouchListener(coverView!!)

            swipeDismisser?.setListener(swipeListener)
        }

        // These stay disabled until postPlayControls and postBottomActions, called from
        // refreshState, enable them from the player's state.
        moreButton?.isEnabled = false
        speedButton?.isEnabled = false
        forwardButton?.isEnabled = false
        rewindButton?.isEnabled = false
        prevButton?.isEnabled = false
        nextButton?.isEnabled = false
        sleepButton?.isEnabled = false
        autoPlayButton?.isEnabled = false

        root?.setOnClickListener {

            Console.log("ROOT VIEW CLICKED")

            notifyClick()
        }

        root?.setOnTouchListener { _, event ->

            Console.log("ROOT VIEW TOUCHED! action=${event.action}, x=${event.x}, y=${event.y}")

            false // Let the event propagate
        }

        // Registered on each initViews call and unregistered in detachListeners, so playActions
        // gets events only between a reveal and a close.
        val broadcastManager = LocalBroadcastManager.getInstance(context)

        broadcastManager.registerReceiver(
            playEventsReceiver,
            playEventsReceiver.getFilter()
        )

        Console.log("Events receiver :: ON")

        infoButton?.isEnabled = false

        infoButton?.setOnClickListener {

            Console.log("Info clicked")

            player?.showInfo()
        }

        coverImage?.setOnClickListener {

            val p = player

            Console.log("Cover clicked :: Player: $p")

            // The cover click is handed to the player off the UI thread. The player is captured
            // first so the background task does not query the service again, and failures are
            // recorded rather than thrown.
            AsyncExecutor.runAsync(

                { AsyncExecutor.recordException(it) }
            ) {

                p?.onCoverClicked()
            }
        }

        seekBar?.isEnabled = false

        seekBar?.addOnSliderTouchListener(sliderListener)

        playButton?.setOnClickListener {

            Console.log("Play button clicked!")

            togglePlay()
        }

        forwardButton?.setOnClickListener {

            // Works in whole seconds: the position is divided by 1000 and the duration is used as
            // seconds. Example: position 95,400 with duration 110 gives cp 95 and np 125, clamped
            // to 110. A duration of 0 skips the clamp.
            val cp = (
                    player?.getPosition() ?: 0) / 1000
            val max = player?.duration ?: 0L

            var np = (cp + 30)
            if (max > 0 && np > max) {
                np = max.toInt()
            }

            Console.log("Seek to $np from $cp in of $max seconds")

            // The local position and the UI change only when the player reports that the seek
            // succeeded.
            if (player?.seekTo(np) == true) {

                positionMs.set(np.toLong())
                refreshState()
            }
        }

        // Same as forward, but steps back 15 seconds and clamps at 0, so cp 10 gives np 0; no
        // upper clamp is needed.
        rewindButton?.setOnClickListener {

            val cp = (
                    player?.getPosition() ?: 0) / 1000
            val max = player?.duration ?: 0L

            var np = (cp - 15)
            if (np < 0) {
                np = 0
            }

            Console.log("Seek to $np from $cp in of $max seconds")

            if (player?.seekTo(np) == true) {

                positionMs.set(np.toLong())
                refreshState()
            }
        }

        // Uses this file's PlayerBase.next extension; the UI refreshes only when a next item
        // existed and playItem accepted it.
        nextButton?.setOnClickListener {

            Console.log("Next track")

            player?.also { pl ->

                if (pl.next()) {

                    Console.log("Next track: OK")

                    refreshState()
                }
            }
        }

        // Uses this file's PlayerBase.previous extension; nothing is redrawn when there is no
        // earlier playlist item.
        prevButton?.setOnClickListener {

            Console.log("Prev track")

            player?.also { pl ->

                if (pl.previous()) {

                    Console.log("Prev track: OK")

                    refreshState()
                }
            }
        }

        // Builds a one-entry menu on each click; picking entry 0 shares the current item through
        // the player.
        moreButton?.setOnClickListener {

            Console.log("MORE :: CLICKED")

            val builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(QuizStringResources.string.more_title) + ":")

            val items = arrayOf<CharSequence>(
                context.getString(
                    QuizStringResources.string.share),
            )

            builder.setItems(items) { dialog, which ->

                dialog?.dismiss()

                when (which) {

                    0 -> {

                        Console.log("MORE :: SHARE CLICKED")

                        player?.share()
                    }

                    1 -> {

                        Console.log("MORE :: CHROMECAST CLICKED")

                        player?.cast()
                    }
                }
            }

            // Replaces whatever dialog is in the shared slot, so the more and sleep menus never
            // stack.
            dialog?.also { d ->

                if (d.isShowing) {
                    d.dismiss()
                }
            }

            dialog = builder.show()
        }

        // Cycles through speeds in order and wraps around. With four entries, index 3 increments
        // to 4, which exceeds size - 1 = 3, so the index returns to 0.
        speedButton?.setOnClickListener {

            Console.log("SPEED :: Bottom actions :: CLICKED")

            val newIndex = speedIndex.get().inc()
            val toSet = if (newIndex > speeds.size - 1) {

                0

            } else {

                newIndex
            }

            val speed = getSpeed(toSet)

            Console.log("SPEED :: Bottom actions :: TO SET: $speed")

            // speedIndex moves only when the player accepts the rate, so the label drawn by
            // postBottomActions stays in step with the player.
            if (player?.setSpeed(speed) == true) {

                speedIndex.set(toSet)

                // Save speed to settings (only for DefaultExoPlayer)
                try {

                    // Persists the choice only for DefaultExoPlayer, through controller 0, and
                    // releases that controller after writing; a failure is logged and does not
                    // undo the speed change.
                    if (player is DefaultExoPlayer) {

                        val btp = PlayerManager.getController(0)

                        btp?.getState()?.setSpeed(speed)

                        btp?.release()

                        Console.log("SPEED :: Bottom actions :: Speed saved to settings: $speed")
                    }

                } catch (e: Exception) {

                    Console.error("SPEED :: Bottom actions :: Failed to save speed", e)
                }

                refreshState()

                Console.log("SPEED :: Bottom actions :: SET: $speed")

            } else {

                Console.error("SPEED :: Bottom actions :: NOT SET")
            }

            Console.log("SPEED :: Bottom actions :: END")
        }

        Console.log("AUTOPLAY_DEBUG :: Setting up autoPlayButton click listener on $autoPlayButton")

        Console.log("Setting up autoPlayButton click listener on $autoPlayButton")

        Console.log("autoPlayButton properties: isEnabled=${autoPlayButton?.isEnabled}, isClickable=${autoPlayButton?.isClickable}, isFocusable=${autoPlayButton?.isFocusable}, visibility=${autoPlayButton?.visibility}")

        // DEBUG: Add touch listener to check if button receives touches
        autoPlayButton?.setOnTouchListener { _, event ->

            Console.log("AUTOPLAY_DEBUG :: autoPlayButton TOUCHED! action=${event.action}")

            Console.log("Bottom actions :: autoPlayButton TOUCHED! action=${event.action}, x=${event.x}, y=${event.y}")

            false // Let the click event continue
        }

        // Toggles autoplay and redraws either way, because postPlayControls shows next and
        // previous only while autoplay is on and postBottomActions redraws the toggle icon.
        autoPlayButton?.setOnClickListener {

            Console.log("AUTOPLAY_DEBUG :: Auto play CLICKED!!!")

            Console.log("Bottom actions :: Auto play CLICKED")

            val p = player

            Console.log("AUTOPLAY_DEBUG :: Player: $p")

            Console.log("Bottom actions :: Player is ${if (p == null) "NULL" else "available"}")

            if (p != null) {

                Console.log("AUTOPLAY_DEBUG :: Calling toggleAutoPlay()")

                val success = p.toggleAutoPlay()

                Console.log("AUTOPLAY_DEBUG :: toggleAutoPlay returned: $success")

                Console.log("Bottom actions :: toggleAutoPlay returned: $success")

                if (success) {

                    Console.log("AUTOPLAY_DEBUG :: Calling updateUI")

                    // Update UI immediately after successful toggle
                    Console.log("Bottom actions :: Calling updateUI")
                    refreshState()

                } else {

                    Console.log("AUTOPLAY_DEBUG :: toggleAutoPlay failed, still updating UI")

                    Console.log("Bottom actions :: toggleAutoPlay failed, still updating UI")

                    // Even if toggle fails, update UI to ensure consistency
                    refreshState()
                }
            } else {

                Console.log("AUTOPLAY_DEBUG :: Player is null!")

                Console.log("Bottom actions :: Player is null, cannot toggle autoplay")
            }
        }

        // Enable the auto play button
        autoPlayButton?.isEnabled = true
        // Unlike the other action buttons, autoplay is enabled as soon as its listener is set, and
        // postBottomActions keeps it enabled.
        autoPlayButton?.isClickable = true
        autoPlayButton?.isFocusable = true

        Console.log("AUTOPLAY_DEBUG :: autoPlayButton ENABLED: isEnabled=${autoPlayButton?.isEnabled}, isClickable=${autoPlayButton?.isClickable}")

        Console.log("autoPlayButton ENABLED after click listener setup: isEnabled=${autoPlayButton?.isEnabled}, isClickable=${autoPlayButton?.isClickable}")

        // Offers four durations in minutes taken from SleepTimerOption; the menu order must match
        // the enum order, because the chosen position indexes SleepTimerOption.entries directly.
        sleepButton?.setOnClickListener {

            Console.log("SLEEP :: CLICKED")

            val builder = AlertDialog.Builder(context)
            builder.setTitle(QuizStringResources.string.sleep_timer)

            val items = arrayOf<CharSequence>(
                context.getString(
                    QuizStringResources.string.sleep_in_minutes, SleepTimerOption.In_15.sleepValue.toString()
                ),
                context.getString(
                    QuizStringResources.string.sleep_in_minutes, SleepTimerOption.In_30.sleepValue.toString()
                ),
                context.getString(
                    QuizStringResources.string.sleep_in_minutes, SleepTimerOption.In_45.sleepValue.toString()
                ),
                context.getString(
                    QuizStringResources.string.sleep_in_minutes, SleepTimerOption.In_60.sleepValue.toString()
                ),
            )

            builder.setItems(items) { dialog, which ->

                dialog?.dismiss()

                // The guard ignores any position beyond the enum. Minutes are multiplied by 60
                // before they reach the player, so an option whose sleepValue is 15 sends 900.
                if (which < SleepTimerOption.entries.size) {

                    val sleepValue = SleepTimerOption.entries[which].sleepValue

                    Console.log("SLEEP :: To: $sleepValue")

                    player?.setSleepTimer(sleepValue * 60)
                }
            }

            dialog?.also { d ->

                if (d.isShowing) {
                    d.dismiss()
                }
            }

            dialog = builder.show()
        }

        // The hooks run last so subclasses can adjust controls that are already fully wired.
        initComponent()

        onInit()
    }

    /**
     * Links the binding to the view: on connection it casts the binder to
     * PlayerService.ServiceBinder and stores the service, after which the player property starts
     * returning a player.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, binder: IBinder) {

            Console.log("onServiceConnected")

            this@PlayerView.playerService = (binder as PlayerService.ServiceBinder).getService()
            playerService?.logHello()

            this@PlayerView.serviceBound.set(true)
        }

        override fun onServiceDisconnected(name: ComponentName?) {

            Console.log("onServiceDisconnected")

            // A disconnect clears only the reference and the bound flag; bindRequested stays set,
            // so a later unbindPlayerService still calls unbindService.
            this@PlayerView.playerService = null
            this@PlayerView.serviceBound.set(false)
        }
    }

    /**
     * The icon resources are open so subclasses can restyle them; by default replay uses the same
     * drawable as play.
     */
    protected open val icPlay = ResourceIds.drawable.ic_play

    protected open val icPause = ResourceIds.drawable.ic_pause

    protected open val icReplay = ResourceIds.drawable.ic_play

    /**
     * Pauses when the player reports playing, otherwise resumes or restarts playback. The
     * service's manual-pause flag is written before each player call, and only while a service is
     * connected.
     */
    protected open fun togglePlay() {

        Console.log("Toggle play :: START")

        player?.also { p ->

            val isPlaying = p.isPlaying()
            val position = p.getPosition()

            Console.log("Toggle play :: Player state: playing=$isPlaying, position=$position, ended=${ended.get()}, stopped=${stopped.get()}, paused=${paused.get()}")

            if (isPlaying) {

                Console.log("Toggle play :: TO PAUSE - calling PlayerService directly")
                // Use PlayerService's setManuallyPaused directly
                playerService?.also { service ->
                    service.setManuallyPaused(true)
                    Console.log("Toggle play :: Manual pause flag set to true")
                }
                p.pause()
                Console.log("Toggle play :: Pause called")

            } else {

                Console.log("Toggle play :: TO PLAY - calling PlayerService directly")
                // Use PlayerService's setManuallyPaused directly
                playerService?.also { service ->
                    service.setManuallyPaused(false)
                    Console.log("Toggle play :: Manual pause flag set to false")
                }

                // Check if we should RESUME playback or START fresh playback
                // - RESUME: Story paused mid-playback (not ended/stopped, position at least one second)
                // - START: Story needs to load (ended, stopped, or position below one second)
                val shouldResume = !ended.get() && !stopped.get() && position >= 1000

                if (shouldResume) {

                    Console.log("Toggle play :: Story was paused mid-playback (pos=$position) - calling resume()")
                    p.resume()

                } else {

                    Console.log("Toggle play :: Story needs to load (ended=${ended.get()}, stopped=${stopped.get()}, pos=$position) - calling play()")
                    val currentMedia = p.current()
                    Console.log("Toggle play :: Current media: ${currentMedia?.getIdentifier()}")

                    ended.set(false)
                    stopped.set(false)
                    paused.set(false)

                    val playResult = p.play()
                    Console.log("Toggle play :: Play result: $playResult")

                    if (!playResult) {

                        Console.error("Toggle play :: Failed to start playback!")
                    }
                }
            }
        } ?: run {
            Console.log("Toggle play :: Player is null - cannot toggle")
        }
    }

    /**
     * Seeks only when the drag ends, not while dragging. The slider value is treated as a fraction
     * of the duration, so 0.25 on a 200-second item seeks to 50. Nothing happens while the
     * duration is 0.
     */
    private val sliderListener = object : Slider.OnSliderTouchListener {

        override fun onStartTrackingTouch(slider: Slider) {
        }

        override fun onStopTrackingTouch(slider: Slider) {

            val seekVal = slider.value

            val max = player?.duration ?: 0L

            Console.log("On drag stop event :: START")

            if (max > 0) {

                val toSet = max * seekVal

                Console.log("On drag stop event :: $toSet / $max")

                player?.seekTo(toSet.toInt())
            }

            Console.log("On drag stop event :: END")
        }
    }

    /**
     * Target of the icon changes in postPlayControls; null means no icon is updated.
     */
    protected open val playIcon: ImageView?
        get() {

            if (playIconImage != null) {

                return playIconImage
            }

            return if (playButton is ImageView) {

                playButton as ImageView

            } else {

                null
            }
        }

    /**
     * Called from onDetachedFromWindow before releaseView; after it runs, player is null until
     * bindPlayerService connects again. Android raises IllegalArgumentException for a connection
     * it does not know.
     */
    protected open fun unbindPlayerService() {

        Console.log("Binding service :: OFF :: START")

        // Unbinding only happens after a binding was requested or a connection was reported. If
        // the system rejects the unbind, it is logged and the local state is cleared anyway.
        if (serviceBound.get() || bindRequested.get()) {

            Console.log("Binding service :: OFF :: UN-BINDING")

            try {

                context.unbindService(serviceConnection)

                Console.log("Binding service :: OFF :: UN-BOUND")

            } catch (e: IllegalArgumentException) {

                Console.warning(e.message)
            }

            playerService = null
            serviceBound.set(false)
            bindRequested.set(false)
        }

        Console.log("Binding service :: OFF :: END")
    }

    /**
     * The three Matcher methods delegate to the registry that the notify methods iterate.
     */
    override fun accept(subscriber: PlayerViewListener) {

        callbacks.accept(subscriber)
    }

    override fun receive(subscriber: PlayerViewListener) {

        callbacks.receive(subscriber)
    }

    override fun matches(subscriber: PlayerViewListener): Boolean {

        return callbacks.matches(subscriber)
    }

    /**
     * Teardown order: dismiss the shared dialog, hide the root and unwire controls through close,
     * then run destroyComponent.
     */
    protected open fun releaseView() {

        dialog?.also { d ->

            if (d.isShowing) {
                d.dismiss()
            }

            dialog = null
        }

        close()

        destroyComponent()
    }

    /**
     * Defaults to the current index. An index outside the list would throw, so the speed button
     * wraps the index before calling this.
     */
    private fun getSpeed(toSet: Int = speedIndex.get()): Float {

        val speedValue = speeds[toSet].speedValue

        Console.log("SPEED :: GET :: From position $toSet: $speedValue")

        return speedValue
    }

    /**
     * This order defines the cycling and the saved-speed lookup; index 0 is the initial value of
     * speedIndex.
     */
    private val speeds = listOf(
        PlaybackSpeed.Speed_1,
        PlaybackSpeed.Speed_125,
        PlaybackSpeed.Speed_175,
        PlaybackSpeed.Speed_2
    )

    /**
     * Computed on each read and never cached: every access asks the bound service, and argument or
     * state errors from it are logged and turned into null.
     */
    protected open val player: PlayerBase?
        get() = try {

            playerService?.getOrCreatePlayer()

        } catch (ex: IllegalArgumentException) {

            Console.warning(ex.message)
            null

        } catch (ex: IllegalStateException) {

            Console.warning(ex.message)
            null
        }

    /**
     * Only a completed dismiss matters here; it closes the view the same way the close method
     * does.
     */
    private val swipeListener = object :
        SwipeTouchListener.SwipeListener {

        override fun onSwipeStarted() {
        }

        override fun onSwipeDismissed() {

            Console.log("$description :: Swipe listener :: Dismissed")

            close()
        }

        override fun onSwipeReset() {
        }
    }

    /**
     * Root clicks are delivered to every listener as onPlayerViewAttached, with the tag onClick
     * passed to the registry.
     */
    private fun notifyClick() {

        callbacks.performOperation(object : ObserverAction<PlayerViewListener> {

            override fun perform(callback: PlayerViewListener) {

                callback.onPlayerViewAttached(this@PlayerView)
            }

        }, "onClick")
    }

    /**
     * Sent from detachListeners, and delivered as onPlayerViewReady.
     */
    private fun notifyClosed() {

        callbacks.performOperation(object : ObserverAction<PlayerViewListener> {

            override fun perform(callback: PlayerViewListener) {

                callback.onPlayerViewReady(this@PlayerView)
            }

        }, "onClosed")
    }

    /**
     * Sent from revealView after the root is shown, and delivered as onPlayerViewDetached.
     */
    private fun notifyOpened() {

        callbacks.performOperation(object : ObserverAction<PlayerViewListener> {

            override fun perform(callback: PlayerViewListener) {

                callback.onPlayerViewDetached(this@PlayerView)
            }

        }, "onOpened")
    }

    /**
     * Central redraw. Metadata is loaded in the background, the slider and time labels are posted
     * through Executor.UI, and the controls and bottom actions through AsyncExecutor.onUiThread,
     * so each part posts its own UI work.
     */
    private fun refreshState() {

        postMetadata()
        schedulePositionUpdate()
        postPlayControls()
        postBottomActions()
    }

    /**
     * Receives player events from playEventsReceiver. Each handler except onStop and onError drops
     * events tagged with another source's id; a null id, or no current source, lets the event
     * through.
     */
    protected val playActions: PlayerSessionCallback = object : PlayerSessionCallback {

        private val logTag = "Player view actions ::"

        override fun onSourceChanged(
            mediaSourceId: UUID?,
            copyright: String
        ) {
            // Only handle events for the current media source
            if (mediaSourceId != null) {
                val expectedId = currentPlayable?.getIdentifier()
                if (expectedId != null && mediaSourceId != expectedId) {
                    return
                }
            }
            Console.log("$logTag Copyright :: Length=${copyright.length}")
        }

        override fun onTagsChanged(
            mediaSourceId: UUID?,
            galleryItems: List<String>
        ) {
            // Only handle events for the current media source
            if (mediaSourceId != null) {
                val expectedId = currentPlayable?.getIdentifier()
                if (expectedId != null && mediaSourceId != expectedId) {
                    return
                }
            }
            Console.log("$logTag GALLERY :: Size=${galleryItems.size}")
        }

        // On this event the view records a stopped state: stopped is set, the other flags are
        // cleared, and the redraw shows the play icon and a slider at 0.
        override fun onPlay(mediaSourceId: UUID?) {
            // Only handle events for the current media source
            if (mediaSourceId != null) {
                val expectedId = currentPlayable?.getIdentifier()
                if (expectedId != null && mediaSourceId != expectedId) {
                    return
                }
            }
            stopped.set(true)
            ended.set(false)
            playing.set(false)
            paused.set(false)
            Console.log("$logTag STOPPED :: $mediaSourceId")
            refreshState()
        }

        // Updates only the slider and time labels, not the metadata or buttons.
        override fun onSeek(
            mediaSourceId: UUID?,
            position: Long
        ) {
            // Only handle events for the current media source
            if (mediaSourceId != null) {
                val expectedId = currentPlayable?.getIdentifier()
                if (expectedId != null && mediaSourceId != expectedId) {
                    return
                }
            }
            Console.log("$logTag POSITION :: $description :: $position")

            positionMs.set(position)
            schedulePositionUpdate()
        }

        // This handler marks the view as playing and redraws, then logs an error if the playlist
        // is empty or missing, without changing state.
        override fun onPause(mediaSourceId: UUID?) {
            // Only handle events for the current media source
            if (mediaSourceId != null) {
                val expectedId = currentPlayable?.getIdentifier()
                if (expectedId != null && mediaSourceId != expectedId) {
                    return
                }
            }
            playing.set(true)
            ended.set(false)
            paused.set(false)
            stopped.set(false)
            Console.log("$logTag $mediaSourceId :: PLAYING :: START")
            refreshState()

            val count = player?.getPlaylist()?.size ?: 0

            if (count == 0) {

                Console.error("$logTag $mediaSourceId :: PLAYING :: Playable items count: EMPTY")

            } else {

                Console.log("$logTag $mediaSourceId :: PLAYING :: Playable items count: $count")
            }
        }

        override fun onStop(mediaSourceId: UUID?) {
            Console.log("$logTag SKIPPED :: $mediaSourceId")
        }

        // Marks the view as paused and calls the onPaused hook before redrawing.
        override fun onReady(mediaSourceId: UUID?) {
            // Only handle events for the current media source
            if (mediaSourceId != null) {
                val expectedId = currentPlayable?.getIdentifier()
                if (expectedId != null && mediaSourceId != expectedId) {
                    return
                }
            }
            paused.set(true)
            ended.set(false)
            stopped.set(false)
            playing.set(false)
            Console.log("$logTag PAUSED :: $mediaSourceId")
            onPaused()
            refreshState()
        }

        // Errors from any source trigger a redraw without touching the flags.
        override fun onError(mediaSourceId: UUID?, error: Throwable?) {
            Console.log("$logTag ERROR :: $error")
            refreshState()
        }

        // Completion sets both ended and stopped, so postPlayControls shows the replay icon unless
        // the player still reports playing, and togglePlay will restart rather than resume.
        override fun onComplete(mediaSourceId: UUID?) {
            // Only handle events for the current media source
            if (mediaSourceId != null) {
                val expectedId = currentPlayable?.getIdentifier()
                if (expectedId != null && mediaSourceId != expectedId) {
                    return
                }
            }
            ended.set(true)
            stopped.set(true)
            paused.set(false)
            playing.set(false)
            Console.log("$logTag ENDED :: $mediaSourceId")
            positionMs.set(0)
            refreshState()
        }
    }

    /**
     * Built from PlayBroadcastEvents named Shared and this class; open so subclasses can supply
     * another receiver. registerReceiver and unregisterReceiver both use this same instance.
     */
    protected open val playEventsReceiver = PlayEventsReceiver(
        PlayBroadcastEvents("Shared"),
        playActions,
        javaClass
    )

    /**
     * Undoes the wiring done in initViews: unregisters the receiver, drops the click, swipe and
     * slider listeners, then tells listeners that the view closed. The touch listeners on the
     * root, the bottom container and the autoplay button stay attached.
     */
    private fun detachListeners() {

        val broadcastManager = LocalBroadcastManager.getInstance(context)

        broadcastManager.unregisterReceiver(playEventsReceiver)

        Console.log("Events receiver :: OFF")

        infoButton?.setOnClickListener(null)
        coverImage?.setOnClickListener(null)
        moreButton?.setOnClickListener(null)
        playButton?.setOnClickListener(null)
        speedButton?.setOnClickListener(null)
        forwardButton?.setOnClickListener(null)
        autoPlayButton?.setOnClickListener(null)
        rewindButton?.setOnClickListener(null)
        nextButton?.setOnClickListener(null)
        prevButton?.setOnClickListener(null)
        sleepButton?.setOnClickListener(null)
        coverView?.also {
            swipeDismisser?.setListener(null)
        }

        seekBar?.removeOnSliderTouchListener(sliderListener)

        notifyClosed()
    }

    /**
     * Receives getTitle and getSubTitle from postMetadata; subclasses can override it to show the
     * titles elsewhere.
     */
    protected open fun setTitles(bigTitle: String?, mainTitle: String?) {

        bigTitleText?.text = bigTitle
        this.mainTitle?.text = mainTitle
    }

    /**
     * Runs the whole show sequence on the UI thread: wiring, first redraw, clearing any swipe
     * offset, making the root visible, then notifying listeners.
     */
    fun revealView() {

        AsyncExecutor.onUiThread {

            initViews()

            refreshState()

            coverView?.translationY = 0f
            root?.visibility = VISIBLE

            notifyOpened()
        }
    }

    /**
     * Redraws the slider and time labels. The position from the player is in milliseconds and the
     * duration is multiplied by 1000, so both are in milliseconds here.
     */
    @SuppressLint("DefaultLocale")
    protected open fun schedulePositionUpdate() {

        Executor.UI.execute(Runnable {

            seekBar?.also { sb ->

                try {

                    // The slider is enabled while any state is known or a position was recorded,
                    // and a positionToSet above 0 also forces it on.
                    sb.isEnabled = stopped.get()
                            || playing.get()
                            || paused.get()
                            || positionMs.get() > 0

                    val positionToSet = this.positionToSet

                    // Values above the slider's valueTo are skipped instead of written, and any
                    // exception from the slider is logged.
                    if (positionToSet <= sb.valueTo) {

                        sb.setValue(positionToSet)
                    }

                    if (positionToSet > 0F) {

                        sb.isEnabled = true
                    }

                } catch (e: Exception) {

                    Console.error(e)
                }

                val position = player?.getPosition()
                val duration = player?.duration

                val durationMs = (duration ?: 0L) * 1000

                // Hours are shown only for items longer than one hour.
                val isDurationLongEnough = durationMs > (60 * 60 * 1000)

                val remaining = durationMs - (position ?: 0)

                // Example: position 3,725,000 gives 1 hour, 2 minutes and 5 seconds, shown as
                // 01:02:05 when the item is over an hour, or as 02:05 otherwise, where the hour is
                // dropped.
                val posHours = (position ?: 0) / (1000 * 60 * 60)
                val posMinutes = ((position ?: 0) - (posHours * 60 * 60 * 1000)) / (1000 * 60)
                val posSeconds = (((position ?: 0) - ((posHours * 3600 + posMinutes * 60) * 1000))) / 1000

                // Remaining time is the duration minus the position; for example, a 300-second
                // item at 125,000 leaves 175,000, shown as -02:55.
                val remainingHours = remaining / (1000 * 60 * 60)

                val remainingMinutes = (remaining - (remainingHours * 60 * 60 * 1000)) / (1000 * 60)

                val remainingSeconds = (remaining - ((remainingHours * 3600 + remainingMinutes * 60) * 1000)) / 1000

                val timeStart = if (isDurationLongEnough) {

                    "%02d:%02d:%02d".format(posHours, posMinutes, posSeconds)

                } else {

                    "%02d:%02d".format(posMinutes, posSeconds)
                }

                val timeEnd = if (isDurationLongEnough) {

                    "%02d:%02d:%02d".format(remainingHours, remainingMinutes, remainingSeconds)

                } else {

                    "%02d:%02d".format(remainingMinutes, remainingSeconds)
                }

                Console.log("Updating position :: Is long: $isDurationLongEnough / $position / $durationMs")

                positionText?.text = timeStart
                remainingText?.text = String.format("-%s", timeEnd)
            }
        })
    }

    /**
     * Fraction of the item played, in whole hundredths. The integer division runs first, so 30,000
     * of 120,000 gives 25 and then 0.25, while 29,999 truncates to 0.24. An unknown duration or a
     * missing position gives 0, and a stopped state forces 0.
     */
    protected val positionToSet: Float
        get() {

            val currentPosition = player?.getPosition()
            val duration = (player?.duration ?: 0L) * 1000

            Console.log("Position to set :: GET :: Current position: $currentPosition, Duration: $duration")

            var positionToSet = 0F

            currentPosition?.apply {

                if (currentPosition >= 0 && duration > 0) {

                    positionToSet = ((100 * currentPosition) / duration) / 100f
                }
            }

            // Ensure position is always 0 when stopped
            if (stopped.get()) {

                positionToSet = 0F
                Console.log("Position to set :: GET :: Stopped, resetting position to 0")
            }

            Console.log("Position to set :: GET :: Updating position: $positionToSet")

            return positionToSet
        }

    protected val ended: AtomicBoolean
        get() = endedFlag

    protected val paused: AtomicBoolean
        get() = pausedFlag

    protected val playing: AtomicBoolean
        get() = playingFlag

    protected val stopped: AtomicBoolean
        get() = stoppedFlag

    /**
     * False when the layout has no root.
     */
    val isRootVisible: Boolean
        get() {

            val r = root

            var visible = r != null

            if (visible) {

                visible = r?.visibility == VISIBLE
            }

            return visible
        }

    /**
     * Detaching from the window unbinds first and then releases, so close runs after the service
     * reference is already cleared.
     */
    override fun onDetachedFromWindow() {

        super.onDetachedFromWindow()

        val tag = "$description :: On detached from window ::"

        Console.log("$tag START")

        unbindPlayerService()

        Console.log("$tag Service unbound")

        releaseView()

        Console.log("$tag END")
    }

    /**
     * The layout is inflated here, after the view's own XML children, and the bind is requested
     * right away so the service can connect before open or startInit run.
     */
    override fun onFinishInflate() {

        super.onFinishInflate()

        val tag = "$description ::"

        Console.log("$tag On finish inflate")

        LayoutInflater
            .from(context)
            .inflate(layout, this, true)

        bindPlayerService()
    }

    /**
     * Shows the view, then requires a connected service; without one it logs an error and closes
     * again. The playing state is only logged.
     */
    override fun open() {

        val tag = "Open :: $description ::"

        Console.log("$tag START")

        revealView()

        playerService?.also {

            Console.log("$tag Service obtained")
        }

        if (playerService == null) {

            Console.error(IllegalArgumentException("$tag Service not obtained"))

            close()
            return
        }

        val p = player

        val isPlaying = p?.isPlaying() ?: false

        Console.log("$tag Player=${p != null}, Is playing: $isPlaying, Is bound: $serviceBound")
    }

    /**
     * Overridable layout that onFinishInflate inflates.
     */
    protected open val layout: Int
        get() = layoutRes

    protected open fun postMetadata() {

        AsyncExecutor.runAsync(

            { AsyncExecutor.recordException(it) }
        ) {

            val mediaSource = currentPlayable

            val title = mediaSource?.getTitle()
            val bigTitle = mediaSource?.getTitle()
            val mainTitle = mediaSource?.getSubTitle()
            val infoUrl = mediaSource?.getCopRight()
            val coverUrl = mediaSource?.getImageUrl()

            AsyncExecutor.onUiThread {

                infoButton?.also {

                    it.isEnabled = AsyncExecutor.isNotEmptyString(infoUrl)

                    if (AsyncExecutor.isEmptyString(infoUrl)) {

                        it.visibility = GONE

                    } else {

                        it.visibility = VISIBLE
                    }
                }

                coverImage?.also {

                    if (AsyncExecutor.isEmptyString(coverUrl)) {

                        it.visibility = INVISIBLE

                    } else {

                        loadCoverImage(it, coverUrl)

                        it.visibility = VISIBLE
                    }
                }

                titleText?.text = title
                setTitles(bigTitle, mainTitle)
            }
        }
    }

    /**
     * Icon priority: stopped without ended shows play, then playing shows pause, then ended shows
     * replay, else play. The seek buttons are always enabled here; next and previous follow the
     * player's hasNext and hasPrevious, and are visible only with autoplay on.
     */
    protected open fun postPlayControls() {

        AsyncExecutor.onUiThread {

            val isPlaying = player?.isPlaying() ?: false

            playIcon?.also { icon ->

                if (stopped.get() && !ended.get()) {

                    // Stopped - show play button
                    icon.setImageResource(icPlay)

                } else if (isPlaying) {

                    // Playing - show pause button
                    icon.setImageResource(icPause)

                } else if (ended.get()) {

                    // Ended - show replay button
                    icon.setImageResource(icReplay)

                } else {

                    // Default - show play button
                    icon.setImageResource(icPlay)
                }
            }

            forwardButton?.isEnabled = true
            rewindButton?.isEnabled = true
            nextButton?.isEnabled = player?.hasNext() ?: false
            prevButton?.isEnabled = player?.hasPrevious() ?: false

            if (player?.isAutoPlayOn() == true) {

                nextButton?.visibility = VISIBLE
                prevButton?.visibility = VISIBLE

            } else {

                nextButton?.visibility = GONE
                prevButton?.visibility = GONE
            }
        }
    }

    /**
     * Autoplay and sleep are always enabled; more needs a current source and speed needs active
     * playback. The autoplay toggle icon and the speed label are looked up by id on each call.
     */
    protected open fun postBottomActions() {

        AsyncExecutor.onUiThread {

            Console.log("AUTOPLAY_DEBUG :: updateBottomActions CALLED")

            Console.log("Bottom actions :: updateBottomActions CALLED")

            Console.log("Bottom actions :: autoPlayButton = $autoPlayButton")

            // These buttons are always enabled
            autoPlayButton?.isEnabled = true

            Console.log("Bottom actions :: autoPlayButton.isEnabled set to true")

            sleepButton?.isEnabled = true

            moreButton?.isEnabled = player?.current() != null
            speedButton?.isEnabled = player?.isPlaying() ?: false

            val isAutoPlayOn = player?.isAutoPlayOn() ?: false

            val autoPlayToggle = findViewById<ImageView>(ResourceIds.id.auto_play_toggle)

            Console.log("AUTOPLAY_DEBUG :: isAutoPlayOn = $isAutoPlayOn, autoPlayToggle = $autoPlayToggle")

            Console.log("Bottom actions :: Auto play toggle: $isAutoPlayOn")

            Console.log("Bottom actions :: autoPlayToggle view = $autoPlayToggle")

            if (isAutoPlayOn) {

                Console.log("AUTOPLAY_DEBUG :: Setting icon to ACTIVE")

                autoPlayToggle?.setImageResource(ResourceIds.drawable.accessibility_active)

            } else {

                Console.log("AUTOPLAY_DEBUG :: Setting icon to INACTIVE")

                autoPlayToggle?.setImageResource(ResourceIds.drawable.accessibility_inactive)
            }

            // The label resource comes from the speeds entry at the current index.
            val speedValue = speeds[speedIndex.get()].speedLabel

            findViewById<TextView>(ResourceIds.id.speed_label)?.also {

                it.text = context?.getString(speedValue)
            }
        }
    }

    /**
     * onPaused is called from the onReady handler; onResumed has no caller in this class.
     */
    protected open fun onPaused() = Unit

    protected open fun onResumed() = Unit

    /**
     * Hides the root and detaches listeners; playback and the service binding are left as they
     * are.
     */
    override fun close() {

        root?.visibility = GONE

        detachListeners()
    }

    /**
     * Loads the URL with Glide, rounding every corner to the cover_corner_radius dimension; errors
     * thrown while starting the load are logged.
     */
    protected open fun loadCoverImage(
        it: ImageView,
        s: String?
    ) {

        val radius = resources.getDimension(ResourceIds.dimen.cover_corner_radius).toInt()

        try {

            Glide
                .with(it)
                .load(s)
                .apply(

                    RequestOptions.bitmapTransform(
                        RoundedCornersTransformation(
                            radius,
                            0,
                            RoundedCornersTransformation.CornerType.ALL
                        )
                    )
                )
                .into(it)

        } catch (e: Exception) {

            Console.error(e)
        }
    }

    /**
     * Does not wait for playback: the view is revealed as soon as the service yields a player.
     */
    override fun openAsync(param: ResultHandler<PlayerBase>) {

        openWithCallback(param, false)
    }

    /**
     * By default waits until the player reports playing before it reveals the view and calls back;
     * with a null callback, errors are only logged.
     */
    fun openWithCallback(
        callback: ResultHandler<PlayerBase>? = null,
        waitForPlaying: Boolean = true
    ) {

        Console.log("Open on start :: START")

        val openOnStart = OpenOnStartCallback(
            "Open on start ::",
            waitForPlaying,
            this,
            callback
        )

        Console.log("Open on start :: GET PLAYER")

        startInit(openOnStart)
    }

    /**
     * For subclasses: clears the recorded position, which on its own no longer keeps the slider
     * enabled.
     */
    protected fun resetPosition() {

        positionMs.set(0L)
    }

    protected var bigTitle: TextView?
        get() = bigTitleText
        set(value) {
            bigTitleText = value
        }

    /**
     * Skips the bind when already connected. The bind call is posted to the UI thread, and
     * bindRequested is set just before it so that unbinding releases a pending bind; failures are
     * logged rather than thrown.
     */
    protected open fun bindPlayerService() {

        val resName = "$description :: ON"

        val tag = "Binding service :: $resName ::"

        if (serviceBound.get()) {

            Console.log("$tag Already bound to service")
            return
        }

        try {

            val intent = Intent(context, PlayerService::class.java)

            AsyncExecutor.onUiThread {

                try {

                    bindRequested.set(true)
                    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

                    Console.log("$tag Binding requested")

                } catch (e: Exception) {

                    Console.error(e)
                }
            }

        } catch (e: SecurityException) {

            Console.error(e)

        } catch (e: IllegalStateException) {

            Console.error(e)
        }
    }

    /**
     * Passes the startInit result on to the caller. On success it can wait for playback, then
     * reveals the view and reports the player; on failure it forwards or logs the error.
     */
    class OpenOnStartCallback<T : PlayerView>(

        private val logTag: String,
        private val waitForPlaying: Boolean,
        private val playerView: T,
        private val callback: ResultHandler<PlayerBase>?

    ) : ResultHandler<PlayerBase> {

        override fun onError(error: Throwable) {

            callback?.onError(error)

            if (callback == null) {

                Console.error(error)
            }

            Console.error("$logTag GET PLAYER :: FAILED")
        }

        override fun onSuccess(data: PlayerBase) {

            Console.log("$logTag GOT PLAYER: ${data.javaClass.name}")

            // With waitForPlaying, the loop spins and yields the thread until the player reports
            // playing; without it, the loop is skipped and the result is simply the current
            // playing state.
            val callable = Callable {

                if (data.isPlaying()) {

                    Console.log("$logTag CALLABLE :: START: Playing")

                } else {

                    Console.log("$logTag CALLABLE :: START: Not yet playing")
                }

                while (!data.isPlaying() && waitForPlaying) {

                    Thread.yield()
                }

                if (data.isPlaying() || !waitForPlaying) {

                    Console.log("$logTag CALLABLE :: END: Playing")

                } else {

                    Console.error("$logTag CALLABLE :: END: Not playing")
                }

                data.isPlaying()
            }

            Console.log("$logTag CALLABLE")

            // Without waiting, this counts as success even when the player is not playing; when
            // waiting and the player is not playing, the callback gets an IllegalStateException.
            if (AsyncExecutor.callSync(callable) || !waitForPlaying) {

                Console.log("$logTag CALLABLE :: SUCCESS")

                playerView.revealView()

                callback?.onSuccess(data)

            } else {

                val e = IllegalStateException("Play didn't happen")

                callback?.onError(e)

                if (callback == null) {

                    Console.error(e)
                }

                Console.error("$logTag CALLABLE :: FAILED")
            }
        }
    }

    /**
     * Turns the service's lifecycle completion into a result flag plus a latch release, so
     * startInit can block its background thread until initialize reports.
     */
    class InitCallback(
        private val result: Ref.BooleanRef,
        private val latch: CountDownLatch
    ) : LifecycleListener<Unit> {

        override fun onStart(
            restarting: Boolean,
            vararg args: Unit
        ) {
            // Initialization started
        }

        override fun onDone(
            isOk: Boolean,
            vararg args: Unit
        ) {
            // The result is written before countDown because the waiting thread reads it as soon
            // as await returns.
            result.element = isOk
            latch.countDown()
        }
    }

    /**
     * Runs service initialization on a background thread and waits up to 60 seconds for
     * InitCallback; on success the callback receives the result of getOrCreatePlayer. A timeout, a
     * failed start, a missing service or any exception becomes onError, as does an executor
     * refusing the task.
     */
    fun startInit(
        callback: ResultHandler<PlayerBase>
    ) {

        try {

            AsyncExecutor.runInBackground {

                try {

                    playerService?.also { service ->

                        val result = Ref.BooleanRef()
                        val latch = CountDownLatch(1)

                        service.initialize(InitCallback(result, latch))

                        val completed = latch.await(60, TimeUnit.SECONDS)
                        if (!completed) {

                            throw IllegalStateException("Initialization timed out")
                        }

                        if (!result.element) {

                            throw IllegalStateException("Initialization failed")
                        }

                        callback.onSuccess(service.getOrCreatePlayer())
                    }

                    // Without a connected service, the callback gets an IllegalArgumentException
                    // instead.
                    if (playerService == null) {

                        callback.onError(IllegalArgumentException("Service not obtained"))
                    }

                } catch (error: IllegalStateException) {

                    callback.onError(error)

                } catch (error: IllegalArgumentException) {

                    callback.onError(error)

                } catch (error: Exception) {

                    callback.onError(error)
                }
            }

        } catch (ex: RejectedExecutionException) {

            callback.onError(ex)
        }
    }
}

/**
 * Plays the player's next item; returns false when there is none or playItem refuses it.
 */
private fun PlayerBase.next(): Boolean = getNext()?.let { playItem(it) } ?: false

/**
 * Finds the current item in the playlist by equality and plays the one before it. Returns false
 * without a playlist, at index 0, or when the current item is not found and indexOf gives -1.
 */
private fun PlayerBase.previous(): Boolean {

    val items = getPlaylist() ?: return false
    val index = items.indexOf(current())

    return index > 0 && playItem(items[index - 1])
}
