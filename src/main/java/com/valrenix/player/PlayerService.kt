/*
 * Runs audio playback as an Android foreground service. A single player and media session are kept
 * in the companion object for the whole process. The service turns notification broadcasts, in-app
 * broadcasts, media-session callbacks, audio-focus changes and phone-call states into pause,
 * resume, seek, stop and volume calls on that player. Playback code reports each event through
 * startNotificationUpdates, which rebuilds the media notification, updates the session's metadata
 * and playback state, and saves or clears per-story positions in private preferences. User-driven
 * resumes request audio focus first and then a partial wake lock; stop and permanent focus loss
 * release both. The wasManuallyPaused flag is shared by all these paths and stops automatic
 * resumes from overriding a user pause.
 */
package com.valrenix.player

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.AudioAttributesCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.lifecycle.Initialization
import com.dalrovia.commons.lifecycle.LifecycleComponent
import com.dalrovia.commons.lifecycle.LifecycleListener
import com.dalrovia.commons.lifecycle.exception.NotInitializedException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.Manager
import com.dalrovia.commons.media.player.base.PlayerBase

import app.async.Mapper
import app.async.Supplier
import broadcast.BroadcastAction
import playback.PlayerBuilder
import app.callbacks.CallbackRegistry
import app.callbacks.ObserverAction
import common.R as CommonR
import app.context.ContextHandler
import holder.ControllerHolder
import app.player.PlayerController

import java.util.UUID
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Besides playback, the class takes part in a lifecycle scheme. initialize queues listeners and
 * completes them from the main executor, and createPlayer waits on that initialization before it
 * builds the shared player.
 */
class PlayerService : Service(), Manager, LifecycleComponent, Initialization<Unit> {

    /**
     * Set when a finished story is about to auto-play the next one. The next playing event sees it
     * and releases the transition wake lock, and releasing that lock clears this flag again.
     */
    private var storyTransition = false
    /**
     * Set once onStartCommand has attempted the placeholder foreground start, and cleared whenever
     * the foreground state is dropped. While it is true, later start commands skip posting the
     * placeholder notification.
     */
    private var foregroundActive = false
    /**
     * Set on the ringing or off-hook state and cleared on the following idle state; only the idle
     * branch reads it.
     */
    private var inCall = false
    private var audioFocusGranted = false
    /**
     * True after a user pause from the notification toggle or the session's onPause, and false
     * after a user play. While it is true, an audio-focus gain and the local PLAY broadcast do not
     * resume playback.
     */
    private var wasManuallyPaused = false
    private var telephonyManager: TelephonyManager? = null
    private var phoneStateListener: PhoneStateListener? = null
    private var audioManager: AudioManager? = null
    /**
     * Built once in requestAudioFocus and then kept. abandonAudioFocusRequest must receive the
     * same request object that was used to gain focus, so this field must not be rebuilt between a
     * request and its abandon.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Timed lock held only across the auto-play gap between two stories.
     */
    private var transitionWakeLock: PowerManager.WakeLock? = null
    /**
     * Untimed, non-reference-counted lock held for as long as playback runs. releaseWakeLock drops
     * it and sets the field to null, so the next acquire creates a fresh lock.
     */
    private var playerWakeLock: PowerManager.WakeLock? = null

    private val label = "Player :: Service ::"
    /**
     * True only while initializeService runs; initialize reads it so it does not post a second
     * initialization.
     */
    private val initializing = AtomicBoolean()
    /**
     * getWho returns a constant, so evaluating it during field initialization already yields the
     * final label.
     */
    private val initLabel: String = getWho() + " initialization"
    /**
     * Listeners waiting for initialization; both the success path and the failure path work
     * through this registry.
     */
    private val initCallbacks = CallbackRegistry<LifecycleListener<Unit>>(initLabel)
    /**
     * Each focus request built in requestAudioFocus sends its changes through this listener to
     * handleAudioFocusChange.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange: Int ->
        handleAudioFocusChange(focusChange)
    }

    /**
     * Handles the broadcasts fired by the notification buttons; onCreate registers it for
     * TOGGLE_PLAY, STOP, FORWARD and BACKWARD. Each branch does nothing when the shared player is
     * null, apart from the logging in the toggle branch.
     */
    private val remoteActionsReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            intent?.let {

                when (it.action) {

                    BroadcastAction.BROADCAST_ACTION_STOP.getAction() -> {

                        Console.log("Remote actions receiver :: STOP")

                        // STOP here differs from the local handler: when nothing is playing, it
                        // removes the notification and leaves the foreground state. The
                        // notification's delete intent sends this action, so swiping away a paused
                        // notification ends up here.
                        player?.let { nonNullPlayer ->

                            if (nonNullPlayer.isPlaying()) {

                                // The wake lock is released before stopping and focus is abandoned
                                // after, so no lock remains for a stopped player.
                                releaseWakeLock()
                                nonNullPlayer.stop()
                                abandonAudioFocus()

                            } else {

                                stopNotificationService()
                            }
                        }
                    }

                    BroadcastAction.BROADCAST_ACTION_FORWARD.getAction() -> {

                        Console.log("Remote actions receiver :: FORWARD")

                        player?.let { nonNullPlayer ->

                            val currentTimeMs = nonNullPlayer.getCurrentPosition()
                            // The position arrives in milliseconds and is truncated to whole
                            // seconds, while getDuration is treated as seconds everywhere in this
                            // class.
                            val currentTimeSeconds = currentTimeMs / 1000
                            val durationSeconds = nonNullPlayer.getDuration()
                            
                            // Forward 30 seconds
                            val forwardSeconds = 30
                            // Example: at 100 500 ms the start is 100 s and the target 130 s. With
                            // a 120 s duration, the check below clamps the target to 120, the end
                            // of the story.
                            var seekToSeconds = currentTimeSeconds + forwardSeconds

                            // Ensure we don't seek beyond the duration
                            if (seekToSeconds > durationSeconds) {

                                seekToSeconds = durationSeconds.toInt()
                            }

                            Console.log("Remote actions receiver :: Seek to $seekToSeconds from $currentTimeSeconds in of $durationSeconds seconds")

                            // seekTo takes whole seconds and reports whether it succeeded; a
                            // failed seek is neither logged nor retried.
                            if (nonNullPlayer.seekTo(seekToSeconds)) {

                                Console.log("Remote actions receiver :: Seek to $seekToSeconds done")
                            }
                        }
                    }

                    BroadcastAction.BROADCAST_ACTION_BACKWARD.getAction() -> {

                        Console.log("Remote actions receiver :: BACKWARD")

                        player?.let { nonNullPlayer ->

                            val currentTimeMs = nonNullPlayer.getCurrentPosition()
                            val currentTimeSeconds = currentTimeMs / 1000
                            val durationSeconds = nonNullPlayer.getDuration()
                            
                            // Rewind 15 seconds
                            val rewindSeconds = 15
                            // Example: at 9 800 ms the start is 9 s, and 9 − 15 = −6. The check
                            // below clamps that to 0. No upper clamp is needed when rewinding.
                            var seekToSeconds = currentTimeSeconds - rewindSeconds

                            // Ensure we don't seek before the beginning
                            if (seekToSeconds < 0) {

                                seekToSeconds = 0
                            }

                            Console.log("Remote actions receiver :: Seek to $seekToSeconds from $currentTimeSeconds in of $durationSeconds seconds")

                            if (nonNullPlayer.seekTo(seekToSeconds)) {

                                Console.log("Remote actions receiver :: Seek to $seekToSeconds done")
                            }
                        }
                    }
                    BroadcastAction.BROADCAST_ACTION_TOGGLE_PLAY.getAction() -> {

                        Console.log("Remote actions receiver :: TOGGLE PLAY - received broadcast")
                        Console.log("Remote actions receiver :: Player: $player")
                        Console.log("Remote actions receiver :: Player isPlaying: ${player?.isPlaying()}")

                        // The branch follows the player's current isPlaying state, so repeated
                        // taps alternate between pause and resume.
                        player?.let { nonNullPlayer ->

                            if (nonNullPlayer.isPlaying()) {

                                Console.log("Remote actions receiver :: Currently playing - pausing")
                                releaseWakeLock()
                                // Marking the pause as manual stops a later audio-focus gain or
                                // local PLAY broadcast from starting playback again.
                                setManuallyPaused(true)
                                Console.log("Remote actions receiver :: Toggle play pause - wasManuallyPaused set to true")
                                nonNullPlayer.pause()
                                Console.log("Remote actions receiver :: Pause called")

                                // Update MediaSession state
                                val currentDurationSeconds = nonNullPlayer.getDuration()
                                // Duration is converted from seconds to the milliseconds the
                                // session expects; for example, 300 s becomes 300 000 ms.
                                val currentDurationMs = currentDurationSeconds * 1000
                                updatePlaybackState(false, nonNullPlayer.getCurrentPosition().toLong(), currentDurationMs)

                            } else {

                                Console.log("Remote actions receiver :: Currently not playing - starting")

                                // Request audio focus before playing
                                if (requestAudioFocus()) {

                                    acquirePlayerWakeLock()
                                    setManuallyPaused(false)
                                    Console.log("Remote actions receiver :: Toggle play start - wasManuallyPaused set to false")
                                    nonNullPlayer.resume()
                                    Console.log("Remote actions receiver :: Resume called")

                                    // Update MediaSession state
                                    val currentDurationSeconds = nonNullPlayer.getDuration()
                                    val currentDurationMs = currentDurationSeconds * 1000
                                    updatePlaybackState(true, nonNullPlayer.getCurrentPosition().toLong(), currentDurationMs)

                                } else {

                                    Console.log("Remote actions receiver :: Failed to get audio focus for play/pause toggle")
                                }
                            }

                        } ?: run {

                            Console.log("Remote actions receiver :: Player is null - cannot toggle")
                        }
                    }
                    else -> {

                        Console.log("Remote actions receiver :: UNKNOWN: ${it.action}")
                    }
                }
            }
        }
    }

    /**
     * Receives in-app broadcasts sent through LocalBroadcastManager, so only code in this process
     * can deliver them.
     */
    private val localRemoteActionsReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            intent?.let {

                when (it.action) {

                    BroadcastAction.BROADCAST_ACTION_CLEAR.getAction() -> {

                        Console.log("Remote actions receiver :: CLEAR")

                        // CLEAR drops the wake lock and focus and resets the player, but leaves
                        // the notification, the session and the foreground state as they are.
                        releaseWakeLock()
                        abandonAudioFocus()
                        player?.reset()
                    }

                    BroadcastAction.BROADCAST_ACTION_PLAY.getAction() -> {

                        Console.log("Remote actions receiver :: PLAY - wasManuallyPaused: $wasManuallyPaused")

                        // Only allow play if user hasn't manually paused
                        if (!wasManuallyPaused) {

                            if (requestAudioFocus()) {

                                acquirePlayerWakeLock()
                                Console.log("Remote actions receiver :: Audio focus and wake lock acquired for PLAY action")

                            } else {

                                Console.log("Remote actions receiver :: Failed to get audio focus for PLAY action")
                                // This return leaves onReceive itself, so no player call is made
                                // without focus; the wake lock is only taken on success.
                                return
                            }

                            player?.let { nonNullPlayer ->

                                if (nonNullPlayer.isPaused()) {

                                    setManuallyPaused(false)
                                    Console.log("Remote actions receiver :: PLAY action - calling resume() to preserve progress")
                                    nonNullPlayer.resume()
                                    Console.log("Remote actions receiver :: PLAY action executed - resumed playback")

                                } else {

                                    Console.log("Remote actions receiver :: PLAY action - already playing")
                                }
                            }
                        } else {

                            Console.log("Remote actions receiver :: PLAY action ignored - was manually paused")
                        }
                    }

                    BroadcastAction.BROADCAST_ACTION_MUTE_NONE.getAction() -> {

                        Console.log("Remote actions receiver :: MUTE :: NONE")

                        player?.let { nonNullPlayer ->

                            if (nonNullPlayer.isPlaying()) {

                                nonNullPlayer.setVolume(1.0f)
                            }
                        }
                    }

                    BroadcastAction.BROADCAST_ACTION_MUTE_FULL.getAction() -> {

                        Console.log("Remote actions receiver :: MUTE :: FULL")

                        player?.let { nonNullPlayer ->

                            if (nonNullPlayer.isPlaying()) {

                                nonNullPlayer.setVolume(0f)
                            }
                        }
                    }

                    BroadcastAction.BROADCAST_ACTION_MUTE_HALF.getAction() -> {

                        Console.log("Remote actions receiver :: MUTE :: HALF")

                        player?.let { nonNullPlayer ->

                            if (nonNullPlayer.isPlaying()) {

                                // 0.3 is the same level the focus handler uses for ducking.
                                nonNullPlayer.setVolume(0.3f)
                            }
                        }
                    }

                    BroadcastAction.BROADCAST_ACTION_STOP.getAction() -> {

                        Console.log("Remote actions receiver :: STOP")

                        player?.let { nonNullPlayer ->

                            if (nonNullPlayer.isPlaying()) {

                                releaseWakeLock()
                                nonNullPlayer.stop()
                                abandonAudioFocus()
                            }
                        }
                    }
                    else -> {

                        Console.log("Remote actions receiver :: UNKNOWN: ${it.action}")
                    }
                }
            }
        }
    }

    private val terminationReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            intent?.let {

                // The action string is compared directly; the filter registered in onCreate
                // already limits deliveries to this action.
                if (it.action == "com.dalrovia.commons.application.OnClearFromRecentService") {

                    Console.log("$label On clear from recent service :: ON ACTION :: START")

                    // Stop media and clear notifications when app is swiped away
                    stopMediaAndClearNotifications("app cleared from recents")

                    Console.log("$label On clear from recent service :: ON ACTION :: END")
                }
            }
        }
    }

    /**
     * Receives transport commands for the media session, such as lock-screen, headset and system
     * media controls. postMediaNotification attaches it with a main-looper handler.
     */
    private val mediaSessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            // Same order as the notification toggle: focus first, then the wake lock, then
            // clearing the manual-pause flag. Without focus, nothing changes.
            if (requestAudioFocus()) {
                acquirePlayerWakeLock()
                setManuallyPaused(false) // Set this so the resume is allowed
                Console.log("$label MediaSession onPlay - calling resume() to preserve progress")
                // Use resume to keep progress
                player?.resume()
                refreshPlaybackState()
            } else {
                Console.log("$label Failed to get audio focus, not starting playback")
            }
        }

        // Mirrors the notification pause: the lock is released, the pause is marked manual, and
        // the session state is set to paused at the current position.
        override fun onPause() {
            releaseWakeLock()
            setManuallyPaused(true)
            Console.log("$label MediaSession onPause - wasManuallyPaused set to true")
            player?.pause()
            
            // Update MediaSession state
            val currentDurationSeconds = player?.getDuration() ?: 0L
            val currentDurationMs = currentDurationSeconds * 1000
            val currentPositionMs = player?.getCurrentPosition()?.toLong() ?: 0L
            updatePlaybackState(false, currentPositionMs, currentDurationMs)
            refreshPlaybackState()
        }

        // Stop ends with stopNotificationService, which keeps the foreground state if the player
        // still reports playing.
        override fun onStop() {
            releaseWakeLock()
            player?.stop()
            abandonAudioFocus()
            stopNotificationService()
        }
        
        override fun onSeekTo(pos: Long) {
            Console.log("$label MediaSession onSeekTo - pos: $pos, wasManuallyPaused: $wasManuallyPaused")
            
            // Simply seek without any state changes
            player?.seekTo((pos / 1000).toInt())
            
            Console.log("$label MediaSession onSeekTo - seek completed, state preserved")
        }
        
        // updatePlaybackState advertises next and previous, so system controls show those buttons.
        // Here they map to seeks within the current story, 30 s forward and 15 s back, not to
        // another story.
        override fun onSkipToNext() {
            Console.log("$label MediaSession: onSkipToNext called")
            
            player?.let { nonNullPlayer ->
                val currentTimeMs = nonNullPlayer.getCurrentPosition()
                val currentTimeSeconds = (currentTimeMs / 1000).toInt()
                val durationSeconds = nonNullPlayer.getDuration()
                
                // Forward 30 seconds (consistent with notification behavior)
                val forwardSeconds = 30
                var seekToSeconds = currentTimeSeconds + forwardSeconds
                
                // Ensure we don't seek beyond the duration
                if (seekToSeconds > durationSeconds) {
                    seekToSeconds = durationSeconds.toInt()
                }
                
                Console.log("$label MediaSession: Seeking from $currentTimeSeconds to $seekToSeconds (30s forward)")
                
                if (nonNullPlayer.seekTo(seekToSeconds)) {
                    Console.log("$label MediaSession: Seek to $seekToSeconds done")
                }
            }
        }
        
        override fun onSkipToPrevious() {
            Console.log("$label MediaSession: onSkipToPrevious called")
            
            player?.let { nonNullPlayer ->
                val currentTimeMs = nonNullPlayer.getCurrentPosition()
                val currentTimeSeconds = (currentTimeMs / 1000).toInt()
                val durationSeconds = nonNullPlayer.getDuration()
                
                // Rewind 15 seconds (consistent with notification behavior)
                val rewindSeconds = 15
                var seekToSeconds = currentTimeSeconds - rewindSeconds
                
                // Ensure we don't seek before the beginning
                if (seekToSeconds < 0) {
                    seekToSeconds = 0
                }
                
                Console.log("$label MediaSession: Seeking from $currentTimeSeconds to $seekToSeconds (15s backward)")
                
                if (nonNullPlayer.seekTo(seekToSeconds)) {
                    Console.log("$label MediaSession: Seek to $seekToSeconds done")
                }
            }
        }
    }
    
    /**
     * Runs the title and progress callbacks on the calling thread, then passes the notification
     * and session work to AsyncExecutor. When the companion holds no instance, nothing is updated.
     */
    private fun updateNotification(
        getTitle: Supplier<String>,
        getMainTitle: Supplier<String>,
        getProgress: Mapper<Int, Long>,
        newPosition: Long,
        action: String
    ) {
        // Only IllegalStateException is caught here; other exceptions reach the error handler set
        // up by startNotificationUpdates.
        try {

            val nonNullService = ServiceHolder.getServiceOrNull()

            if (nonNullService != null) {

                val notificationLabel = "$label Notification ::"
                val finalTitle = getTitle.supply()
                val finalMainTitle = getMainTitle.supply()
                // getProgress maps the position to the value later drawn against a maximum of 100,
                // and the result is narrowed to Int.
                val progress = getProgress.map(newPosition).toInt()

                Console.log("$notificationLabel Progress Debug: newPosition=$newPosition, progress=$progress, duration=${player?.getDuration()}")

                // Titles and progress are captured before the async hop, so the posted
                // notification shows the values at call time.
                AsyncExecutor.runAsync {

                    postMediaNotification(
                        nonNullService,
                        this@PlayerService,
                        notificationLabel,
                        action,
                        finalTitle,
                        finalMainTitle,
                        newPosition,
                        progress
                    )
                }

            } else {

                Console.log("$label Service context is null, skipping notification update")
            }

        } catch (e: IllegalStateException) {

            Console.error(e)
        }
    }

    /**
     * Builds and posts the media notification for one playback event and keeps the media session
     * in step. serviceContext is the companion's registered instance and supplies resources,
     * intents and the session; service receives the foreground and dismiss calls and owns the
     * session callback.
     */
    private fun postMediaNotification(
        serviceContext: PlayerService,
        service: PlayerService,
        label: String,
        action: String,
        title: String,
        message: String,
        newPosition: Long,
        progress: Int
    ) {
        val icon = CommonR.drawable.ic_media_notification
        val loadedIcon = BitmapFactory.decodeResource(serviceContext.resources, icon)
        // All four PendingIntents use request code 0. They remain distinct because their intents
        // carry different actions, and the action is part of PendingIntent matching.
        val backwardPending = PendingIntent.getBroadcast(
            serviceContext,
            0,
            Intent(BroadcastAction.BROADCAST_ACTION_BACKWARD.getAction()),
            PendingIntent.FLAG_IMMUTABLE
        )
        val playPausePending = PendingIntent.getBroadcast(
            serviceContext,
            0,
            Intent(BroadcastAction.BROADCAST_ACTION_TOGGLE_PLAY.getAction()),
            PendingIntent.FLAG_IMMUTABLE
        )
        val forwardPending = PendingIntent.getBroadcast(
            serviceContext,
            0,
            Intent(BroadcastAction.BROADCAST_ACTION_FORWARD.getAction()),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Swiping the notification away sends STOP to the notification receiver, which removes the
        // notification when nothing is playing.
        val deletePending = PendingIntent.getBroadcast(
            serviceContext,
            0,
            Intent(BroadcastAction.BROADCAST_ACTION_STOP.getAction()),
            PendingIntent.FLAG_IMMUTABLE
        )
        
        // Initialize MediaSession if needed - only once
        try {
            // The session lives in the companion and is created lazily here.
            // stopMediaAndClearNotifications and onDestroy release it and set it to null, so the
            // next update builds a fresh one.
            if (mediaSession == null) {
                mediaSession = MediaSessionCompat(serviceContext, MEDIA_SESSION_TAG).apply {
                    // These flags let the session receive media-button and transport-control
                    // events, which then reach mediaSessionCallback.
                    setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or 
                            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
                    
                    // Set the callback to handle media button events, delivered on the main thread
                    setCallback(service.mediaSessionCallback, Handler(Looper.getMainLooper()))
                    
                    // Activate the MediaSession
                    isActive = true
                    
                    Console.log("$label MediaSession: Created and activated with callback")
                }
            }
        } catch (e: Exception) {

            // A failed session setup is only logged; the notification is still built, with a null
            // session token.
            AsyncExecutor.logError(e)
        }
        
        // Get localized strings
        val playLabel = serviceContext.getString(CommonR.string.play)
        val pauseLabel = serviceContext.getString(CommonR.string.pause)
        val forwardLabel = serviceContext.getString(CommonR.string.forward)
        val backwardLabel = serviceContext.getString(CommonR.string.backward)
        
        // Create MediaStyle bound to the MediaSession
        val mediaStyle = MediaStyle()
            .setMediaSession(mediaSession?.sessionToken)
            .setShowActionsInCompactView(0, 1, 2) // Show all 3 buttons in compact view
            .setShowCancelButton(true) // Show cancel button
        
        // Check if we need to create the notification channel manually
        val notificationManager = service.getNotificationManager(serviceContext)
        val existingChannel = notificationManager?.getNotificationChannel(MEDIA_CHANNEL_ID)
        
        // On Android 8 and later a notification needs its channel to exist, so the channel is
        // created here when missing. This covers updates that arrive before onStartCommand has
        // created it.
        if (null == existingChannel) {
            
            Console.log("$label CHANNEL :: CREATING")
            
            // Low importance, with sound, vibration, lights and badge turned off, keeps the
            // frequent progress updates silent.
            val channel = NotificationChannel(
                MEDIA_CHANNEL_ID,
                "Media Playback",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Media playback controls"
                enableLights(false)
                enableVibration(false)
                setSound(null, null)
                setShowBadge(false)
            }
            
            notificationManager?.createNotificationChannel(channel)
            
            Console.log("$label CHANNEL :: CREATED")
            
        } else {
            
            Console.log("$label CHANNEL :: EXISTS")
        }

        // action is matched against the event names held by the shared PlayBroadcastEvents; an
        // action that matches none of them posts nothing.
        when (action) {

            // The playing event takes the wake lock and focus, ends any story transition,
            // refreshes the session, and posts the notification with a pause button.
            sharedState.playingAction -> {

                Console.log("$label ON")

                // Ensure player wake lock is acquired (persistent until playback stops)
                acquirePlayerWakeLock()

                // Ensure audio focus is maintained while playing
                if (!audioFocusGranted) {

                    requestAudioFocus()
                }

                // Check if this was a story transition completion
                if (storyTransition) {

                    Console.log("$label Story transition completed, releasing transition wake lock")
                    releaseTransitionWakeLock()
                }

                // Continue even when notifications are disabled - MediaStyle notifications might still work
                if (notificationManager?.areNotificationsEnabled() != true) {

                    Console.log("$label Notifications disabled, but MediaStyle notifications should still work")
                }

                // Update MediaSession metadata and state with duration
                val duration = player?.getDuration() ?: 0L
                // The player reports seconds and the session expects milliseconds; for example,
                // 245 s gives 245 000.
                val durationMs = duration * 1000
                
                Console.log("$label MediaSession Debug: newPosition=$newPosition, currentPositionMs=$newPosition, duration=$duration, durationMs=$durationMs")
                
                updateMediaMetadata(title, message, loadedIcon)
                updatePlaybackState(true, newPosition, durationMs)

                // Build notification based on playback state
                val notificationBuilder = NotificationCompat.Builder(serviceContext, MEDIA_CHANNEL_ID)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setLargeIcon(loadedIcon)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(R.drawable.ic_backward, backwardLabel, backwardPending)
                    .addAction(android.R.drawable.ic_media_pause, pauseLabel, playPausePending)
                    .addAction(R.drawable.ic_forward, forwardLabel, forwardPending)
                    .setSound(null) // No sound
                    .setOngoing(true) // Mark as ongoing
                    .setOnlyAlertOnce(true) // Alert only once
                    .setStyle(mediaStyle)

                // Add progress indicator
                notificationBuilder.setProgress(100, progress, false)

                // Add delete intent
                notificationBuilder.setDeleteIntent(deletePending)

                val notification = notificationBuilder.build()

                // Each post goes through startForeground with the same NOTIFICATION_ID. This
                // replaces the previous notification and keeps the service in the foreground.
                service.startForegroundNotification(notification)
            }

            // The stop event only saves the position; the notification, the session and the
            // foreground state are left as they are.
            sharedState.stopAction -> {

                Console.log("$label OFF - STOP")

                // Save current playback position before stopping
                try {

                    // The story id comes from the player's current source; with no source or no
                    // id, nothing is saved.
                    val currentMedia = player?.getSource()
                    val currentStoryId = currentMedia?.getIdentifier()
                    
                    if (currentStoryId != null) {

                        savePlaybackPosition(currentStoryId, newPosition)
                    }

                } catch (e: Exception) {

                    AsyncExecutor.logError(e)
                }
            }

            // The error event removes the notification before saving the position.
            // dismissNotification keeps the foreground state when the player still reports
            // playing.
            sharedState.errorAction -> {

                Console.log("$label OFF - ERROR")
                
                // When there's an error, keep the service running but hide notification
                service.stopNotificationService()
                
                // Save position even on error
                try {

                    val currentMedia = player?.getSource()
                    val currentStoryId = currentMedia?.getIdentifier()
                    
                    if (currentStoryId != null) {

                        savePlaybackPosition(currentStoryId, newPosition)
                    }

                } catch (e: Exception) {

                    AsyncExecutor.logError(e)
                }
            }

            // The ended event clears the finished story's saved position, so it starts from 0 next
            // time. It then chooses between bridging to the next story and shutting playback down.
            sharedState.endedAction -> {

                Console.log("$label OFF - STORY ENDED")
                
                // Clear saved progress for completed story
                try {

                    val currentMedia = player?.getSource()
                    val currentStoryId = currentMedia?.getIdentifier()
                    
                    if (currentStoryId != null) {

                        clearSavedProgress(currentStoryId)
                    }

                } catch (e: Exception) {

                    AsyncExecutor.logError(e)
                }
                
                // Check if player will handle auto-playing next story
                val shouldAutoPlay = try {

                    val currentPlayer = player

                    // Check if player will auto-play next story
                    currentPlayer?.isAutoPlayOn() == true && currentPlayer.hasNext()

                } catch (e: Exception) {

                    AsyncExecutor.logError(e)

                    false
                }
                
                if (shouldAutoPlay) {
                    
                    Console.log("$label Auto-play will continue, keeping notification active")

                    // Mark the transition so the next ON releases the transition wake lock
                    storyTransition = true

                    acquireTransitionWakeLock()

                    try {

                        // Force immediate foreground promotion
                        val transitionNotification = buildNotification("Preparing next story...")

                        // A plain placeholder replaces the media notification under the same id,
                        // so the service stays in the foreground while the next story loads.
                        startForeground(
                            NOTIFICATION_ID,
                            transitionNotification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        )

                        Console.log("$label Story Transition: Service forced to foreground")

                    } catch (e: Exception) {

                        AsyncExecutor.logError(e)
                    }
                    
                    // Keep notification visible during transition
                    return
                }
                
                // Only remove notification if NO auto-play
                Console.log("$label Playback finished - removing notification (auto-play off or playlist completed)")
                // With no next story, the wake lock and focus are released and the notification
                // removed. The session is then set to paused at position 0 with duration 0.
                releaseWakeLock()
                abandonAudioFocus()
                service.stopNotificationService()
                
                // Also clear MediaSession state when stopping
                try {

                    updatePlaybackState(false, 0, 0)

                } catch (e: Exception) {

                    AsyncExecutor.logError(e)
                }
            }

            // The progress event rebuilds the notification like the playing event, but leaves the
            // wake lock, focus and transition lock alone.
            sharedState.progressAction -> {

                Console.log("$label PROGRESS")
                
                // Update MediaSession state with current position and duration
                val duration = player?.getDuration() ?: 0L
                val durationMs = duration * 1000
                
                // Update both metadata and state
                updateMediaMetadata(title, message, loadedIcon)
                updatePlaybackState(true, newPosition, durationMs)

                // Build notification based on playback state
                val notificationBuilder = NotificationCompat.Builder(serviceContext, MEDIA_CHANNEL_ID)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setLargeIcon(loadedIcon)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(R.drawable.ic_backward, backwardLabel, backwardPending)
                    .addAction(android.R.drawable.ic_media_pause, pauseLabel, playPausePending)
                    .addAction(R.drawable.ic_forward, forwardLabel, forwardPending)
                    .setSound(null)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setStyle(mediaStyle)

                // Add progress indicator
                notificationBuilder.setProgress(100, progress, false)

                // Add delete intent
                notificationBuilder.setDeleteIntent(deletePending)

                val notification = notificationBuilder.build()

                service.startForegroundNotification(notification)

                // Save current playback position periodically (only during actual playback)
                try {

                    val currentMedia = player?.getSource()
                    val currentStoryId = currentMedia?.getIdentifier()
                    
                    // The newPosition > 0 test stops a zero position, such as one reported at the
                    // start of a story, from overwriting a saved one.
                    if (currentStoryId != null && newPosition > 0) {

                        savePlaybackPosition(currentStoryId, newPosition)
                    }

                } catch (e: Exception) {

                    AsyncExecutor.logError(e)
                }
            }

            // The paused event keeps the notification ongoing and in the foreground but swaps in
            // the play icon, and the session state becomes paused.
            sharedState.pausedAction -> {

                Console.log("$label PAUSED")
                
                // Update MediaSession state when paused
                updateMediaMetadata(title, message, loadedIcon)
                
                // Update playback state when paused (but keep notification visible)
                updatePlaybackState(false, newPosition, (player?.getDuration() ?: 0L) * 1000)

                // Build notification based on playback state
                val notificationBuilder = NotificationCompat.Builder(serviceContext, MEDIA_CHANNEL_ID)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setLargeIcon(loadedIcon)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(R.drawable.ic_backward, backwardLabel, backwardPending)
                    .addAction(android.R.drawable.ic_media_play, playLabel, playPausePending)
                    .addAction(R.drawable.ic_forward, forwardLabel, forwardPending)
                    .setSound(null)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setStyle(mediaStyle)

                // Add progress indicator
                notificationBuilder.setProgress(100, progress, false)

                // Add delete intent
                notificationBuilder.setDeleteIntent(deletePending)

                val notification = notificationBuilder.build()

                // Use startForeground for paused state too to maintain foreground status
                service.startForegroundNotification(notification)
            }
        }
    }

    /**
     * Creates the media channel if it is missing. onStartCommand calls this before posting its
     * placeholder, which would not appear on Android 8 and later without the channel.
     */
    private fun createNotificationChannel() {

        try {

            val notificationManager = getNotificationManager(this)
            val channel = notificationManager?.getNotificationChannel(MEDIA_CHANNEL_ID)

            if (channel == null) {

                val newChannel = NotificationChannel(
                    MEDIA_CHANNEL_ID,
                    "Media Playback",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {

                    description = "Media playback controls"
                    enableLights(false)
                    enableVibration(false)
                    setSound(null, null)
                    setShowBadge(false)
                }

                notificationManager?.createNotificationChannel(newChannel)
            }
        } catch (e: Exception) {

            AsyncExecutor.logError(e)
        }
    }

    /**
     * Puts the service in the foreground with the given notification. Every failure is logged and
     * swallowed, so callers get no signal when the foreground start did not happen.
     */
    private fun startForegroundNotification(notification: Notification) {

        // From Android 13 the media-playback service type is passed explicitly; below that, the
        // overload without a type is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            try {

                // FOREGROUND_SERVICE is a normal permission, granted at install when the manifest
                // declares it. When it is missing, no foreground start is attempted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED) {

                    try {

                        startForeground(
                            NOTIFICATION_ID,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        )

                    } catch (e: Exception) {

                        AsyncExecutor.logError(e)
                    }
                }
            } catch (e: Exception) {

                AsyncExecutor.logError(e)
            }

        } else {

            try {

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {

                    Console.log("$label ERROR: Foreground service permission not granted")
                    return
                }

                try {

                    startForeground(NOTIFICATION_ID, notification)

                } catch (e: Exception) {

                    AsyncExecutor.logError(e)
                }

            } catch (e: Exception) {

                AsyncExecutor.logError(e)
            }
        }
    }

    private fun refreshPlaybackState() {

    }

    /**
     * Requires READ_PHONE_STATE; without it, no listener is registered and calls do not pause
     * playback.
     */
    private fun registerPhoneStateListener() {

        try {

            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                Console.log("$label Phone state listener not registered - READ_PHONE_STATE permission not granted")

                return
            }

            telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            phoneStateListener = object : PhoneStateListener() {
                // Ringing or off-hook pauses a playing player without setting wasManuallyPaused,
                // so the flag cannot block a later resume.
                override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                    Console.log("$label Phone state changed: $state")

                    when (state) {
                        TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK -> {
                            // Phone call incoming or active
                            inCall = true
                            if (player?.isPlaying() == true) {
                                Console.log("$label Phone call started, pausing playbook")
                                player?.pause()
                            }
                        }
                        TelephonyManager.CALL_STATE_IDLE -> {
                            // Phone call ended
                            if (inCall) {
                                inCall = false
                                Console.log("$label Phone call ended, ready to resume if audio focus available")
                                // We don't resume automatically - user can press play button
                            }
                        }
                    }
                }
            }

            // onDestroy removes this listener with LISTEN_NONE.
            telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            Console.log("$label Phone state listener registered")

        } catch (e: Exception) {

            AsyncExecutor.logError(e)
            Console.error("$label Failed to setup phone state listener: ${e.message}")
        }
    }

    /**
     * Maps focus changes to player actions. These paths read wasManuallyPaused but never change
     * it, so focus-driven pauses remain resumable.
     */
    private fun handleAudioFocusChange(focusChange: Int) {
        Console.log("$label Audio Focus Change: $focusChange")

        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Gained audio focus - resume playback if it was playing and not manually paused
                audioFocusGranted = true
                Console.log("$label Audio Focus: GAIN - wasManuallyPaused: $wasManuallyPaused, isPlaying: ${player?.isPlaying()}")
                if (player != null) {
                    // Resumes only when the player is not playing and the last pause was not a
                    // user pause, for example after a transient focus loss paused it.
                    if (!player!!.isPlaying() && !wasManuallyPaused) {
                        // Resume if it was playing before losing focus AND not manually paused
                        player!!.resume()
                        Console.log("$label Audio Focus: Resumed playback (not manually paused)")
                    } else if (wasManuallyPaused) {
                        Console.log("$label Audio Focus: Not resuming - was manually paused")
                    } else {
                        Console.log("$label Audio Focus: Already playing")
                    }
                }
                // Set volume to normal
                player?.setVolume(1.0f)
            }

            // Permanent loss pauses the player, drops the wake lock and abandons the request, so
            // no further focus changes arrive until requestAudioFocus runs again.
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Lost audio focus for a long time - pause playback and release audio focus
                audioFocusGranted = false
                if (player?.isPlaying() == true) {
                    player!!.pause() // Pause instead of stop to allow resume later
                    Console.log("$label Audio Focus: Paused due to permanent loss")
                }
                releaseWakeLock()
                abandonAudioFocus()
            }

            // Transient loss keeps the wake lock and the request, so the later gain arrives in the
            // branch above and can resume playback.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Lost audio focus temporarily - pause playback
                audioFocusGranted = false
                if (player?.isPlaying() == true) {
                    player!!.pause()
                    Console.log("$label Audio Focus: Paused due to transient loss")
                }
            }

            // Ducking neither pauses nor touches audioFocusGranted; the next gain restores full
            // volume.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Lost audio focus but can duck (lower volume)
                player?.setVolume(0.3f) // Lower volume to 30%
                Console.log("$label Audio Focus: Ducking volume")
            }
        }
    }

    /**
     * Returns the stored position for a story. It returns 0 when the id is null, nothing is
     * stored, the entry is 24 hours old or older, or reading fails.
     */
    private fun loadSavedPosition(storyId: UUID?): Long {

        if (storyId == null) return 0L

        try {

            val prefs = getProgressPreferences()
            // Both values sit under keys built from the story id plus a suffix, matching
            // savePlaybackPosition and clearSavedProgress.
            val position = prefs.getLong("${storyId}_position", 0L)
            val timestamp = prefs.getLong("${storyId}_timestamp", 0L)

            // Check if the saved position is recent (within the last 24 hours)
            if (System.currentTimeMillis() - timestamp < 24 * 60 * 60 * 1000L) {

                Console.log("$label PlaybackProgress: Loaded position $position for story $storyId")

                return position
            }

            Console.log("$label PlaybackProgress: Saved position for $storyId is too old, ignoring")

        } catch (e: Exception) {

            AsyncExecutor.logError(e)
        }

        return 0L
    }

    /**
     * Stores the position together with the current time as its timestamp; apply() writes the
     * change asynchronously.
     */
    private fun savePlaybackPosition(storyId: UUID?, position: Long) {

        if (storyId == null) {

            Console.log("$label PlaybackProgress: Cannot save - storyId is null")

            return
        }

        try {

            getProgressPreferences().edit().apply {

                putLong("${storyId}_position", position)
                putLong("${storyId}_timestamp", System.currentTimeMillis())
                apply()
            }

            // The log divides by 1000, treating the position as milliseconds, as
            // restorePlaybackPosition also does.
            Console.log("$label PlaybackProgress: Saved position $position (${position / 1000}s) for story $storyId")

        } catch (e: Exception) {

            Console.error("$label PlaybackProgress: Error saving progress", e)

            AsyncExecutor.logError(e)
        }
    }

    /**
     * Seeks the shared player to the saved position of its current source. Returns true only when
     * a positive saved value exists and seekTo reports success; any other case, including an
     * exception, returns false.
     */
    fun restorePlaybackPosition(): Boolean {

        try {

            val storyId = player?.getSource()?.getIdentifier()

            if (storyId != null) {

                val position = loadSavedPosition(storyId)

                if (position > 0L) {

                    Console.log("$label PlaybackProgress: Attempting to restore position $position for story $storyId")

                    // Saved milliseconds are truncated to the seconds seekTo takes; for example,
                    // 95 500 becomes 95.
                    val seconds = (position / 1000).toInt()

                    if (player?.seekTo(seconds) == true) {

                        Console.log("$label PlaybackProgress: Successfully restored position $seconds seconds")

                        return true
                    }

                    Console.log("$label PlaybackProgress: Failed to seek to restored position")

                } else {

                    Console.log("$label PlaybackProgress: No saved progress found for story $storyId")
                }

            } else {

                Console.log("$label PlaybackProgress: No current media to restore progress for")
            }

        } catch (e: Exception) {

            Console.error("$label PlaybackProgress: Error restoring progress", e)

            AsyncExecutor.logError(e)
        }

        return false
    }

    /**
     * Gets the AudioManager lazily, builds the focus request once, then asks for focus. Returns
     * true only on AUDIOFOCUS_REQUEST_GRANTED, and false on any exception.
     */
    private fun requestAudioFocus(): Boolean {

        try {

            if (audioManager == null) {

                audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
            }

            // API 26+ implementation
            if (audioFocusRequest == null) {

                // Media usage with a speech content type; unwrap yields the platform
                // AudioAttributes that the framework builder needs.
                val audioAttributes = AudioAttributesCompat.Builder()
                    .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                    .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
                    .build()

                // Accepting delayed gain means a request can answer AUDIOFOCUS_REQUEST_DELAYED.
                // This method then returns false, and the later grant arrives as AUDIOFOCUS_GAIN
                // in handleAudioFocusChange.
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes.unwrap() as AudioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build()
            }

            val result = audioManager!!.requestAudioFocus(audioFocusRequest!!)
            val granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED

            if (granted) {

                audioFocusGranted = true

                Console.log("$label Audio Focus: Granted (API >= 26)")

            } else {

                Console.log("$label Audio Focus: Denied (API >= 26)")
            }

            return granted

        } catch (e: Exception) {

            AsyncExecutor.logError(e)

            return false
        }
    }

    /**
     * Abandons focus with the kept request and clears audioFocusGranted, even when no request has
     * been made.
     */
    private fun abandonAudioFocus() {

        try {

            // API 26+ implementation
            if (audioManager != null && audioFocusRequest != null) {

                audioManager!!.abandonAudioFocusRequest(audioFocusRequest!!)

                Console.log("$label Audio Focus: Abandoned (API >= 26)")
            }
            
            audioFocusGranted = false

        } catch (e: Exception) {

            AsyncExecutor.logError(e)
        }
    }

    private fun getProgressPreferences(): SharedPreferences {

        // Progress lives in its own private preferences file with a fixed name, so entries outlive
        // service restarts.
        return getSharedPreferences("yuno_playback_progress", MODE_PRIVATE)
    }

    /**
     * Removes both keys for the story; the ended event calls this so the story starts from 0 next
     * time.
     */
    private fun clearSavedProgress(storyId: UUID?) {

        if (storyId == null) return

        try {

            val prefs = getProgressPreferences()
            
            prefs.edit().apply {

                remove("${storyId}_position")
                remove("${storyId}_timestamp")
                apply()
            }
            
            Console.log("$label PlaybackProgress: Cleared progress for story $storyId")
            
        } catch (e: Exception) {

            AsyncExecutor.logError(e)
        }
    }

    /**
     * Each bind returns a new binder that wraps this instance.
     */
    override fun onBind(intent: Intent?): IBinder {

        return ServiceBinder(this)
    }

    /**
     * Waits for initialization first. An existing shared player is returned unchanged, so the
     * builder is used only for the first player in the process.
     */
    fun createPlayer(builder: PlayerBuilder): PlayerBase {

        Initialization.awaitInitialization(this, 5L, initLabel)

        player?.let { return it }

        player = builder.build()

        return player!!
    }

    /**
     * Falls back to a default PlayerBuilder only when no player exists yet.
     */
    fun getOrCreatePlayer(): PlayerBase {

        player?.let { return it } ?: return createPlayer(PlayerBuilder())
    }

    /**
     * The lint suppression covers the registerReceiver overload without flags that is used below
     * Android 13.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onCreate() {

        super.onCreate()

        // The instance is registered before anything else, so companion lookups made by receivers
        // and updates already find it.
        Console.log("$label onCreate")

        // Register service with holder
        ServiceHolder.onContextReady(this)

        // Initialize manual pause flag
        wasManuallyPaused = false

        // Register phone state listener
        registerPhoneStateListener()

        // Register remote broadcast receiver for media controls
        val remoteIntentFilter = IntentFilter().apply {

            addAction(BroadcastAction.BROADCAST_ACTION_TOGGLE_PLAY.getAction())
            addAction(BroadcastAction.BROADCAST_ACTION_STOP.getAction())
            addAction(BroadcastAction.BROADCAST_ACTION_FORWARD.getAction())
            addAction(BroadcastAction.BROADCAST_ACTION_BACKWARD.getAction())
        }

        // The overload with an export flag exists from Android 13. This receiver is exported so
        // the notification's action-only broadcasts can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            registerReceiver(remoteActionsReceiver, remoteIntentFilter, RECEIVER_EXPORTED)

            Console.log("$label Remote broadcast receiver registered (API >= 33)")

        } else {

            registerReceiver(remoteActionsReceiver, remoteIntentFilter)

            Console.log("$label Remote broadcast receiver registered (API < 33)")
        }

        // Register local broadcast receiver
        val localIntentFilter = IntentFilter().apply {

            // STOP is in both filters: the local handler only stops a playing player, while the
            // notification receiver also removes the notification.
            addAction(BroadcastAction.BROADCAST_ACTION_PLAY.getAction())
            addAction(BroadcastAction.BROADCAST_ACTION_STOP.getAction())
            addAction(BroadcastAction.BROADCAST_ACTION_CLEAR.getAction())
            addAction(BroadcastAction.BROADCAST_ACTION_MUTE_FULL.getAction())
            addAction(BroadcastAction.BROADCAST_ACTION_MUTE_NONE.getAction())
            addAction(BroadcastAction.BROADCAST_ACTION_MUTE_HALF.getAction())
        }

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(localRemoteActionsReceiver, localIntentFilter)

        val terminationFilter = IntentFilter()

        terminationFilter.addAction("com.dalrovia.commons.application.OnClearFromRecentService")

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(terminationReceiver, terminationFilter)

        // onCreate ends with the notification removed and, unless the shared player is already
        // playing, the foreground state dropped.
        stopNotificationService()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        Console.log("$label onStartCommand :: hashCode = '${hashCode()}'")

        Console.log("$label Service is now ready to receive broadcasts")

        // Mark service as running when it starts
        serviceRunning.set(true)
        
        // Force foreground immediately if not already done
        // Must call startForeground() within 5 seconds of startForegroundService()
        if (!foregroundActive) {

            try {

                createNotificationChannel()

                val initialNotification = buildNotification("Preparing playback…")
                startForegroundNotification(initialNotification)
                // The flag is set once the call returns. startForegroundNotification catches its
                // own errors, so the flag records the attempt rather than a confirmed start.
                foregroundActive = true

                Console.log("$label Foreground started in onStartCommand (API 26+ requirement)")

            } catch (e: Exception) {

                Console.error("$label CRITICAL: Failed to start foreground service", e)

                AsyncExecutor.logError(e)
            }
        }

        // START_STICKY asks the system to recreate the service after its process is killed;
        // onStartCommand then runs again with a null intent.
        return START_STICKY
    }

    override fun isEnabled() = true

    override fun canInitialize() = true

    /**
     * Also returns false when no player exists.
     */
    fun isPlayerPlaying(): Boolean {

        return player?.isPlaying() == true
    }

    override fun isInitializing(): Boolean {

        return initializing.get()
    }

    /**
     * Each caller's listener is queued. Initialization is posted to the main executor only when
     * none is running, and a rejected post fails the queued listeners through
     * onInitializationFailed.
     */
    override fun initialize(callback: LifecycleListener<Unit>) {

        initCallbacks.accept(callback)

        if (!initializing.get()) {

            try {

                Executor.MAIN.execute {

                    initializeService()
                }

            } catch (e: RejectedExecutionException) {

                onInitializationFailed(e)
            }
        }
    }

    /**
     * canInitialize returns true in this class, so this path reports success unless an
     * IllegalStateException is thrown.
     */
    private fun initializeService() {

        initializing.set(true)

        try {

            if (canInitialize()) {

                onInitializationSuccess()

            } else {

                onInitializationFailed(NotInitializedException(getWho()))
            }

        } catch (e: IllegalStateException) {

            onInitializationFailed(e)
        }
    }

    /**
     * initializing is cleared before the listeners are completed with true, so a listener that
     * calls initialize again starts a new run.
     */
    override fun onInitializationSuccess() {

        val callback = object : ObserverAction<LifecycleListener<Unit>> {

            override fun perform(v: LifecycleListener<Unit>) {

                v.complete(true)

                initCallbacks.receive(v)
            }
        }

        initializing.set(false)
        initCallbacks.performOperation(callback, initLabel)

        initializationCompleted()
    }

    /**
     * Mirrors the success path, but each listener is completed with false through
     * InitErrorCallback.
     */
    override fun onInitializationFailed(e: Exception) {

        val errorCallback = InitErrorCallback(e, this)

        initializing.set(false)
        initCallbacks.performOperation(errorCallback, initLabel)

        initializationCompleted(e)
    }

    override fun initializationCompleted(e: Exception?) {

        if (null == e) {

            Console.log("$label ${getWho()} :: initialization completed with success")

        } else {

            Console.error(e, "${getWho()} :: initialization completed with failure")
        }
    }

    override fun getWho(): String {

        return "Player service"
    }

    override fun onUnbind(intent: Intent?): Boolean {

        Console.log("$label onUnbind")

        return super.onUnbind(intent)
    }

    override fun onLowMemory() {

        super.onLowMemory()
        Console.log("$label ERROR: onLowMemory")
    }

    /**
     * Teardown order: stop the player and notification, release the session, drop the locks and
     * focus, remove the phone listener, clear the companion instance, then unregister receivers
     * and mark the service stopped. The player object itself stays in the companion.
     */
    override fun onDestroy() {
        super.onDestroy()
        Console.log("$label onDestroy")

        try {

            player?.let {

                if (it.isPlaying()) {

                    it.stop()
                }
            }

            forceDismissNotification()

        } catch (e: Exception) {

            Console.error("$label Error stopping media in onDestroy", e)
        }

        try {

            // Before release, the session is set to stopped with no actions, so controllers that
            // still show it drop their buttons.
            mediaSession?.let { session ->

                session.setPlaybackState(
                    PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 0f)
                        .setActions(0L)
                        .build()
                )
                session.setMetadata(null)
                session.setActive(false)
                session.release()

                Console.log("$label MediaSession: Properly stopped and released on service destroy")

            }

            mediaSession = null

        } catch (e: Exception) {

            AsyncExecutor.logError(e)
        }

        releaseWakeLock()
        abandonAudioFocus()
        releaseTransitionWakeLock()
        
        try {

            phoneStateListener?.let {

                telephonyManager?.listen(it, PhoneStateListener.LISTEN_NONE)
            }

            phoneStateListener = null
            telephonyManager = null

        } catch (e: Exception) {

            AsyncExecutor.logError(e)
        }

        // Reset service instance when it's actually destroyed
        clearInstance()
        
        foregroundActive = false

        // The notification receiver is unregistered from the service context, and the two local
        // receivers from LocalBroadcastManager, matching how onCreate registered them.
        unregisterReceiver(remoteActionsReceiver)

        LocalBroadcastManager.getInstance(this).unregisterReceiver(localRemoteActionsReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(terminationReceiver)

        serviceRunning.set(false)
    }

    /**
     * The player reports duration in seconds, and it is stored in milliseconds; the same bitmap
     * serves as album art and as display icon.
     */
    private fun updateMediaMetadata(title: String, artist: String, albumArt: Bitmap?) {
        val duration = player?.getDuration() ?: 0L

        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Lorvi Stories")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration * 1000)
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
            .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, albumArt)
            .build()

        mediaSession?.setMetadata(metadata)
    }

    /**
     * Publishes the state at the given position with speed 1.0, so controllers advance the
     * position on their own while playing. The advertised actions decide which buttons controllers
     * show and which session callbacks can fire.
     */
    private fun updatePlaybackState(isPlaying: Boolean, position: Long, duration: Long) {
        val state = if (isPlaying) {
            PlaybackStateCompat.STATE_PLAYING
        } else {
            PlaybackStateCompat.STATE_PAUSED
        }

        val playbackState = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_SEEK_TO
            )
            .setState(state, position, 1.0f)
            .setBufferedPosition(duration)
            .build()

        mediaSession?.setPlaybackState(playbackState)
        
        // Also set placeholder metadata when none has been set yet
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Lorvi Story")
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Lorvi")
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Stories")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "lorvi_story_${System.currentTimeMillis()}")
            .build()
        
        // Placeholder metadata is set only when the session has none, so it never replaces
        // metadata from updateMediaMetadata; its media id includes the current time.
        if (mediaSession?.controller?.metadata == null) mediaSession?.setMetadata(metadata)
        
        Console.log("$label MediaSession: PlaybackState and Metadata updated - state=$state, position=$position, duration=$duration")
    }

    private fun getNotificationManager(context: Context): NotificationManager? {

        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
    }

    /**
     * Plain placeholder used for the first foreground start and during story transitions; it has
     * no actions and no session.
     */
    private fun buildNotification(contentText: String): Notification {

        return NotificationCompat.Builder(this, MEDIA_CHANNEL_ID)
            .setContentTitle("Lorvi")
            .setContentText(contentText)
            .setSmallIcon(CommonR.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .setShowWhen(false)
            .build()
    }

    /**
     * Always cancels the notification. The foreground state is dropped only when requested and the
     * player is not playing; while it plays, the service stays in the foreground.
     */
    private fun dismissNotification(stopForeground: Boolean) {
        // Use NotificationManager to cancel the notification
        val notificationManager = getNotificationManager(this)
        notificationManager?.cancel(NOTIFICATION_ID)

        if (stopForeground) {
            // Check if player is still playing before stopping foreground service
            val isPlaying = player?.isPlaying() ?: false
            if (isPlaying) {
                Console.log("$label Notification: Player is still playing, keeping foreground service active")
                return
            }

            // Passing true also removes the notification tied to the foreground state.
            stopForeground(true)
            foregroundActive = false

            Console.log("$label Notification: Dismissed and stopped foreground service")

            // Don't set serviceRunning to false here - service can still receive broadcasts
        } else {

            Console.log("$label Notification: Dismissed but keeping foreground service")
        }
    }

    /**
     * Unlike dismissNotification, this drops the foreground state whatever the playback state. It
     * cancels both the untagged notification and one tagged with the channel id.
     */
    private fun forceDismissNotification() {
        try {

            // Multiple approaches to ensure notification is dismissed

            // First, try to cancel via NotificationManager
            val notificationManager = getNotificationManager(this)
            notificationManager?.cancel(NOTIFICATION_ID)

            Console.log("$label Notification: Cancelled via NotificationManager")

            // Also try to cancel by tag if it exists
            try {

                notificationManager?.cancel(MEDIA_CHANNEL_ID, NOTIFICATION_ID)

                Console.log("$label Notification: Cancelled media channel notification as fallback")

            } catch (e: Exception) {

                Console.error("$label Failed to cancel media channel notification", e)
            }

            // Stop foreground with immediate removal
            stopForeground(STOP_FOREGROUND_REMOVE)
            foregroundActive = false

            Console.log("$label Notification: Forced stop of foreground service")

        } catch (e: Exception) {

            Console.error("$label Error force dismissing notification", e)
        }
    }
    
    /**
     * Called by the notification and session handlers and open to other code; focus gain and the
     * local PLAY handler read the flag.
     */
    fun setManuallyPaused(manuallyPaused: Boolean) {

        wasManuallyPaused = manuallyPaused
    }

    fun getWasManuallyPaused(): Boolean {

        return wasManuallyPaused
    }

    /**
     * Gets focus first, then the wake lock. On denial no lock is taken and false is returned.
     */
    fun prepareForPlayback(): Boolean {

        // Try to get audio focus and acquire wake lock
        return try {

            if (requestAudioFocus()) {
                acquirePlayerWakeLock()
                true
            } else {

                Console.log("$label prepareForPlayback: Failed to get audio focus")

                false
            }

        } catch (e: Exception) {

            AsyncExecutor.logError(e)

            false
        }
    }

    /**
     * Public way to remove the notification; the foreground state is kept while the player is
     * playing.
     */
    fun stopNotificationService() {

        dismissNotification(true)

        // Don't unregister receivers - service should stay active

    }

    private fun onStoryTransitionIdle() {

    }

    /**
     * Returns early when the lock is already held. Otherwise a new partial lock replaces the
     * field, with no timeout, so only releaseWakeLock ends it.
     */
    private fun acquirePlayerWakeLock() {

        try {

            // Don't acquire if already held
            if (playerWakeLock?.isHeld == true) return
            
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager

            // Player wake lock - partial wake lock without timeout
            // This keeps the CPU running for audio even with screen off
            playerWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Lorvi::PlayerWakeLock"
            )

            // No timeout - will be held for entire playback session
            playerWakeLock?.setReferenceCounted(false) // Ensures it's released with one release() call

            playerWakeLock?.acquire()

            Console.log("$label WakeLock: Acquired (no timeout)")

        } catch (e: Exception) {

            AsyncExecutor.logError(e)
        }
    }

    /**
     * Can be called repeatedly: a null or unheld lock is skipped, and the field is set to null in
     * either case.
     */
    private fun releaseWakeLock() {

        try {

            playerWakeLock?.let {

                if (it.isHeld) {

                    it.release()

                    Console.log("$label WakeLock: Released")
                }
            }

            playerWakeLock = null

        } catch (e: Exception) {

            AsyncExecutor.logError(e)
        }
    }

    /**
     * Same pattern as the player lock, but acquired with a 30 000 ms timeout, so the system frees
     * it if no playing event releases it first.
     */
    private fun acquireTransitionWakeLock() {

        try {

            // Don't acquire if already held
            if (transitionWakeLock?.isHeld == true) return
            
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager

            // Transition wake lock - shorter duration, just for story transitions
            transitionWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Lorvi::StoryTransitionWakeLock"
            )

            // Short timeout - just long enough for transition
            val timeoutTransition = 30 * 1000L // 30 seconds max for transition

            transitionWakeLock?.acquire(timeoutTransition)

            Console.log("$label Transition WakeLock: Acquired for 30 seconds")

        } catch (e: Exception) {

            AsyncExecutor.logError(e)
        }
    }

    /**
     * Also clears storyTransition, so a later playing event does not try to release it again.
     */
    private fun releaseTransitionWakeLock() {

        try {

            transitionWakeLock?.let {

                if (it.isHeld) {

                    it.release()

                    Console.log("$label Transition WakeLock: Released")
                }
            }

            transitionWakeLock = null

            storyTransition = false

        } catch (e: Exception) {

            AsyncExecutor.logError(e)
        }
    }

    private fun reportError(err: Throwable): Unit {
        AsyncExecutor.logError(err)
        return Unit
    }

    /**
     * Entry point for playback code. Each event name, with its position and callbacks, is
     * forwarded to updateNotification, and errors go to reportError.
     */
    fun startNotificationUpdates(
        action: String,
        newPosition: Long,
        getTitle: Supplier<String>,
        getMainTitle: Supplier<String>,
        getProgress: Mapper<Int, Long>
    ) {
        // Handle notification/MediaSession updates asynchronously
        AsyncExecutor.runWithErrorHandler(
            runnable = {
                updateNotification(
                    getTitle,
                    getMainTitle,
                    getProgress,
                    newPosition,
                    action
                )
            },
            errorHandler = { err ->
                reportError(err)
            }
        )
    }
    
    /**
     * Public method to stop media and clear all notifications.
     * This can be called from anywhere in the app when media needs to be stopped.
     */
    fun stopMediaAndClearNotifications(reason: String = "external request") {
        Console.log("$label Stopping media and clearing notifications - reason: $reason")

        // Order: stop the player, drop the wake lock and focus, remove the notification and
        // foreground state, then empty and release the session. Each stage logs its own failure
        // without stopping the rest.
        try {
            // Stop player if playing
            player?.let { nonNullPlayer ->
                if (nonNullPlayer.isPlaying()) {
                    Console.log("$label Player is playing, stopping playback")
                    nonNullPlayer.stop()
                } else {
                    Console.log("$label Player not playing")
                }
            }

            // Release audio resources
            releaseWakeLock()
            abandonAudioFocus()

            // Clear notifications
            forceDismissNotification()

            // More aggressive MediaSession clearing
            try {
                // State NONE with no actions and null metadata is set before release. Setting the
                // field to null makes postMediaNotification build a new session on the next
                // update.
                mediaSession?.let { session ->
                    Console.log("$label Aggressively clearing MediaSession")

                    // First, set state to NONE with no actions
                    session.setPlaybackState(
                        PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_NONE, 0L, 0f)
                            .setActions(0L) // Set to 0 to clear all actions
                            .build()
                    )

                    // Clear metadata completely
                    session.setMetadata(null)

                    // Deactivate the session
                    session.setActive(false)

                    // Release the session to ensure complete cleanup
                    session.release()

                    Console.log("$label MediaSession: Set to NONE state, deactivated and RELEASED")
                }
                
                // Set to null after release to ensure it's recreated when needed
                mediaSession = null
                
            } catch (e: Exception) {

                Console.error("$label Failed to aggressively clear MediaSession", e)
            }

            Console.log("$label Media stop and notification cleanup completed for reason: $reason")

        } catch (e: Exception) {

            Console.error("$label Error during media stop and cleanup", e)
        }
    }

    fun logHello() {

        Console.log("$label Hello!")
    }

    /**
     * Holds the service for bound clients; setService lets the reference be replaced or cleared.
     */
    class ServiceBinder(private var service: PlayerService? = null) : Binder() {

        fun getService(): PlayerService? {

            return service
        }

        fun setService(service: PlayerService?) {

            this.service = service
        }
    }

    /**
     * Run for each queued listener on failure: it logs the error, completes the listener with
     * false and hands it back to the registry.
     */
    class InitErrorCallback(

        private val error: Exception,
        private val service: PlayerService

    ) : ObserverAction<LifecycleListener<Unit>> {

        override fun perform(v: LifecycleListener<Unit>) {

            Console.error(error)

            v.complete(false)

            service.initCallbacks.receive(v)
        }
    }

    /**
     * Process-wide state: the player, the media session and the current instance live here and
     * outlive any single service object. The instance accessors are synchronized.
     */
    companion object ServiceHolder : ControllerHolder<PlayerController>, ContextHandler<PlayerService> {

        /**
         * Every post, foreground start and cancel uses this id, so each new notification replaces
         * the last one.
         */
        const val NOTIFICATION_ID = 100
        const val MEDIA_CHANNEL_ID = "media_playback_channel"
        const val EXTRA_START_IN_FOREGROUND = "extra_start_in_foreground"
        const val ACTION_NO_NOTIFICATIONS_PERMISSIONS = "playerService.action.no_notifications_permissions"
        private const val MEDIA_SESSION_TAG = "Lorvi_Play"

        /**
         * Shared by all service instances. onDestroy stops it but does not clear it, so
         * createPlayer returns the same object after the service is recreated.
         */
        private var player: PlayerBase? = null
        /**
         * Set in onStartCommand and cleared in onDestroy; removing the notification leaves it set.
         */
        private val serviceRunning = AtomicBoolean()
        private var mediaSession: MediaSessionCompat? = null
        private var playerDefaults: PlayerController? = null
        /**
         * Supplies the event names that postMediaNotification matches actions against.
         */
        private val sharedState = PlayBroadcastEvents("Shared")
        private var instance: PlayerService? = null

        override fun setController(defaults: PlayerController) {

            playerDefaults = defaults
        }

        override fun getController(): PlayerController? {

            return playerDefaults
        }

        @Synchronized
        override fun onContextReady(ctx: PlayerService) {

            instance = ctx
        }

        @Synchronized
        override fun getContext(): PlayerService {

            // Throws when no service is registered; getServiceOrNull is the form that does not
            // throw.
            return instance
                ?: throw IllegalStateException("Service context is null")
        }

        @Synchronized
        fun getServiceOrNull(): PlayerService? {

            return instance
        }

        @Synchronized
        fun hasService(): Boolean {

            return instance != null
        }
        
        @Synchronized
        private fun clearInstance() {

            instance = null
        }

        /**
         * Tries a restart only when no instance exists and a context is given; otherwise it
         * returns the current instance or null.
         */
        @Synchronized
        fun getOrRecoverService(context: Context?): PlayerService? {

            if (null == instance && context != null) {

                Console.log("PlayerService :: Service context lost, attempting recovery")

                // Try to restart the service
                if (recoverService(context)) {

                    return instance
                }
            }

            return if (null == instance) {

                Console.log("PlayerService :: Service context unavailable and recovery failed")

                null

            } else {

                instance
            }
        }

        /**
         * Starting a service is asynchronous: onCreate, which registers the instance, runs later
         * on the main thread. The return value reflects the instance as it stands when this method
         * returns.
         */
        @Synchronized
        fun recoverService(context: Context): Boolean {

            if (null == instance) {

                Console.log("PlayerService :: Attempting service recovery")

                try {

                    val intent = Intent(context, PlayerService::class.java)

                    intent.putExtra(EXTRA_START_IN_FOREGROUND, true)

                    // Try to start as foreground service first
                    try {

                        // The foreground start is tried first; if it throws, a plain start is
                        // tried with the same intent.
                        ContextCompat.startForegroundService(context, intent)

                    } catch (e: Exception) {

                        // Fallback to regular service
                        context.startService(intent)
                    }

                    return instance != null

                } catch (e: Exception) {

                    Console.error("PlayerService :: Service recovery failed", e)
                }
            }

            return instance != null
        }

        fun isServiceRunning(): Boolean {

            return serviceRunning.get()
        }

        fun isServiceStopped(): Boolean {

            return !serviceRunning.get()
        }

        /**
         * Clears media UI without needing the service. It cancels the notification in both forms
         * and cycles a temporary session to an empty state. It then delegates to the live instance
         * or, if there is none, releases any leftover shared session.
         */
        fun clearMediaNotifications(context: Context) {

            try {

                Console.log("PlayerService :: Static clearMediaNotifications called")

                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

                // Cancel all media notifications
                notificationManager?.cancel(NOTIFICATION_ID)
                notificationManager?.cancel(MEDIA_CHANNEL_ID, NOTIFICATION_ID)

                // Create a temporary MediaSession to clear things properly
                try {

                    // The temporary session is activated, then deactivated and released, all
                    // within this call.
                    val tempSession = MediaSessionCompat(context, "TempClearSession")

                    // Set to an empty state
                    tempSession.setPlaybackState(
                        PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_NONE, 0L, 0f)
                            .setActions(0L)
                            .build()
                    )

                    // Clear metadata
                    tempSession.setMetadata(null)

                    // Activate and then deactivate to ensure it's cleared
                    tempSession.setActive(true)
                    tempSession.setActive(false)
                    tempSession.release()

                    Console.log("PlayerService :: Static: Temporary MediaSession cleared")

                } catch (e: Exception) {

                    Console.error("PlayerService :: Error with temporary MediaSession", e)
                }

                Console.log("PlayerService :: Static notification clearing completed")

                // Also call the service instance method if available
                getServiceOrNull()?.let { service ->

                    try {

                        service.stopMediaAndClearNotifications("external static call")

                    } catch (e: Exception) {

                        Console.error("PlayerService :: Error in static call to service", e)
                    }
                } ?: run {

                    // No service instance, but clear any orphaned MediaSession
                    try {

                        mediaSession?.let { session ->

                            Console.log("PlayerService :: Static: Clearing orphaned MediaSession")

                            session.setPlaybackState(
                                PlaybackStateCompat.Builder()
                                    .setState(PlaybackStateCompat.STATE_NONE, 0L, 0f)
                                    .setActions(0L)
                                    .build()
                            )
                            session.setMetadata(null)
                            session.setActive(false)
                            session.release()

                            mediaSession = null

                            Console.log("PlayerService :: Static: Orphaned MediaSession cleared")
                        }

                    } catch (e: Exception) {

                        Console.error("PlayerService :: Error clearing orphaned MediaSession", e)
                    }
                }

            } catch (e: Exception) {

                Console.error("PlayerService :: Error in static clearMediaNotifications", e)
            }
        }

        /**
         * True when the app is not exempt from battery optimization; also false when no
         * PowerManager is available.
         */
        fun isBatteryOptimizationEnabled(context: Context): Boolean {

            val powerManager =
                context.getSystemService(Context.POWER_SERVICE) as PowerManager?

            return powerManager != null
                    && !powerManager.isIgnoringBatteryOptimizations(context.packageName)
        }

        /**
         * Builds the system request to exempt this app, addressed by a package URI built from the
         * app's package name.
         */
        fun createBatteryOptimizationIntent(context: Context): Intent {

            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)

            intent.setData(Uri.parse("package:${context.packageName}"))

            return intent
        }
    }
}
