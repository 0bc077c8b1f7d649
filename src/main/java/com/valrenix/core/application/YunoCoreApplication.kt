/*
 * An abstract Android application base that drives the player service, runs versioned data
 * migrations and relays playback events. Play, stop and mute commands go out as broadcasts, and
 * play and stop first ask the bound PlayerService whether its player is playing. Playback events
 * arrive through a PlayEventsReceiver registered with LocalBroadcastManager in onCreate. They pass
 * first to a PlaybackEventsHandler and then to this class's own PlaybackListener callbacks.
 * bindServices starts the service in the foreground off the caller's thread, waits for it to run,
 * then binds and waits until the connection callback has stored the service.
 */
package com.valrenix.core.application

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.async.ResultHandler
import app.context.ContextProvider
import broadcast.BroadcastAction
import com.dalrovia.analytics.application.AnalyticsApplication
import com.dalrovia.commons.application.ApplicationInfo2
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.migration.DataMigration
import com.dalrovia.commons.migration.MigrationNotReadyException
import com.valrenix.core.migration.from_318.Migration318
import com.valrenix.core.playing.PlaybackEventsHandler
import com.valrenix.core.playing.PlaybackListener
import com.valrenix.player.PlayBroadcastEvents
import com.valrenix.player.PlayEventsReceiver
import com.valrenix.player.PlayerService
import from_203.Milestone
import from_433.Migration433
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

abstract class YunoCoreApplication : AnalyticsApplication(), PlaybackListener {

    /**
     * Hands an asynchronous migration result to the thread blocked in runMigration; with a latch
     * of count 1, the first report releases the waiter. A MigrationNotReadyException sets notReady
     * and leaves succeeded false, so runMigration throws; any other error is logged and also
     * leaves succeeded false.
     */
    class MigrationCallback(
        private val succeeded: AtomicBoolean,
        private val latch: CountDownLatch,
        private val notReady: AtomicBoolean
    ) :

        ResultHandler<Boolean> {

        override fun onSuccess(result: Boolean) {

            onMigrated(result)
        }

        override fun onError(error: Throwable) {

            if (error is MigrationNotReadyException) {

                notReady.set(true)

            } else {

                Console.error(error)
            }

            latch.countDown()
        }

        /**
         * The result is stored before the countdown, so the thread woken by await reads the final
         * value.
         */
        fun onMigrated(success: Boolean) {

            succeeded.set(success)

            latch.countDown()
        }
    }

    /**
     * The application info comes from BaseApplication's companion, which holds the look-ups.
     */
    companion object AppInfoProvider : ContextProvider<BaseApplication>, ApplicationInfo2 by BaseApplication {

        /**
         * Delegates to takeContext, which returns BaseApplication.getApplication().
         */
        override fun getContext(): BaseApplication = takeContext()

        fun takeContext(): BaseApplication {

            return BaseApplication.getApplication()
        }
    }

    private lateinit var eventsHandler: PlaybackEventsHandler

    /**
     * Stays null until onServiceConnected casts the binder; isPlaying treats null as not playing.
     */
    private var playerService: PlayerService? = null

    /**
     * Neither flag is assigned anywhere in this class, so isPlayable and isTypeFacesEnabled return
     * false.
     */
    private var playable = false
    private var typeFacesEnabled = false

    private val fitInternetAddress = true
    private val useLocalBroadcast = true

    /**
     * Set only after playerService is assigned, so the bind wait in startAndBindService ends only
     * when both are set.
     */
    private val isServiceBound = AtomicBoolean()
    private val logTag = "Binding service :: Application ::"

    /**
     * If the binder is not a PlayerService.ServiceBinder, the cast exception is recorded and
     * neither playerService nor isServiceBound is set.
     */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {

            try {

                val binder = service as PlayerService.ServiceBinder

                playerService = binder.getService()

                isServiceBound.set(true)

                Console.log("$logTag Service connected :: Service = $playerService")

            } catch (e: Exception) {

                AsyncExecutor.recordException(e)
            }
        }

        // Only logs; playerService and isServiceBound keep their previous values.
        override fun onServiceDisconnected(name: ComponentName?) {

            Console.log("$logTag Service disconnected")
        }
    }

    override fun isStreamingEnabled(): Boolean {

        return true
    }

    /**
     * A null or empty tag gives the prefix "Is playing ::". The result is false when no service is
     * bound or the player lookup yields null.
     */
    protected fun isPlaying(tag: String? = null): Boolean {

        val fullTag = if (AsyncExecutor.isEmpty(tag)) {

            "Is playing ::"

        } else {

            "$tag Is playing ::"
        }

        Console.log("$fullTag START")

        val result = playerService?.getOrCreatePlayer()?.isPlaying() ?: false

        Console.log("$fullTag END :: Result = $result")

        return result
    }

    override fun isTypeFacesEnabled(): Boolean {

        return typeFacesEnabled
    }

    override fun isLocalBroadcastEnabled(): Boolean {

        return useLocalBroadcast
    }

    override fun isPlayable(): Boolean {

        return playable
    }

    override fun isFitInternetAddressEnabled(): Boolean {

        return fitInternetAddress
    }

    /**
     * Each version listed here has a branch in migrate.
     */
    override fun getMigrationVersions(): Set<Long> {

        return setOf(

            195L,
            203L,
            318L,
            433L
        )
    }

    /**
     * Broadcasts the play action only when the player is not already playing, and returns true in
     * either case. For example, if the player is playing, notPlaying is false, nothing is sent,
     * and the result is still true.
     */
    override fun playStream(): Boolean {

        super.playStream()

        val tag = "${getAppTag()} Playing stream ::"

        Console.log("$tag START")

        val notPlaying = isNotPlaying(tag)

        Console.log("$tag Playing = $notPlaying")

        if (notPlaying) {

            val action = BroadcastAction.BROADCAST_ACTION_PLAY.action

            sendBroadcast(Intent(action))

            Console.log("$tag Broadcast sent :: Action = '$action'")
        }

        Console.log("$tag END :: Result = $notPlaying")

        return true
    }

    private fun isNotPlaying(tag: String? = null): Boolean {

        return !isPlaying(tag)
    }

    /**
     * eventsHandler must be assigned before the receiver is registered, because the forwarding
     * listener reads that lateinit field on every event.
     */
    override fun onCreate() {

        super.onCreate()

        val context = applicationContext

        initialize(context)

        eventsHandler = PlaybackEventsHandler()

        val handler = LocalBroadcastManager.getInstance(context)

        handler.registerReceiver(playEventsReceiver, playEventsReceiver.getFilter())

        Console.log("Events receiver :: ON")
    }

    /**
     * Each event goes first to eventsHandler and then to this application's own override, so a
     * subclass sees an event after the handler has processed it.
     */
    private val playbackListener = object : PlaybackListener {

        override fun onSourceChanged(sessionToken: UUID?, copyright: String) {

            eventsHandler.onSourceChanged(sessionToken, copyright)

            this@YunoCoreApplication.onSourceChanged(sessionToken, copyright)
        }

        override fun onTagsChanged(sessionToken: UUID?, images: List<String>) {

            eventsHandler.onTagsChanged(sessionToken, images)

            this@YunoCoreApplication.onTagsChanged(sessionToken, images)
        }

        override fun onPlay(sessionToken: UUID?) {

            eventsHandler.onPlay(sessionToken)

            this@YunoCoreApplication.onPlay(sessionToken)
        }

        override fun onSeek(sessionToken: UUID?, position: Long) {

            eventsHandler.onSeek(sessionToken, position)

            this@YunoCoreApplication.onSeek(sessionToken, position)
        }

        override fun onPause(sessionToken: UUID?) {

            eventsHandler.onPause(sessionToken)

            this@YunoCoreApplication.onPause(sessionToken)
        }

        override fun onStop(sessionToken: UUID?) {

            eventsHandler.onStop(sessionToken)

            this@YunoCoreApplication.onStop(sessionToken)
        }

        override fun onReady(sessionToken: UUID?) {

            eventsHandler.onReady(sessionToken)

            this@YunoCoreApplication.onReady(sessionToken)
        }

        override fun onError(sessionToken: UUID?, error: Throwable?) {

            eventsHandler.onError(sessionToken, error)

            this@YunoCoreApplication.onError(sessionToken, error)
        }

        override fun onComplete(sessionToken: UUID?) {

            eventsHandler.onComplete(sessionToken)

            this@YunoCoreApplication.onComplete(sessionToken)
        }
    }

    /**
     * Sent unconditionally through the global sendBroadcast rather than LocalBroadcastManager.
     */
    override fun muteStreamHalf() {

        super.muteStreamHalf()

        val action = BroadcastAction.BROADCAST_ACTION_MUTE_HALF.action

        sendBroadcast(Intent(action))
    }

    override fun unmuteStream() {

        super.unmuteStream()

        val action = BroadcastAction.BROADCAST_ACTION_MUTE_NONE.action

        sendBroadcast(Intent(action))
    }

    /**
     * Mirrors playStream: the stop action is broadcast only while the player reports that it is
     * playing.
     */
    override fun stopStream() {

        super.stopStream()

        val tag = "${getAppTag()} Stopping stream ::"

        Console.log("$tag START")

        val inUsageNow = isPlaying(tag)

        Console.log("$tag Playing = $inUsageNow")

        if (inUsageNow) {

            val action = BroadcastAction.BROADCAST_ACTION_STOP.action

            sendBroadcast(Intent(action))

            Console.log("$tag Broadcast sent :: Action = '$action'")
        }

        Console.log("$tag END :: Result = $inUsageNow")
    }

    /**
     * Versions 203, 318 and 433 block in runMigration, 195 goes to
     * AsyncExecutor.runLegacyMigration, and any other version returns false.
     * MigrationNotReadyException from runMigration propagates to the caller.
     */
    @Throws(MigrationNotReadyException::class)
    override fun migrate(version: Long): Boolean {

        return when (version) {

            203L -> runMigration(Milestone())

            318L -> runMigration(Migration318())

            433L -> runMigration(Migration433())

            195L -> AsyncExecutor.runLegacyMigration(this)

            else -> false
        }
    }

    /**
     * super runs first, then stopStream broadcasts stop if the player is playing.
     */
    override fun onStopRequested() {

        super.onStopRequested()

        stopStream()
    }

    /**
     * Android delivers ServiceConnection callbacks on the main thread. The waits in
     * startAndBindService can therefore only finish when it runs on the executor, not on the main
     * thread; its failures go to handleStartError.
     */
    override fun bindServices() {

        AsyncExecutor.exec(

            { err -> handleStartError(err) },
            { startAndBindService(this@YunoCoreApplication) }
        )
    }

    /**
     * Property initializers run in declaration order during construction, so playbackListener,
     * declared above, is already non-null here, and the receiver exists before onCreate registers
     * it.
     */
    private val playEventsReceiver =

        PlayEventsReceiver(

            PlayBroadcastEvents("Shared"),
            playbackListener,
            this.javaClass
        )

    /**
     * Blocks the calling thread for up to 60 seconds while the migration reports through
     * MigrationCallback.
     */
    @Throws(MigrationNotReadyException::class)
    private fun runMigration(migration: DataMigration<*, *>): Boolean {

        val succeeded = AtomicBoolean()
        val notReady = AtomicBoolean()

        val latch = CountDownLatch(1)

        val callback = MigrationCallback(succeeded, latch, notReady)

        migration.execute(context.get(), callback)

        try {

            // On a timeout, the latch expiring is recorded and succeeded is read as it stands,
            // normally false. An interruption is recorded the same way.
            val completed = latch.await(60, TimeUnit.SECONDS)

            if (!completed) AsyncExecutor.recordException(IOException("Migration latch timed out"))

        } catch (e: Exception) {

            AsyncExecutor.recordException(e)
        }

        // notReady is checked before succeeded, so a not-ready report becomes an exception rather
        // than a false result.
        if (notReady.get()) {

            throw MigrationNotReadyException()
        }

        return succeeded.get()
    }

    private fun startAndBindService(application: YunoCoreApplication) {

        try {

            val intent = Intent(application.applicationContext, PlayerService::class.java)

            // The service reads this extra from the start intent.
            intent.putExtra("extra_start_in_foreground", true)

            // Start the service as foreground if possible
            ContextCompat.startForegroundService(application.applicationContext, intent)

            val serviceHolder = PlayerService

            if (serviceHolder.isServiceStopped()) {

                Console.warning(application.logTag + " Service not ready yet")
            }

            // Spins with Thread.yield until PlayerService reports that it has left the stopped
            // state; there is no time limit.
            while (serviceHolder.isServiceStopped()) { // Wait for the service to be ready

                Thread.`yield`()
            }

            // Binding is attempted only when PlayerService reports that it is running. Otherwise
            // the error is logged and nothing is bound.
            if (serviceHolder.isServiceRunning()) {

                val intent2 = Intent(application.applicationContext, PlayerService::class.java)

                application.bindService(
                    intent2, application.serviceConnection, Context.BIND_AUTO_CREATE
                )

                if (application.playerService == null || !application.isServiceBound.get()) {

                    Console.log(application.logTag + " Service not yet bound")
                }

                // Waits until onServiceConnected has stored the service and set isServiceBound.
                // Because that callback arrives on the main thread, this loop must not run there.
                while (application.playerService == null || !application.isServiceBound.get()) {

                    Thread.`yield`()
                }

                if (application.playerService == null || !application.isServiceBound.get()) {

                    Console.error(
                        "${application.logTag} Service not bound: " +
                                "Service = ${application.playerService != null}, " +
                                "Is bound = ${application.isServiceBound.get()}"
                    )
                }

                Console.log(
                    "${application.logTag} Bound to service: " +
                            "Service = ${application.playerService != null}, " +
                            "Is bound = ${application.isServiceBound.get()}"
                )

            } else {

                Console.error(application.logTag + " Service not ready")
            }

        } catch (e: SecurityException) {

            // Security and illegal-state failures from starting or binding the service are logged
            // here. Other exceptions propagate to the executor's error handler.
            Console.error(e)

        } catch (e: IllegalStateException) {

            Console.error(e)
        }
    }

    /**
     * Receives failures that escape startAndBindService on the executor and records them through
     * AsyncExecutor.
     */
    private fun handleStartError(err: Throwable) {

        AsyncExecutor.recordException(err)
    }
}
