/*
 * Keeps the process-wide state of the app in the companion: the single instance, three activity
 * registries fed by one lifecycle callback, per-screen resume counts, the signed-in user and the
 * update flag, plus name and version lookups through the package manager. onCreate sets the
 * instance first, registers the tracker, opens the store, runs the subclass hook, then queues the
 * manager start on the background executor and returns without waiting. On that thread the
 * managers are initialized before readyFlag is set, and only then do the migrations run, with
 * UpdateManager reporting true while they do. The services are started right after the work is
 * queued, not after it finishes.
 */
package com.dalrovia.commons.application

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManager
import com.dalrovia.commons.management.managers.ManagersInitializer
import com.dalrovia.commons.migration.MigrationNotReadyException
import com.dalrovia.commons.settings.AuthenticationManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * The root of the app. onCreate keeps the instance, tracks the activities, initializes the library
 * and starts what the subclass hands it: the managers group by group, then the pending data
 * migrations, on a background thread; the services; the foreground and background hooks.
 */
abstract class BaseApplication : Application() {

    companion object : ApplicationInfo2 {

        /**
         * Null until onCreate runs, so takeContext and every companion getter built on it throw
         * IllegalStateException before then.
         */
        @Volatile
        private var instance: BaseApplication? = null

        /**
         * Set by initialize() only after the store is opened; an override of initialize that skips
         * super leaves it false.
         */
        private val appStarted = AtomicBoolean()

        /**
         * Holds an activity from onActivityCreated until onActivityDestroyed.
         */
        private val created = ActivityRegistry()
        /**
         * Holds an activity only between its resume and its pause.
         */
        private val resumed = ActivityRegistry()
        /**
         * Holds an activity from its first resume until it is destroyed; a later resume keeps its
         * first position.
         */
        private val alive = ActivityRegistry()

        /**
         * Filled only while isEventsEnabled() is true: each resume adds the screen's simple class
         * name here and raises its count, e.g. three resumes of one screen give 3.
         */
        private val interactionCounters: MutableMap<String, Int> = ConcurrentHashMap()
        private val registeredEventTypes: MutableSet<String> = ConcurrentHashMap.newKeySet()

        private val user = AppUser()

        val updateManager = UpdateManager()

        /**
         * Every accessor below goes through this one null check.
         */
        fun takeContext(): BaseApplication =

            instance ?: throw IllegalStateException("The application is not created yet")

        fun getApplication() = takeContext()

        fun getInstance() = takeContext()

        fun getContext() = takeContext()

        fun obtainContext() = takeContext()

        @get:JvmName("contextValue")
        val context: BaseApplication
            get() = takeContext()

        @get:JvmName("versionName")
        val version: String
            get() = getVersion()

        fun getAppStarted() = appStarted

        /**
         * Activities that have been shown and are not destroyed, oldest first.
         */
        fun getActivities(): List<Class<*>> = alive.classes()

        fun getCreatedActivities(): Collection<Class<*>> = created.classes()

        fun getResumedActivities(): Collection<Class<*>> = resumed.classes()

        /**
         * Created activities in the order of creation, the newest last.
         */
        val topActivities: List<Class<*>>
            get() = created.classes()

        fun getInteractionCounters() = interactionCounters

        fun getRegisteredEventTypes() = registeredEventTypes

        fun obtainUser() = user

        override fun getPackageName(): String = takeContext().packageName

        @SuppressLint("ObsoleteSdkInt")
        override fun getVersionCode(): String {

            try {

                val context = takeContext()

                // The long version code as text, e.g. "42"; a failed lookup is recorded and yields
                // an empty string instead.
                return context.packageManager.getPackageInfo(context.packageName, 0)
                    .longVersionCode.toString()

            } catch (e: PackageManager.NameNotFoundException) {

                AsyncExecutor.recordException(e)

                return ""
            }
        }

        override fun getName(): String {

            try {

                val context = takeContext()
                val packageManager = context.packageManager

                val applicationInfo =
                    packageManager.getPackageInfo(context.packageName, 0).applicationInfo

                // The package info may carry no application info; that case gives "Unknown" like a
                // failed lookup.
                if (applicationInfo != null) {

                    return packageManager.getApplicationLabel(applicationInfo).toString()
                }

                return "Unknown"

            } catch (e: PackageManager.NameNotFoundException) {

                AsyncExecutor.recordException(e)

                return "Unknown"
            }
        }

        override fun getVersion(): String {

            try {

                val context = takeContext()

                val versionName =
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName

                // A missing version name gives "unknown", while a failed lookup gives an empty
                // string, so callers can see two different fallbacks.
                return versionName ?: "unknown"

            } catch (e: PackageManager.NameNotFoundException) {

                AsyncExecutor.recordException(e)

                return ""
            }
        }
    }

    /**
     * Tells whether the data migrations of an update are running.
     */
    class UpdateManager internal constructor() {

        /**
         * Set to true by runMigrations only when a version is pending, and cleared in its finally
         * block.
         */
        internal val updating = AtomicBoolean()

        fun isUpdating() = updating.get()
    }

    /**
     * The app's user as the library knows it: signed in while a sign-in method is kept.
     */
    class AppUser internal constructor() {

        /**
         * Signed in means the stored authentication data has a sign-in method; a null supplier or
         * null data both count as signed out.
         */
        fun isAuthorized() = AuthenticationManager.supply()?.getData()?.method != null
    }

    /**
     * Activities in order of arrival, each instance counted once.
     */
    private class ActivityRegistry {

        /**
         * Keyed by identity hash so two instances of one class are both kept; putting an existing
         * key again keeps its insertion position.
         */
        private val entries = LinkedHashMap<Int, Class<*>>()

        /**
         * Synchronized because classes() may be read from other threads while the main thread adds
         * and removes entries.
         */
        @Synchronized
        fun add(activity: Activity) {

            entries[System.identityHashCode(activity)] = activity.javaClass
        }

        @Synchronized
        fun remove(activity: Activity) {

            entries.remove(System.identityHashCode(activity))
        }

        /**
         * Returns a copy, so callers can iterate while activities come and go.
         */
        @Synchronized
        fun classes(): List<Class<*>> = entries.values.toList()

        @Synchronized
        fun clear() = entries.clear()
    }

    /**
     * Written from the background thread once the managers are done; false both while they start
     * and when any group failed.
     */
    val readyFlag = AtomicBoolean()

    protected val context = AtomicReference<Context?>()

    /**
     * Started minus stopped activities; only the changes 0 to 1 and 1 to 0 fire the foreground and
     * background hooks.
     */
    private val startedActivities = AtomicInteger()

    private val tracker = object : ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

            created.add(activity)
        }

        override fun onActivityStarted(activity: Activity) {

            // E.g. A starts (1, foreground), B starts (2), A stops (1): no further hook until the
            // count falls to 0.
            if (startedActivities.incrementAndGet() == 1) {

                onAppForeground()
            }
        }

        override fun onActivityResumed(activity: Activity) {

            resumed.add(activity)
            alive.add(activity)

            if (isEventsEnabled()) {

                val type = activity.javaClass.simpleName

                registeredEventTypes.add(type)
                interactionCounters.merge(type, 1, Int::plus)
            }
        }

        override fun onActivityPaused(activity: Activity) {

            resumed.remove(activity)
        }

        override fun onActivityStopped(activity: Activity) {

            if (startedActivities.decrementAndGet() == 0) {

                onAppBackground()
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {

            created.remove(activity)
            alive.remove(activity)
        }
    }

    override fun onCreate() {

        super.onCreate()

        // Set before anything else so the tracker, the subclass hook and the background work all
        // find the instance.
        instance = this
        context.set(this)

        // A new application starts with no activities.
        listOf(created, resumed, alive).forEach { it.clear() }

        // Registered before initialize and onCreateApp, so activities opened from either are
        // tracked.
        registerActivityLifecycleCallbacks(tracker)

        initialize()

        onCreateApp()

        try {

            // If the executor refuses the task, the managers never start and readyFlag stays
            // false; this is only logged.
            AsyncExecutor.execute { startManagersAndMigrations() }

        } catch (e: RejectedExecutionException) {

            Console.error(e, "${getAppTag()} Managers not started")
        }

        // Started on its own before bindServices, outside the priority order.
        startServiceSafely(OnClearFromRecentService::class.java)

        bindServices()
    }

    /**
     * Opens the persistence store; the start counts from here.
     */
    protected open fun initialize() {

        DataManager.DB.initialize(this)

        appStarted.set(true)
    }

    /**
     * Binds the library to the given context, e.g. the application context.
     */
    fun initialize(context: Context) {

        // Replaces the context set in onCreate and opens the store again with the given one.
        this.context.set(context)

        DataManager.DB.initialize(context)
    }

    protected open fun isEventsEnabled() = false

    open fun onCreateApp() {}

    open fun getManagers(): MutableList<DataManager<*>> = mutableListOf()

    /**
     * The managers, initialized one group after another.
     */
    open fun getManagerGroups(): MutableList<MutableList<DataManager<*>>> = mutableListOf(getManagers())

    /**
     * Default resource ids per manager class, applied when the managers are initialized.
     */
    open fun getManagersConfigurations(): Map<Class<*>, Int>? = null

    fun getOptionalParameters() = getManagersConfigurations()

    open fun getMigrationVersions(): Set<Long> = emptySet()

    /**
     * Migrates the data of the given version; true when it is done.
     */
    @Throws(MigrationNotReadyException::class)
    open fun migrate(version: Long): Boolean = false

    /**
     * Service classes with the integer resource of their priority.
     */
    open fun getServicePriorities(): Map<Class<*>, Int> = emptyMap()

    /**
     * Starts the services of getServicePriorities(), the highest priority first.
     */
    open fun bindServices() {

        // Each value is a resource id whose integer is read here; e.g. priorities 10 and 5 start
        // the 10 service first, and equal priorities keep the map's order because the sort is
        // stable.
        getServicePriorities().entries
            .sortedByDescending { resources.getInteger(it.value) }
            .forEach { startServiceSafely(it.key) }
    }

    /**
     * A start refused by the system, e.g. while the app is in the background, is only logged.
     */
    private fun startServiceSafely(service: Class<*>) {

        // Only IllegalStateException and SecurityException are caught; any other failure reaches
        // onCreate or bindServices.
        try {

            startService(Intent(this, service))

        } catch (e: IllegalStateException) {

            Console.error(e, "${getAppTag()} ${service.simpleName} not started")

        } catch (e: SecurityException) {

            Console.error(e, "${getAppTag()} ${service.simpleName} not started")
        }
    }

    open fun onTokenReceived(token: String) {

        Console.log("${getAppTag()} Token received")
    }

    open fun onAppForeground() {

        Console.log("${getAppTag()} Foreground")
    }

    open fun onAppBackground() {

        Console.log("${getAppTag()} Background")
    }

    /**
     * The app's task was removed, see OnClearFromRecentService.
     */
    open fun onStopRequested() {

        Console.log("${getAppTag()} Stop requested")
    }

    open fun playStream(): Boolean {

        Console.log("${getAppTag()} Play stream")

        // Returns isStreamingEnabled(), so by default the stream reports that it did not play.
        return isStreamingEnabled()
    }

    open fun stopStream() {

        Console.log("${getAppTag()} Stop stream")
    }

    open fun muteStreamHalf() {

        Console.log("${getAppTag()} Mute stream to half")
    }

    open fun unmuteStream() {

        Console.log("${getAppTag()} Unmute stream")
    }

    fun getAppTag() = "${javaClass.simpleName} ::"

    open fun isProductionBuild() = false

    open fun isRecordLogsEnabled() = false

    open fun getDefaultFontType() = "sans-serif"

    open fun isTypeFacesEnabled() = false

    open fun isStreamingEnabled() = false

    open fun isPlayable() = false

    open fun isLocalBroadcastEnabled() = false

    open fun isFitInternetAddressEnabled() = false

    open fun isDeepLinkingDisabled() = false

    fun isProduction() = isProductionBuild()

    open fun isStaging() = false

    open fun isStripeEnabled() = false

    open fun isStripeBillingEnabled() = false

    open fun isExternalPaymentEnabled() = false

    private fun startManagersAndMigrations() {

        // The flag reflects the managers alone; migrations run afterwards whatever the result was.
        readyFlag.set(startManagers())

        runMigrations()
    }

    /**
     * Initializes the managers of MANAGER_CLASSES first, then each group without them, and
     * preloads those that ask for it. True when every group was initialized.
     */
    private fun startManagers(): Boolean {

        val tag = "${getAppTag()} Managers ::"
        val groups = getManagerGroups()

        // The managers of any MANAGER_CLASSES type, gathered from all groups and deduplicated;
        // e.g. groups [[A, B], [C]] with A of such a type run as [A], then [B], then [C], and
        // groups left empty are dropped.
        val first = groups.flatten().distinct()
            .filter { m -> DataManager.MANAGER_CLASSES.any { it.isInstance(m) } }

        val initializer = ManagersInitializer()
        var result = true

        (listOf(first) + groups.map { g -> g.filterNot { it in first } }).filter { it.isNotEmpty() }
            .forEach { group ->

                if (!initializer.initializeManagersBlocking(group, this, getManagersConfigurations())) {

                    // A failed group only clears the result; the later groups are still
                    // initialized.
                    Console.error("$tag Group not initialized: ${group.map { it.getIdentifier() }}")

                    result = false
                }
            }

        // Preloading is queued for every manager, even when a group failed, and only after all
        // blocking initialization has returned.
        groups.flatten().distinct().forEach { m ->

            try {

                AsyncExecutor.execute { m.preload() }

            } catch (e: RejectedExecutionException) {

                Console.error(e, "$tag ${m.getIdentifier()} not preloaded")
            }
        }

        Console.log("$tag Ready: $result")

        return result
    }

    /**
     * Runs each migration version not yet applied, lowest first. A version that fails or is not
     * ready stays pending and runs again on the next start.
     */
    private fun runMigrations() {

        val tag = "${getAppTag()} Migrations ::"
        // Applied versions are kept as decimal strings in one string set.
        val preferences = getSharedPreferences("dalrovia_migrations", Context.MODE_PRIVATE)
        // Copied because the set returned by getStringSet must not be modified in place.
        val applied = HashSet(preferences.getStringSet("applied", emptySet()) ?: emptySet())
        // Ascending order, e.g. versions {3, 1, 2} with "1" applied give [2, 3].
        val pending = getMigrationVersions().filter { it.toString() !in applied }.sorted()

        if (pending.isEmpty()) {

            return
        }

        updateManager.updating.set(true)

        try {

            pending.forEach { version ->

                try {

                    if (migrate(version)) {

                        applied.add(version.toString())
                        // Committed synchronously after each success, so versions done before a
                        // later crash stay applied.
                        preferences.edit().putStringSet("applied", HashSet(applied)).commit()

                        Console.log("$tag $version applied")

                    } else {

                        Console.warning("$tag $version failed")
                    }

                } catch (e: MigrationNotReadyException) {

                    // The version stays pending, yet the versions after it still run in this pass.
                    Console.warning("$tag $version not ready")

                } catch (e: Exception) {

                    Console.error(e, "$tag $version failed")
                }
            }

        } finally {

            // Cleared in finally, so the flag falls back to false even when a migration throws an
            // Error.
            updateManager.updating.set(false)
        }
    }
}
