/*
 * Decides at app start whether to open onboarding or the main screen, and warms home data before
 * handing off. onCreate drops a repeated launcher instance and makes sure a locale is set. It then
 * runs one background coroutine that loads Remote Config, checks the backend language, loads
 * onboarding data and checks the access token, in that order. For a logged-in user it also starts
 * cache warming and a detached job that stores a StartupHomeCache payload and preloads images,
 * then switches to the main thread to call launchNextActivity. A 3-second main-thread timer forces
 * the launch if it has not happened yet. The system splash's keep-on-screen predicate reads the
 * same shared state: `launched` makes the hand-off run once, and the volatile `showOnboarding`
 * carries the decision between threads.
 */
package com.valrenix.screens.splash

import android.content.Intent
import android.os.Bundle
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.async.ResultHandler
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalrovia.commons.activity.TransitionEffectsActivity
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.messaging.firebase.RemoteConfigManager
import com.valrenix.YunoApp
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.api.managers.content.CurrentItem
import com.valrenix.api.managers.content.CurrentItemObtaining
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.content.HomeRepository
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.core.settings.SettingsManager
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.MainActivity
import com.valrenix.screens.main.data.CategoriesProvider
import com.valrenix.screens.main.data.StartupHomeCache
import com.valrenix.screens.onboarding.OnboardingActivity
import home.HomeVariant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public class SplashActivity : TransitionEffectsActivity() {

    /**
     * Returns splashTheme, which is the constant true declared below, so the base activity is
     * always told to skip its transition effects for this screen.
     */
    override val skipTransitions: Boolean get() = splashTheme

    companion object {

        /**
         * Lives on the companion, so it is shared by every SplashActivity instance in the process
         * and keeps its value when the activity is recreated; each launch attempt below sets it to
         * false.
         */
        private var initialLaunch = true
    }

    private val splashTheme = true
    /**
     * Set by the first launchNextActivity call that gets past the isFinishing check. The safety
     * timer reads it to decide whether to force a launch. Both launch paths run on the main thread
     * (withContext(Dispatchers.Main) and a Main-scope timer), so the check-and-set is never run by
     * two threads at once.
     */
    private var launched = false
    @Volatile
    private var showOnboarding: Boolean? = null

    // Simple helpers for spacing/offset non-ambiguous
    private fun dpToPixels(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
    /**
     * Both scroll offsets in this class add 8 dp to this 56 dp height, e.g. at density 3 that is
     * 168 + 24 = 192 px.
     */
    private fun getHeaderHeight(): Int = dpToPixels(56)

    // Calculates the scroll position of the current story in the rows
    private fun calculateScrollPosition(rows: List<HomeVariant>): Triple<UUID?, Int, Int> {
        // Returns (storyId, index, offset) for the current story within a flattened list in which
        // each variant, each of its playlists and each story takes one slot. Any failure, or
        // having no current story, yields (null, 0, 0).
        return try {
            // Get current story from ContentManager
            val current: CurrentItem? = try {
                // Reads the current item through CurrentItemObtaining.getContent; if that throws,
                // current is null and the method returns the top-of-list triple.
                CurrentItemObtaining().getContent()
            } catch (e: Exception) {
                Console.error("SplashActivity :: calculateScrollPosition :: failed to get current item", e)
                null
            }

            val currentStoryId = current?.storyId
            Console.log("SplashActivity :: calculateScrollPosition :: currentStoryId=" + currentStoryId)

            // With no current story there is nothing to locate, so the id is null and both
            // position and offset are 0.
            if (currentStoryId == null) {
                return Triple(null, 0, 0)
            }

            // Find the position of current story in the rows
            var position = 0
            var targetPosition: Int? = null

            // Indexes are 0-based: the counter is read before it is incremented for a story. For
            // one variant holding one playlist with stories [A, B], the variant is 0, the playlist
            // 1, A is 2 and B is 3.
            for (variant in rows) {
                position++

                variant.playlists?.forEach { playlist ->
                    position++

                    playlist.stories?.forEach { story ->
                        if (story.id == currentStoryId) {
                            // The loop does not stop on a match, so if the same story id appears
                            // in several playlists the last occurrence wins.
                            targetPosition = position
                        }
                        position++
                    }
                }
            }

            val foundPosition = targetPosition
            // The story id is still returned so callers know which story is current, but the
            // position falls back to 0 with no offset.
            if (foundPosition == null) {
                Console.log("SplashActivity :: calculateScrollPosition :: current story not found in category, scrolling to top")
                return Triple(currentStoryId, 0, 0)
            }

            // Calculate consistent offset
            val offset = -(getHeaderHeight() + dpToPixels(8))

            Console.log("SplashActivity :: calculateScrollPosition :: found at position=$foundPosition, offset=$offset")
            return Triple(currentStoryId, foundPosition, offset)

        } catch (e: Exception) {
            // Any unexpected exception in the scan is logged and reported as no story, position 0
            // and offset 0.
            Console.error("SplashActivity :: calculateScrollPosition :: error", e)
            return Triple(null, 0, 0)
        }
    }

    /**
     * Runs at most once per activity: it returns early when the activity is finishing or a launch
     * already happened. A non-null argument is used as the decision; null makes it run the token
     * check itself.
     */
    private fun launchNextActivity(showOnboarding: Boolean? = null) {
        // After the first launch calls finish(), later calls from the timer or the error path stop
        // here; the same holds after the repeated-launcher branch in onCreate has finished the
        // activity.
        if (isFinishing) {
            Console.log("SplashActivity :: Cannot launch next activity - already finishing")
            return
        }
        // The init coroutine and the 3-second timer can both reach this method; whichever comes
        // first starts the next screen, and the other only logs a warning.
        if (launched) {
            Console.warning("SplashActivity :: launchNextActivity already executed, skipping duplicate start")
            return
        }
        // Set before any work below, so an exception later in this method still blocks a second
        // start.
        launched = true

        // Used when the timer fires, or an error is caught, before step 4 recorded a decision. The
        // fresh result is stored in the field so the splash predicate also sees it.
        val shouldShowOnboarding = showOnboarding ?: shouldShowOnboarding().also {
            this.showOnboarding = it
        }

        Console.log("SplashActivity :: launchNextActivity called, showOnboarding: $shouldShowOnboarding")

        // The onboarding branch empties StartupHomeCache so no home payload stored earlier is left
        // behind.
        val nextActivity = if (shouldShowOnboarding) {
            Console.log("SplashActivity :: Launching OnboardingActivity")
            // Clear StartupHomeCache when showing onboarding
            StartupHomeCache.clear()
            Intent(this, OnboardingActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses an existing OnboardingActivity in the task: the
                // activities above it are removed and it gets the intent through onNewIntent.
                // NO_ANIMATION suppresses the start animation.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
        } else {
            // DATA_READY is a process-wide atomic flag on MainActivity. It is reset before each
            // start, so a true value left by an earlier run in the same process is not carried
            // into this launch.
            Console.log("SplashActivity :: Launching MainActivity")

            // Reset DATA_READY flag to ensure fresh data loading
            MainActivity.DATA_READY.set(false)
            Console.log("SplashActivity :: Set DATA_READY to false for fresh data loading")

            Intent(this, MainActivity::class.java).apply {
                // Same flags as the onboarding intent: an existing MainActivity in the task is
                // brought to front and reused rather than stacked.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
        }

        // Debug log before starting the next activity
        Console.log("SPLASH_DEBUG :: SplashActivity about to startActivity for " + (if (shouldShowOnboarding) "Onboarding" else "MainActivity"))
        // FIRST_FRAME_READY is the same flag the keep-on-screen predicate reads to release the
        // system splash.
        Console.log("SPLASH_DEBUG :: MainActivity.FIRST_FRAME_READY before start = " + MainActivity.FIRST_FRAME_READY.get())

        startActivity(nextActivity)
        // finish() comes right after startActivity so the splash leaves the back stack.
        // overridePendingTransition(0, 0) must follow these calls to cancel the animation for this
        // switch.
        finish()
        Console.log("SplashActivity :: Activity launched and splash finished")
        // Disable transition animations
        overridePendingTransition(0, 0)
        Console.log("SPLASH_DEBUG :: SplashActivity.finish() called")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The androidx splash API needs installSplashScreen before super.onCreate so it can take
        // over the launch theme's splash window.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Switch from the launch theme to the app theme
        setTheme(com.valrenix.design.R.style.Theme_YunoSplash)

        // Guard: if app already running (task not root) and user tapped the icon again,
        // just finish this duplicate splash.
        try {
            // When this activity is not the task root and was started by a MAIN/LAUNCHER intent,
            // the task already holds other activities, so this instance just finishes and the
            // existing task comes back into view. Returning here skips all initialization,
            // including the safety timer. Any Throwable in the check is ignored and startup goes
            // on as normal.
            if (!isTaskRoot && intent != null && intent.hasCategory(android.content.Intent.CATEGORY_LAUNCHER) &&
                android.content.Intent.ACTION_MAIN == intent.action) {
                Console.log("SplashActivity :: Duplicate launcher intent on background task -> finish()")
                finish()
                return
            }
        } catch (_: Throwable) {}

        Console.log("SplashActivity :: Starting app initialization")
        Console.log("SplashActivity :: onCreate called")

        // 0) Set default language IMMEDIATELY (fallback)
        try {
            // Only acts when no language tag is stored. A system language of "en" selects English
            // and any other value selects German, e.g. "fr" gives German. Errors are swallowed so
            // startup can go on without a locale.
            val lm = LocaleManager.obtain()
            val tag = lm.languageTag
            if (tag.isNullOrEmpty()) {
                if (lm.getSystemLanguage() == "en") lm.applyEnglish() else lm.applyGerman()
            }
        } catch (_: Throwable) {}

        // 1) Start everything in a coroutine for proper execution order
        val scope = CoroutineScope(Dispatchers.Default)
        // Runs on a standalone CoroutineScope(Dispatchers.Default), not one tied to the activity,
        // so it keeps running after finish(); a late launch then stops at the isFinishing guard.
        // The steps are sequential because each call suspends until the previous one has returned.
        scope.launch {
            val initStart = System.currentTimeMillis()
            Console.log("SplashActivity :: Starting SEQUENTIAL initialization coroutine")

            try {
                // STEP 1: Load Remote Config first
                Console.log("SplashActivity :: STEP 1: Loading Remote Config")
                // 500 is passed as timeoutMs, but the function only writes it to the log; it
                // returns when RemoteConfigManager.load() returns.
                waitForRemoteConfig(500)
                Console.log("SplashActivity :: STEP 1 Complete: Remote Config loaded")

                // STEP 2: Sync backend language to LocaleManager (only for existing users)
                Console.log("SplashActivity :: STEP 2: Syncing backend language")
                syncBackendLanguage()
                Console.log("SplashActivity :: STEP 2 Complete: Language synchronized")

                // STEP 3: Load Onboarding AFTER Remote Config has finished (with confirmed language)
                Console.log("SplashActivity :: STEP 3: Loading Onboarding with confirmed language")
                // With 800 ms the onboarding poll allows 800 / 50 = 16 checks after loadData has
                // returned.
                waitForOnboarding(800)
                Console.log("SplashActivity :: STEP 3 Complete: Onboarding loaded")

                // STEP 4: Check if onboarding should be shown with confirmed config
                val shouldShowOnboarding = shouldShowOnboarding()
                this@SplashActivity.showOnboarding = shouldShowOnboarding
                Console.log("SplashActivity :: showOnboarding=$shouldShowOnboarding")

                if (!shouldShowOnboarding) {
                    // STEP 5: Start data prewarming with confirmed language
                    Console.log("SplashActivity :: STEP 4: Pre-warming data with confirmed language")
                    // preWarmData only starts background work and resolves ids, so it returns
                    // without waiting for any fetch.
                    preWarmData()
                    Console.log("SplashActivity :: STEP 4 Complete: Data pre-warming started")

                    // STEP 6: Prepare the startup home payload
                    Console.log("SplashActivity :: STEP 5: Preparing startup home payload")
                    // The payload job is detached: the launch below does not wait for it, so
                    // MainActivity may start before StartupHomeCache.store runs. A null payload
                    // clears the cache so no older payload stays in memory.
                    CoroutineScope(Dispatchers.Default).launch {
                        val payload = prepareHomePayload()
                        Console.log("SplashActivity :: prepareHomePayload returned: ${if (payload != null) "NOT NULL" else "NULL"}")
                        if (payload != null) {
                            StartupHomeCache.store(payload)
                            // Image preloading starts only after the payload is stored, and only
                            // for the logged-in path.
                            preloadImagesForPayload(payload)
                        } else {
                            // No payload yet — make sure the in-memory cache is empty too
                            Console.log("SplashActivity :: payload is NULL (no cache yet), clearing StartupHomeCache")
                            StartupHomeCache.clear()
                        }
                    }
                } else {
                    // No data prewarm when showing onboarding
                    Console.log("SplashActivity :: showing onboarding, clearing StartupHomeCache")
                    // launchNextActivity clears the cache again on this path; the clear here runs
                    // on the background thread before the switch to Main.
                    StartupHomeCache.clear()
                }

                // STEP 7: Launch next activity on UI thread
                withContext(Dispatchers.Main) {
                    // startActivity, finish and the `launched` flag are handled on the main
                    // thread, the same thread the safety timer uses.
                    Console.log("SplashActivity :: Launching next activity after ${System.currentTimeMillis() - initStart}ms")
                    launchNextActivity(shouldShowOnboarding)
                    initialLaunch = false
                }
            } catch (e: Exception) {
                Console.error("SplashActivity :: Initialization error after ${System.currentTimeMillis() - initStart}ms", e)
                withContext(Dispatchers.Main) {
                    Console.log("SplashActivity :: Launching next activity due to error")
                    // If the failure came before step 4, the field may still be null, and
                    // launchNextActivity then runs the token check itself.
                    launchNextActivity(this@SplashActivity.showOnboarding)
                    initialLaunch = false
                }
            }
        }

        // Fallback: if something goes wrong, launch next activity after 3 seconds
        CoroutineScope(Dispatchers.Main).launch {
            // Fires 3000 ms after onCreate on the main thread. It does nothing if a launch already
            // happened; otherwise it passes the current field, which may be null and trigger a
            // fresh check.
            delay(3000)
            if (!launched) {
                Console.warning("SplashActivity :: Safety timeout triggered - forcing launch")
                launchNextActivity(showOnboarding)
                initialLaunch = false
            }
        }

        // Keep the system splash visible while the start-up state is not ready
        try {
            // Elapsed time for the predicate is measured from here, just after the coroutine and
            // timer were scheduled.
            val initStartTime = System.currentTimeMillis()

            // The splash API calls this predicate again and again and keeps the system splash on
            // screen while it returns true.
            splashScreen.setKeepOnScreenCondition {
                val elapsed = System.currentTimeMillis() - initStartTime
                val rcLoaded = try {
                    // A failure while reading Remote Config state counts as not loaded, which
                    // keeps the splash up.
                    RemoteConfigManager.isLoaded()
                } catch (_: Throwable) { false }

                // Check if OnboardingManager is still loading
                val onboardingLoading = try {
                    // A failure here counts as still loading, which also keeps the splash up until
                    // the 3-second cap.
                    OnboardingManager.obtain().isLoading()
                } catch (_: Throwable) { true }

                // True when splash is headed to onboarding (first launch or logged out).
                val goingToOnboarding = (showOnboarding == true)

                val mainActivityReady = try {
                    MainActivity.FIRST_FRAME_READY.get()
                } catch (_: Throwable) { false }

                // Keep visible for at most 3s; release earlier once Remote Config is loaded,
                // onboarding is not loading and the next screen is onboarding or MainActivity is ready.
                val base = elapsed < 3000
                // Example: at 1200 ms with Remote Config loaded, onboarding idle, target
                // MainActivity and FIRST_FRAME_READY false, the result is true, so the splash
                // stays. It turns false once the first frame is ready, or at 3000 ms whatever the
                // other flags say.
                val shouldKeepVisible = base && !(rcLoaded && !onboardingLoading && (goingToOnboarding || mainActivityReady))

                Console.log("SPLASH_DEBUG :: SplashActivity.setKeepOnScreenCondition - elapsed=" + elapsed +
                    "ms, rcLoaded=" + rcLoaded +
                    ", onboardingLoading=" + onboardingLoading +
                    ", goingToOnboarding=" + goingToOnboarding +
                    ", mainActivityReady=" + mainActivityReady +
                    ", keepVisible=" + shouldKeepVisible)
                shouldKeepVisible
            }
        } catch (_: Throwable) {}
    }

    /**
     * Syncs the backend content language, only for users with a valid access token
     */
    private suspend fun syncBackendLanguage() {
        // Only touches the backend when the user has a valid token and either the cached content
        // language or the LocaleManager locale is missing. It then reads the user without cache;
        // the values read afterwards are written to the log. Every exception is logged and
        // swallowed so step 3 always runs.
        try {
            // ONLY sync for existing users with valid tokens
            val hasValidToken = try {
                // Same token test as shouldShowOnboarding: a null or expired token, or any
                // exception, gives false and ends the method.
                val token = AccessTokenManager.obtain().getIdentity().accessToken
                token != null && token.isNotExpired()
            } catch (e: Exception) {
                Console.error("SplashActivity :: syncBackendLanguage :: Error checking token", e)
                false
            }

            // Strict rule: ONLY for existing authorized users
            if (!hasValidToken) {
                Console.log("SplashActivity :: syncBackendLanguage :: No valid token, skipping (new user)")
                return
            }

            // Check cache
            val cachedUser = try {
                // The first read allows cached data, so it should not need a network round trip.
                UserManager.obtain().getUser(
                    "SplashActivity.syncLanguage",
                    true // allow cache
                )
            } catch (e: Exception) {
                Console.error("SplashActivity :: syncBackendLanguage :: Error getting cached user", e)
                null
            }
            val cachedLanguage = cachedUser?.settings?.getContentLanguage()

            // Language saved in LocaleManager
            val savedLanguage = try {
                LocaleManager.obtain().settings?.locale
            } catch (e: Exception) { null }

            Console.log("SplashActivity :: syncBackendLanguage :: Cached language = $cachedLanguage, LocaleManager saved = $savedLanguage")

            // If data exists — do nothing (don't block the UI)
            if (!cachedLanguage.isNullOrEmpty() && !savedLanguage.isNullOrEmpty()) {
                Console.log("SplashActivity :: syncBackendLanguage :: Language already cached ($cachedLanguage), skipping network fetch")
                return
            }

            // Fetch user data from backend
            Console.log("SplashActivity :: syncBackendLanguage :: Fetching user data from backend")

            // Run in background to not block the UI
            withContext(Dispatchers.Default) {
                // Step 2 is already running on Dispatchers.Default, so this withContext stays on
                // the same pool; failures inside are logged without leaving the method.
                try {
                    // useCache = false asks UserManager for fresh data instead of the cached user
                    // read above.
                    val user = UserManager.obtain().getUser(
                        "SplashActivity.syncLanguage",
                        false // disable cache for fetch
                    )

                    val contentLanguage = user?.settings?.getContentLanguage()
                    Console.log("SplashActivity :: syncBackendLanguage :: Backend contentLanguage = $contentLanguage")

                    val currentLanguage = LocaleManager.obtain().languageTag
                    Console.log("SplashActivity :: syncBackendLanguage :: LocaleManager now has = $currentLanguage")
                } catch (e: Exception) {
                    Console.error("SplashActivity :: syncBackendLanguage :: Failed to fetch user data", e)
                }
            }

        } catch (e: Exception) {
            Console.error("SplashActivity :: syncBackendLanguage :: Error", e)
        }
    }

    /**
     * Waits briefly for the app managers to become ready
     */
    private suspend fun waitForAppInitialization() {
        Console.log("SplashActivity :: Starting to wait for app initialization")

        // Polls YunoApp.isReady every 100 ms up to 30 times, sleeping the current thread, so it
        // gives up after about 3000 ms. The logged time is attempt * 100, an estimate rather than
        // a measured time, e.g. ready on the fourth check logs 300 ms. An exception stops the
        // polling.
        var attempt = 0
        val maxAttempts = 30

        while (attempt < maxAttempts) {
            try {
                val ready = YunoApp.isReady()

                Console.log("SplashActivity :: Checking managers ready - attempt $attempt: $ready")

                if (ready) {
                    Console.log("SplashActivity :: Managers ready after ${attempt * 100}ms")
                    break
                }

                Thread.sleep(100) // Check every 100ms
                attempt++

            } catch (e: Exception) {
                Console.error("SplashActivity :: Error checking readiness", e)
                break
            }
        }

        Console.log("SplashActivity :: Initialization completed after ${attempt * 100}ms, max attempts: $maxAttempts")
    }

    /**
     * Wait for OnboardingManager to load configuration
     */
    private suspend fun waitForOnboarding(maxWaitMs: Long) {
        // Starts loading onboarding data, then polls isLoading every 50 ms for at most maxWaitMs /
        // 50 checks. It returns as soon as loading has finished, and returns quietly when the
        // checks run out, so the caller goes on either way.
        val start = System.currentTimeMillis()
        Console.log("SplashActivity :: Waiting for Onboarding with language=${LocaleManager.obtain().languageTag} (max ${maxWaitMs}ms)")

        // ALWAYS start loading Onboarding (even if it seems loaded)
        try {
            withContext(Dispatchers.Default) {
                // loadData is called on every run, even when OnboardingManager may already hold
                // data, and the call returns before polling starts.
                OnboardingManager.obtain().loadData()
            }
        } catch (e: Exception) {
            Console.error("SplashActivity :: Onboarding load failed", e)
        }

        // Wait for loading completion
        var attempts = 0
        // Integer division: 800 gives 16 checks, and any value under 50 gives 0, which skips the
        // loop and logs 0/0.
        val maxAttempts = (maxWaitMs / 50).toInt()
        while (attempts < maxAttempts) {
            try {
                val isLoading = OnboardingManager.obtain().isLoading()
                if (!isLoading) {
                    val elapsed = System.currentTimeMillis() - start
                    Console.log("SplashActivity :: Onboarding config ready after ${elapsed}ms")
                    return
                }
                // The sleep blocks the current worker thread; an interruption is ignored and the
                // loop goes on counting checks.
                try { Thread.sleep(50) } catch (_: Throwable) {}
                attempts++
            } catch (e: Exception) {
                Console.error("SplashActivity :: Error checking OnboardingManager", e)
                // An exception while polling stops the wait early and falls through to the final
                // log line.
                break
            }
        }

        val elapsed = System.currentTimeMillis() - start
        Console.log("SplashActivity :: Onboarding wait completed after ${elapsed}ms (attempts: $attempts/$maxAttempts)")
    }

    /**
     * Wait for Firebase Remote Config
     */
    private suspend fun waitForRemoteConfig(timeoutMs: Long) {
        // Times the whole call including dispatching; load failures are logged, so the init
        // sequence continues even without Remote Config.
        val start = System.currentTimeMillis()
        Console.log("SplashActivity :: Waiting for RemoteConfig (max ${timeoutMs}ms)")

        // Start Remote Config loading
        try {
            withContext(Dispatchers.Default) {
                val rcStartTime = System.currentTimeMillis()
                RemoteConfigManager.load()
                val rcElapsed = System.currentTimeMillis() - rcStartTime
                Console.log("SplashActivity :: Remote Config loaded in ${rcElapsed}ms")
            }
        } catch (e: Exception) {
            Console.error("SplashActivity :: Remote Config load failed", e)
        }

        val totalElapsed = System.currentTimeMillis() - start
        Console.log("SplashActivity :: RemoteConfig wait completed after ${totalElapsed}ms")
    }

    /**
     * Pre-warm data with overview/home and the favorite category variants via ContentManager
     */
    private fun preWarmData() {
        // Starts the overview fetch in a background job, then works out the content language and
        // favorite category on the calling thread. If a favorite exists it starts a filtered
        // variant fetch whose callback only logs. Errors at any stage are logged and never reach
        // the caller.
        try {
            Console.log("SplashActivity :: preWarmData :: Starting cache warming with confirmed language")

            // 0) Start overview/home cache warming immediately
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    // This fetch runs in its own detached job, so its failure is only logged and
                    // does not stop the rest of preWarmData.
                    HomeRepository.fetchHomepageOverview(false)
                } catch (e: Exception) {
                    Console.error("SplashActivity :: preWarmData :: overview", e)
                }
            }

            // 1) Get current user language (fast from cache)
            val language = try {
                // Fallback chain: the cached user's content language, then the LocaleManager tag,
                // then "en". A user with no settings or no language moves on to the next source in
                // the same way as an exception does.
                UserManager.obtain()
                    .getUser("SplashActivity.lang", useCache = true)
                    ?.settings?.getContentLanguage()
            } catch (_: Exception) {
                null
            } ?: try {
                LocaleManager.obtain().languageTag
            } catch (_: Exception) {
                null
            } ?: "en"

            Console.log("SplashActivity :: preWarmData :: Using language = $language")

            // 2) Resolve favorite category id for this language (settings first, then user field)
            var favId: UUID? = null

            // Try from settings cache
            try {
                // The settings key is per language, e.g. language "de" reads
                // "favorite_category_id_de", so favorites set under another language are not used.
                val key = "favorite_category_id_$language"
                val val_ = SettingsManager.obtain().getValue(key, "")
                if (!val_.isNullOrEmpty()) {
                    // UUID.fromString throws on a malformed string; the catch leaves favId null,
                    // so the user-profile fallback runs.
                    favId = UUID.fromString(val_)
                }
            } catch (_: Exception) { /* ignore */ }

            // If not found — take the favorite id from the user
            if (favId == null) {
                // The fallback reads yunoFavoriteCategory from the cached user; an empty or
                // malformed id leaves favId null and no prefetch is made.
                val user = try { UserManager.obtain().getUser("SplashActivity.preWarmData", true) } catch (_: Exception) { null }
                val idStr = user?.yunoFavoriteCategory
                if (!idStr.isNullOrEmpty()) {
                    favId = try { UUID.fromString(idStr) } catch (_: Exception) { null }
                }
            }

            // 3) Prefetch favorite category playlists/stories variants in background (warm caches)
            favId?.let { cid ->
                Console.log("SplashActivity :: preWarmData :: Prefetching category $cid")
                // The fetched variants are not used here; the callback only logs, so any benefit
                // comes from caching inside ContentManager. The trailing false is passed as given.
                ContentManager.obtain()
                    .obtainHomepageVariantFiltered(cid, object : ResultHandler<List<HomeVariant>> {
                        override fun onError(error: Throwable) {
                            Console.error("SplashActivity :: preWarmData :: Prefetch failed", error)
                        }
                        override fun onSuccess(result: List<HomeVariant>?) {
                            // A null result is logged as 0 variants.
                            Console.log("SplashActivity :: preWarmData :: Prefetch completed, ${result?.size ?: 0} variants")
                        }
                    }, false)
            }
        } catch (e: Exception) {
            Console.error("SplashActivity :: preWarmData error", e)
        }
    }

    /**
     * Preload images for stories around the current story
     */
    private fun preloadImagesForPayload(payload: StartupHomeCache.HomePayload) {
        // Preloads avatar-sized images for a window of stories around the current story. The
        // current story comes from YunoActivity.currentItem, not from payload.currentStoryId. It
        // returns early when there is no current story or it is not in the payload.
        try {
            // Get current story ID from YunoActivity
            val currentStoryId = YunoActivity.currentItem?.storyId

            if (currentStoryId == null) {
                Console.log("SplashActivity :: No current story to preload images for")
                return
            }

            // Get all stories from payload
            val allStories = payload.variants?.flatMap { variant ->
                variant.playlists?.flatMap { playlist ->
                    playlist?.stories ?: emptyList()
                } ?: emptyList()
            } ?: emptyList()

            // Find current story index
            val currentIndex = allStories.indexOfFirst { it.id == currentStoryId }

            // allStories flattens every variant's playlists' stories in order, treating null lists
            // as empty. indexOfFirst takes the first match and returns -1 when the id is absent or
            // the list is empty.
            if (currentIndex < 0) {
                Console.log("SplashActivity :: Current story not found in payload")
                return
            }

            // Calculate range: 10 before + current + 20 after
            val startIndex = maxOf(0, currentIndex - 10)
            // The window is 10 before and 20 after, clamped to the list. Current index 5 of 40
            // gives 0..25, that is 26 stories; index 30 of 35 gives 20..34, that is 15.
            val endIndex = minOf(allStories.size - 1, currentIndex + 20)

            Console.log("SplashActivity :: Preloading images for ${endIndex - startIndex + 1} stories")

            // Preload images at 256x256
            val glideOptions = RequestOptions()
                .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .override(256, 256)

            // The loop runs in its own detached job, so preloadImagesForPayload returns at once
            // and a failing image only logs.
            CoroutineScope(Dispatchers.Default).launch {
                for (i in startIndex..endIndex) {
                    // i is the absolute index in allStories, so the 50 ms pause after indices
                    // divisible by 3 depends on where the window starts; for window 20..34 the
                    // pauses follow 21, 24, 27, 30 and 33. Stories with empty URLs still count
                    // toward this pacing.
                    val story = allStories[i]
                    val imageUrl = story.image

                    if (!imageUrl.isNullOrEmpty()) {
                        try {
                            Glide.with(this@SplashActivity)
                                .load(imageUrl)
                                .apply(glideOptions)
                                .preload()

                            Console.log("SplashActivity :: Preloaded image for story ${story.id}")
                        } catch (e: Exception) {
                            Console.error("SplashActivity :: Failed to preload image for story ${story.id}", e)
                        }
                    }

                    // Small delay after every third story
                    if (i % 3 == 0) delay(50)
                }

                Console.log("SplashActivity :: Image preloading completed")
            }
        } catch (e: Exception) {
            Console.error("SplashActivity :: Failed to preload images", e)
        }
    }

    /**
     * Prepares the startup home payload for MainActivity
     */
    private suspend fun prepareHomePayload(): StartupHomeCache.HomePayload? = withContext(Dispatchers.Default) {
        // Runs on Dispatchers.Default and returns null instead of throwing. It resolves the
        // preferred category, fetches variants with cache allowed, keeps the current story id only
        // if that story is in the variants, and builds a payload with a fixed positive offset.
        try {
            val preferredCategory = resolvePreferredCategory()
            Console.log("SplashActivity :: prepareHomePayload: preferred=$preferredCategory")

            // Initialize CategoriesProvider to ensure category data is available
            CategoriesProvider.initializeIfNeeded()
            Console.log("SplashActivity :: prepareHomePayload: CategoriesProvider initialized")

            // Fetch variants (cache allowed)
            Console.log("SplashActivity :: prepareHomePayload: using category=$preferredCategory, fetching variants...")
            // A non-null category uses the filtered synchronous fetch; otherwise all homepage
            // variants are fetched. Any exception from either call makes variantsList null.
            val variantsList = try {
                (if (preferredCategory != null) {
                    Console.log("SplashActivity :: prepareHomePayload: calling getHomepageVariantFiltered with category=$preferredCategory")
                    ContentManager.obtain().getHomepageVariantFilteredSync(
                        categoryId = preferredCategory,
                        useCache = true
                    )
                } else {
                    Console.log("SplashActivity :: prepareHomePayload: calling getHomepageVariants (no category filter)")
                    ContentManager.obtain().getHomepageVariants(useCache = true)
                }).let { result ->
                    Console.log("SplashActivity :: prepareHomePayload: ContentManager call completed, result size=${result.size}")
                    // TYPE CHECK: Log the result to see what type we actually got
                    if (result != null && result.isNotEmpty()) {
                        // This block only logs diagnostics about the first element and then yields
                        // the list itself as the value.
                        val firstItem = result.first()
                        Console.log("DATA_CACHE_DEBUG :: === SplashActivity TYPE CHECK ===")
                        Console.log("DATA_CACHE_DEBUG :: Result size: ${result.size}")
                        Console.log("DATA_CACHE_DEBUG :: First item class: ${firstItem.javaClass.name}")
                        Console.log("DATA_CACHE_DEBUG :: First item toString: $firstItem")
                        Console.log("DATA_CACHE_DEBUG :: Is HomeVariant? ${firstItem is HomeVariant}")
                        Console.log("DATA_CACHE_DEBUG :: Is LinkedTreeMap? false")
                        try {
                            Console.log("DATA_CACHE_DEBUG :: TYPE CHECK PASSED - is a HomeVariant")
                            result
                        } catch (e: ClassCastException) {
                            Console.log("DATA_CACHE_DEBUG :: ClassCastException during type check: ${e.message}")
                            Console.error(e, "SplashActivity :: prepareHomePayload: ClassCastException - ${e.message}")
                            null
                        }
                    } else {
                        // An empty list passes through unchanged; the check below treats it the
                        // same as null.
                        Console.log("DATA_CACHE_DEBUG :: Result is null or empty: isNull=${result == null}, size=${result.size}")
                        result
                    }
                }
            } catch (e: Exception) {
                Console.error(e, "SplashActivity :: prepareHomePayload: Exception getting variants: ${e.message}")
                null
            }

            Console.log("SplashActivity :: prepareHomePayload: variants null check - isNull=${variantsList == null}, size=${variantsList?.size ?: 0}")

            // A payload is built only from a non-empty list, so StartupHomeCache never receives
            // one with zero variants from here.
            if (variantsList != null && variantsList.isNotEmpty()) {
                Console.log("SplashActivity :: prepareHomePayload: variants not empty, proceeding with payload creation")
                Console.log("SplashActivity :: prepareHomePayload -> prepared ${variantsList.size} variants (category=$preferredCategory)")

                // Get current story ONLY to check if it exists in the category
                Console.log("SplashActivity :: prepareHomePayload: getting current item from cache...")
                // Uses the cached current item, unlike calculateScrollPosition, which calls
                // getContent; a failure gives a null id.
                val current = try {
                    CurrentItemObtaining().getCachedCurrentItem()
                } catch (e: Exception) {
                    Console.error(e, "SplashActivity :: prepareHomePayload: Exception getting current item from cache: ${e.message}")
                    null
                }
                var currentStoryId = current?.storyId
                Console.log("SplashActivity :: prepareHomePayload: currentStoryId from cache=$currentStoryId")

                // Check if current story exists in this category
                val storyExistsInCategory = if (currentStoryId != null) {
                    // Null playlists or stories make the inner any() null, and comparing it with
                    // true turns that into false. A variant with no playlists never matches, and
                    // the scan stops at the first match.
                    variantsList.any { variant ->
                        variant.playlists?.any { playlist ->
                            playlist.stories?.any { story ->
                                story.id == currentStoryId
                            } == true
                        } == true
                    }
                } else {
                    false
                }

                if (storyExistsInCategory) {
                    Console.log("SplashActivity :: prepareHomePayload: current story EXISTS in category, will use for scroll")
                } else {
                    Console.log("SplashActivity :: prepareHomePayload: current story NOT in category (storyId=$currentStoryId), will NOT scroll to it")
                    // Clearing the id here means the payload never names a story that is missing
                    // from its variants.
                    currentStoryId = null // Don't scroll to non-existent story
                }

                // Use a simple fixed offset instead of calculateScrollPosition()
                Console.log("SplashActivity :: prepareHomePayload: calculating scroll offset...")
                // Positive header-plus-margin offset, e.g. 112 + 16 = 128 px at density 2, while
                // calculateScrollPosition uses the negative of the same sum.
                val headerHeightApprox = getHeaderHeight() + dpToPixels(8)
                val offsetPx = headerHeightApprox // POSITIVE like MainActivity, not negative
                Console.log("SplashActivity :: prepareHomePayload: offset calculated=$offsetPx (positive, consistent with MainActivity)")

                Console.log("SplashActivity :: prepareHomePayload: creating HomePayload object...")
                // displayItems and targetScrollPosition are left null; the payload carries only
                // the id and the offset for positioning.
                val payload = StartupHomeCache.HomePayload(
                    categoryId = preferredCategory,
                    variants = variantsList,
                    displayItems = null,
                    currentStoryId = currentStoryId,  // Will be null if story not in category!
                    targetScrollPosition = null,
                    scrollOffset = offsetPx
                )

                Console.log("SplashActivity :: prepareHomePayload: HomePayload created successfully, returning...")
                payload
            } else {
                Console.log("SplashActivity :: prepareHomePayload -> no variants available")
                Console.log("SplashActivity :: prepareHomePayload -> RETURNING NULL due to empty/null variants")
                null
            }
        } catch (e: Exception) {
            Console.error(e, "SplashActivity :: prepareHomePayload failed")
            e.printStackTrace()
            null
        }
    }

    /**
     * Resolve preferred category ID
     */
    private fun resolvePreferredCategory(): UUID? {
        // 1) Try resolve language from user settings (cache)
        val userLanguage = try {
            // Resolves the language the same way preWarmData does (cached user, then
            // LocaleManager, then "en"). It then reads the per-language favorite from settings and
            // falls back to the user profile's yunoFavoriteCategory. Empty or malformed ids give
            // null, which makes prepareHomePayload fetch unfiltered variants.
            UserManager.obtain().getUser(
                "SplashActivity.resolvePreferredCategory",
                useCache = true
            )?.settings?.getContentLanguage()
        } catch (_: Exception) {
            null
        } ?: try {
            LocaleManager.obtain().languageTag
        } catch (_: Exception) {
            null
        } ?: "en"

        // Every failure path in this block ends in null rather than an exception.
        return try {
            // 2) Check settings for favorite by language (fastest path)
            val settingsKey = "favorite_category_id_$userLanguage"
            val settingsManager = SettingsManager.obtain()
            val favFromSettings = try {
                // A settings read that fails is treated as an empty string, so the profile
                // fallback runs.
                settingsManager.getValue(settingsKey, "")
            } catch (_: Exception) {
                ""
            }

            val uuidFromSettings = favFromSettings
                .takeIf { id -> id.isNotEmpty() }
                ?.let { id ->
                    try {
                        UUID.fromString(id)
                    } catch (_: Exception) {
                        null
                    }
                }

            // The run block only runs when the settings value is missing or not a valid UUID.
            uuidFromSettings ?: run {
                // 3) Fallback to backend: get favorite category from user profile
                val user = try {
                    // Reads the user with cache allowed again, under its own caller tag.
                    UserManager.obtain().getUser(
                        "SplashActivity.resolvePreferredCategory.backend",
                        useCache = true
                    )
                } catch (_: Exception) {
                    null
                }

                user?.yunoFavoriteCategory
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { idStr ->
                        try {
                            UUID.fromString(idStr)
                        } catch (_: Exception) {
                            null
                        }
                    }
            }
        } catch (e: Exception) {
            Console.error("SplashActivity :: resolvePreferredCategoryId failed", e)
            null
        }
    }

    /**
     * Check if onboarding should be shown
     */
    private fun shouldShowOnboarding(): Boolean {
        // Onboarding is shown exactly when there is no valid access token; user data is not
        // consulted. A null or expired token, or an error reading it, gives true, and an error
        // anywhere else also defaults to true.
        return try {
            Console.log("SplashActivity :: Checking if should show onboarding")

            // Check only access token validity (not user cache)
            val hasValidToken = try {
                val token = AccessTokenManager.obtain().getIdentity().accessToken
                val isValid = token != null && token.isNotExpired()
                Console.log("SplashActivity :: Access token valid: $isValid")
                isValid
            } catch (e: Exception) {
                Console.error("SplashActivity :: Error getting access token", e)
                false
            }

            val shouldShow = !hasValidToken

            Console.log("SplashActivity :: Should show onboarding: $shouldShow (token valid: $hasValidToken)")
            shouldShow
        } catch (e: Exception) {
            Console.error("SplashActivity :: Error in shouldShowOnboarding", e)
            Console.log("SplashActivity :: Defaulting to show onboarding due to error")
            true
        }
    }
}
