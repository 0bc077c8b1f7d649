package com.valrenix.screens.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.onUI
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.core.settings.SettingsManager
import com.valrenix.design.HeartTextView
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.QuizItem
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.AppContentCoordinator
import com.valrenix.screens.main.data.CategoriesProvider
import com.valrenix.screens.main.data.HomePayloadCache
import com.valrenix.screens.main.data.ScrollAwareDataManager
import com.valrenix.screens.main.popup.fragments.PopupReferralCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.onboarding.OnboardingCategory
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import com.valrenix.design.R as DesignR
import localization.R as StringsR

/**
 * This is the home screen. It fills the variant list from the startup cache, the static adapter
 * items or the content coordinator, and keeps the title in line with the favorite category. It
 * also reacts to broadcasts for missing notification permission, finished progress refresh and
 * onboarding readiness.
 */
class MainActivity : HomeBaseActivity(), ScrollAwareDataManager.DataListener {

    private var pendingScrollPosition: Int? = null

    private var currentCategoryId: UUID? = null

    private var isScrollButtonVisible = false

    private var coverView: View? = null

    private var titleView: TextView? = null

    private var headerTextView: TextView? = null

    private var durationView: TextView? = null

    private var titleView2: TextView? = null

    private var actionButton: ImageButton? = null

    private var bottomBar: LinearLayout? = null

    private var heartCountView: HeartTextView? = null

    private var homeAdapter: HomeVariantsAdapter? = null

    private var recyclerView: RecyclerView? = null

    private val dataSource = ScrollAwareDataManager()

    private val lastLoadTime = AtomicLong()

    private val categoryFilterApplied = AtomicBoolean(false)

    /**
     * Copy-on-write lists iterate over a snapshot, so adding while iterating is allowed.
     */
    private val popupFragments = CopyOnWriteArrayList<androidx.fragment.app.m_2>()

    private val noNotificationsPermissionsBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            openNoNotificationsPermissionsPage()
        }
    }

    private val progressRefreshBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onProgressRefreshCompleted()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Track when FIRST_FRAME_READY is reset (cold startup starts)
        firstFrameReady.set(false)

        Console.log("TAB_SWITCH_DEBUG :: onCreate called - this should NOT happen on tab switch, only on cold start!")

        if (verboseLogging.get()) {
            Console.log("SPLASH_DEBUG :: MainActivity.onCreate() START - FIRST_FRAME_READY reset to false")
        }
        
        // Install splash screen before super.onCreate
        installSplashScreen().setKeepOnScreenCondition { shouldKeepSplashOnScreen() }
        
        Console.log("KP_DEBUG_LIFECYCLE :: MainActivity.onCreate: hashCode=${this.hashCode()}, userProgressViewModel.hashCode=${getViewModel().hashCode()}")
        // This flag lives in the companion, so each new instance sets it again.
        activityAlive.set(true)
        // Set scroll flags at activity start to prevent premature scroll
        autoScrollAllowed.set(true)
        scrollGuard.set(true)
        if (verboseLogging.get()) {
            Console.log("SCROLL_DEBUG :: [ONCREATE-START] Set scroll flags at activity start to prevent premature scroll")
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // The listener is attached before any of the loading below starts.
        dataSource.setListener(this)

        val message = "MAIN_ACT :: onCreate ::"

        if (verboseLogging.get()) {
            Console.log("$message START")
        }

        exec {

            recoverPlayerService(message)
        }

        bottomBar = findViewById(R.id.bottom_bar)
        headerTextView = findViewById(DesignR.id.header_title)
        headerTextView?.text = getString(StringsR.string.home_header)
        setupHeaderViews()

        // Initialize cover overlay and show immediately to avoid any background flash
        coverView = findViewById(R.id.cover)

        // Try to use cached data from splash screen first
        Console.log("MainActivity :: onCreate - attempting to consume StartupHomeCache...")
        // Even when a payload is consumed here, the coordinator still starts further down for a
        // background refresh.
        val cache = HomePayloadCache.consume()

        if (cache != null) {
            // This is a process-wide flag. It opens the reload path in onFavoriteChanged; before
            // the coordinator starts it is only logged, not used as a gate.
            startupCacheConsumed.set(true)
            // Store the cached currentStoryId from payload
            currentStoryId = cache.currentStoryId
            Console.log("MainActivity :: onCreate - consumed StartupHomeCache with ${cache.variantList.size} variants, targetPos=${cache.scrollTarget}, cachedCurrentStoryId=${currentStoryId}")
            if (verboseLogging.get()) {
                Console.log("MainActivity :: onCreate - DEBUG: categoryId=${cache.categoryUuid}, currentStoryId=${cache.currentStoryId}, scrollOffset=${cache.scrollOffsetValue}")
            }
            // Use cached data for immediate display
            CoroutineScope(Dispatchers.Main).launch {
                applyStartupHomeCache(cache)
            }
            // This is called on the cache path and on the fallback path with data. The no-data
            // path does not call it.
            clearCheckingActive()

            Console.log("MainActivity :: onCreate - StartupHomeCache was consumed, skipping AppContentCoordinator and progress fetch for testing")
        } else {
            Console.log("MainActivity :: onCreate - StartupHomeCache returned NULL, falling back to regular flow")
            // Fallback to the regular flow when no startup cache is available
            // Check static cache first, then adapter state
            val cached = HomeVariantsAdapter.items
            // The static adapter items take priority. The instance adapter count is consulted only
            // when they are empty, and a missing adapter counts as 0.
            val hasDataToShow = if (cached.isEmpty()) {
                (homeAdapter?.itemCount ?: 0) > 0
            } else {
                true
            }

            Console.log("MainActivity :: onCreate - hasDataToShow=$hasDataToShow (staticCache=${cached.size}, adapterItems=${homeAdapter?.itemCount ?: 0})")
            if (verboseLogging.get()) {
                Console.log("MainActivity :: onCreate - DEBUG: entering fallback flow")
            }

            if (hasDataToShow) {
                if (verboseLogging.get()) {
                    Console.log("MainActivity :: onCreate - showing RecyclerView immediately with ${cached.size} cached items")
                }
                if (cached.isNotEmpty()) {
                    // Pre-scroll to current item
                    val pos = indexOfCurrentCategory(cached)
                    pendingScrollPosition = pos
                    val lm = recyclerView?.layoutManager as? LinearLayoutManager
                    if (pos != null) {

                        HomeVariantsAdapter.setScrolling(false)
                        // Story and quiz rows get an offset of one measured item height plus 8 dp,
                        // for example a 120 px item at density 2 gives 120 + 16 = 136 px. Other
                        // rows use 0.
                        val offset = when (cached.getOrNull(pos)) {
                            is VariantStory, is QuizItem -> measureItemHeight() + dpToPx(8)
                            else -> 0
                        }
                        // This is posted so the scroll runs on a later main-loop pass instead of
                        // inside onCreate. lm may be null and is handed over as is.
                        recyclerView?.post { scrollAndShowList(lm, pos, offset) }
                    } else {
                        // No pending position, make RecyclerView visible immediately
                        Console.log("MainActivity :: onCreate - no pending current item position, making RecyclerView visible immediately")
                        // Without a target position the list is shown and firstFrameReady is set
                        // directly. The branch above leaves both to the posted scroll.
                        recyclerView?.visibility = View.VISIBLE
                        firstFrameReady.set(true)

                        HomeVariantsAdapter.resetCurrentPosition()
                        Console.log("SPLASH_DEBUG :: FIRST_FRAME_READY set to TRUE (no current position)")
                    }

                    Console.log("MainActivity :: onCreate - adapter data already set with proper notifications")
                    val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
                    layoutManager?.Z1(false)
                    layoutManager?.i3(0)
                    val firstVisible = layoutManager?.B2() ?: -1
                    val lastVisible = layoutManager?.E2() ?: -1
                    // A value of -1 covers both a missing layout manager and NO_POSITION. The
                    // range is inclusive, so 3..6 refreshes 4 items, and the payload lets bound
                    // rows update partially instead of rebinding fully.
                    if (firstVisible != RecyclerView.NO_POSITION && lastVisible >= firstVisible) {
                        // Refresh the visible range with a specific payload
                        homeAdapter?.notifyItemRangeChanged(firstVisible, lastVisible - firstVisible + 1, "first_frame_refresh")
                    }
                } else {
                    // No cached data, make RecyclerView visible immediately
                    Console.log("SPLASH_DEBUG :: No cached data - making RecyclerView visible immediately")
                    recyclerView?.visibility = View.VISIBLE
                    firstFrameReady.set(true)

                    HomeVariantsAdapter.resetCurrentPosition()
                    Console.log("SPLASH_DEBUG :: FIRST_FRAME_READY set to TRUE (no cache path)")
                }
                clearCheckingActive()
                ensureCurrentItemVisible("onCreate:existingData", true)
            } else {
                // No immediate data to show; allow coordinator to drive loading

                Console.log("MainActivity :: onCreate - no immediate data to show, coordinator will handle loading")
                // Set up a timeout to ensure FIRST_FRAME_READY is set even if no data loads
                recyclerView?.postDelayed({
                    // This fallback forces firstFrameReady after 2000 ms even when the coordinator
                    // delivers nothing. When recyclerView is null nothing is posted and no
                    // fallback runs.
                    forceFirstFrameReady()
                }, 2000L) // 2 second timeout
            }
        }
        actionButton = findViewById(R.id.action_button)
        actionButton?.apply {
            visibility = View.GONE
            setOnClickListener { handleCurrentItemClick(it) }
        }

        // The referral popup is queued only when the unlimited-hearts flag is consumed here.
        if (consumeUnlimitedHeartsFlag()) {
            popupFragments.add(PopupReferralCode())
        }
        Console.log("$message END")
        registerBroadcastReceiver(
            dialogErrorReceiver,
            IntentFilter("MainActivity.Broadcast.Action.Dialog.Error")
        )
        // Action strings must match the senders exactly, or the broadcast never reaches this
        // receiver.
        registerBroadcastReceiver(
            noNotificationsPermissionsBroadcastReceiver,
            IntentFilter().apply {
                addAction("playerService.action.no_notifications_permissions")
            }
        )
        registerBroadcastReceiver(
            progressRefreshBroadcastReceiver,
            IntentFilter().apply { addAction("UserProgressRefreshManager.Progress.Refresh.Completed") }
        )
        titleView = findViewById(DesignR.id.title)
        heartCountView = findViewById(DesignR.id.heart_count)
        durationView = findViewById(DesignR.id.duration)
        titleView2 = findViewById(DesignR.id.subtitle)

        // If onboarding was pending, initialize now that MainActivity is visible
        val onboardingReadyReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                initOnboarding()
            }
        }
        registerBroadcastReceiver(
            onboardingReadyReceiver,
            IntentFilter("OnboardingManager.Action.Onboarding.Ready")
        )

        // Load last favorited category early so headers reflect it on every launch
        // Use temporary locale to get the correct language for loading the category
        try {
            // Try to get temporary locale first
            val temporaryLocale = try {
                YunoActivity.getCurrent()?.settings?.contentLanguage
            } catch (e: Exception) {
                null
            }
            
            // The language is chosen in order: the current YunoActivity's content language, then
            // the locale tag, then "en", with each failing lookup falling through to the next.
            // This gives keys such as favorite_category_id_en. Any other failure in this block is
            // swallowed.
            val lang = temporaryLocale ?: try {
                LocaleManager.obtain().languageTag
            } catch (e: Exception) {
                null
            } ?: "en"
            val keyId = "favorite_category_id_$lang"
            val keyTitle = "favorite_category_title_$lang"
            
            val sm = SettingsManager.obtain()
            val savedId = sm.getValue<String>(keyId, "")
            // An empty value means nothing was saved, so the id and header stay as they are. An id
            // that fails to parse clears currentCategoryId, but the saved title is still shown.
            if (savedId.isNotEmpty()) {
                try {
                    currentCategoryId = UUID.fromString(savedId)
                } catch (e: Exception) {
                    currentCategoryId = null
                }
                val savedTitle = sm.getValue<String>(keyTitle, "")
                onUI(this@MainActivity) {
                    setHeaderText(savedTitle)
                }
            }
        } catch (_: Exception) {}

        val provider = CategoriesProvider

        provider.onOnboardingReady()


        provider.addListener(object : CategoriesProvider.CategoryListener {

            override fun onCategoriesLoaded(categories: List<OnboardingCategory>) {
                Console.log("[Category] Provider ready: size=${categories.size}")
                val fav = provider.getFavoriteId()
                // Scroll flags are raised only when the favorite is a category the provider
                // actually has.
                if (fav != null && provider.hasCategory(fav)) {
                    autoScrollAllowed.set(true)
                    scrollGuard.set(true)
                    Console.log("SCROLL_DEBUG :: [STARTUP-CATEGORY-EARLY] Set scroll flags before any UI updates")
                }
                onUI(this@MainActivity) {
                    if (fav == null) {
                        titleView?.text = getString(StringsR.string.default_category_title)
                    } else {
                        val title = provider.getCategoryTitle(fav)
                            ?.takeIf { it.isNotEmpty() }
                            ?: try {
                                val lang = LocaleManager.obtain().languageTag ?: "en"
                                SettingsManager.obtain()
                                    .getValue<String>("favorite_category_title_$lang", "")
                            } catch (_: Exception) {
                                ""
                            }
                        // An empty title leaves titleView's current text as it is.
                        if (title.isNotEmpty()) {
                            titleView?.text = title
                        }
                    }
                }
            }

            override fun onFavoriteChanged(newFav: UUID?) {
                Console.log("[Category] Favorite changed: id=$newFav")
                Console.log("DEBUG_TEST :: MainActivity.onFavoriteChanged() - favoriteId=$newFav, currentCategoryId=$currentCategoryId, startupCacheConsumed=${startupCacheConsumed.get()}")
                
                // Skip reload during startup to prevent duplicate fetches
                // AppContentCoordinator will handle the initial load
                if (!startupCacheConsumed.get()) {
                    Console.log("[Category] Favorite changed during startup - skipping reload (AppContentCoordinator will handle it)")
                    Console.log("DEBUG_TEST :: MainActivity.onFavoriteChanged() - SKIPPING reload during startup")
                    return
                }
                // Ids the provider does not know are stored as null, while the title below still
                // uses newFav.
                if (newFav != currentCategoryId) {
                    currentCategoryId = if (provider.hasCategory(newFav)) newFav else null

                    suppressScroll = true

                    autoScrollAllowed.set(true)
                    scrollGuard.set(true)
                    Console.log("SCROLL_DEBUG :: [FAVORITE-CHANGED] Set scroll flags before onUI block to prevent premature scroll")
                    onUI(this@MainActivity) {
                        val title =
                            if (newFav == null) getString(StringsR.string.default_category_title) else provider.getCategoryTitle(
                                newFav
                            )
                                ?.takeIf { it.isNotEmpty() }
                                ?: try {
                                    val lang = LocaleManager.obtain().languageTag ?: "en"
                                    SettingsManager.obtain().getValue<String>(
                                        "favorite_category_title_$lang",
                                        ""
                                    )
                                } catch (_: Exception) {
                                    ""
                                }
                        // Unlike onCategoriesLoaded, an empty result here replaces the title with
                        // the default string.
                        if (title.isEmpty()) {
                            titleView?.text = getString(StringsR.string.default_category_title)
                        } else {
                            titleView?.text = title
                        }
                    }
                    Console.log("DEBUG_TEST :: MainActivity.onFavoriteChanged() - calling reloadHomepageForCurrentCategory()")
                    onRefreshRequested()
                }
            }

        })
        restoreCurrentCategoryId()
        exec {

            initOnboarding()
        }
        // Ensure categories are loaded
        CoroutineScope(Dispatchers.Main).launch {

            // If reading settings throws, only the locale tag is tried again, then "en".
            val locale = try {
                val yunoSettings = YunoActivity.getCurrent()?.settings
                yunoSettings?.contentLanguage ?: LocaleManager.obtain().languageTag ?: "en"
            } catch (e: Exception) {
                LocaleManager.obtain().languageTag ?: "en"
            }

            // Load questions if needed
            CategoryQuestionsLoader.instance.ensureQuestionsLoaded(locale)
        }

        // Use the current item from the ContentManager cache for immediate positioning
        var startupCurrentItem = try {
            // A failed cache read is logged and treated as no current item.
            ContentManager.obtain().getCachedCurrentItem()
        } catch (e: Exception) {
            Console.error("Failed to get current item from ContentManager cache", e)
            null
        }

        if (startupCurrentItem != null) {
            Console.log("Using cached current item for immediate positioning: $startupCurrentItem")
            YunoActivity.setCurrentItem(startupCurrentItem)
            // The scroll button is flagged visible only when a cached current item exists.
            isScrollButtonVisible = true
            logCurrentItem()
        }

        // Track if this MainActivity instance has already applied category filter
        categoryFilterApplied.set(false)

        // Check if we're in forceFresh mode from language change
        val startForceFresh = try { SettingsManager.obtain().getValue("language_change_in_progress", false) } catch (_: Exception) { false }
        if (startForceFresh) {
            Console.log("[Coordinator] language_change_in_progress=true -> forceFresh path")
        }

        if (startupCacheConsumed.get()) {
            Console.log("MainActivity :: onCreate - StartupHomeCache was consumed, but still starting AppContentCoordinator for background refresh")
        }
        Console.log("DEBUG_TEST :: MainActivity.onCreate() - About to start AppContentCoordinator")
        Console.log("DEBUG_TEST :: MainActivity.onCreate() - startForceFresh: $startForceFresh")

        // Call AppContentCoordinator directly
        try {
            Console.log("DEBUG_TEST :: MainActivity.onCreate() - About to call AppContentCoordinator directly")
            Console.log("DEBUG_TEST :: MainActivity.onCreate() - AppContentCoordinator class: ${AppContentCoordinator::class.java.name}")
            Console.log("DEBUG_TEST :: MainActivity.onCreate() - AppContentCoordinator methods: ${AppContentCoordinator::class.java.declaredMethods.map { it.name }}")

            // The language-change flag picks the delegate. startAfterLanguageChange validates ids
            // and shows loading when nothing is cached; startOnAppLaunch does neither.
            if (startForceFresh) {
                Console.log("DEBUG_TEST :: MainActivity.onCreate() - Calling AppContentCoordinator.startAfterLanguageChange")
                AppContentCoordinator.startAfterLanguageChange(object : AppContentCoordinator.Delegate {
            override fun fetchFavoriteId(callback: (UUID?) -> Unit) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.fetchFavoriteId() - called")
                val known = provider.getFavoriteId()
                // A known favorite is returned at once. Otherwise the callback waits for
                // handleHomeEvent and reads again, which can still give null.
                if (known != null) { callback(known); return }
                handleHomeEvent { callback(provider.getFavoriteId()) }
            }

            override fun showCachedHomepageIfAny() {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.showCachedHomepageIfAny() - called")
                Console.log("[Coordinator] showCachedHomepageIfAny()")
                // A running category reload takes precedence, and cached data is not shown while
                // it runs.
                if (isCategoryReloadInProgress) {
                    Console.log("[Coordinator] showCachedHomepageIfAny - Skipping, reload already in progress")
                    return
                }
                // Capture the category ID at the start
                val categoryToPreserve = currentCategoryId
                // The category is captured before the async load so the callback can compare it
                // with currentCategoryId and drop a result that arrives after the category has
                // changed.
                val catId = categoryToPreserve

                if (catId != null) {
                    loadPlaylistData(catId, true) { cachedVariants ->
                        if (catId != currentCategoryId) {
                            Console.log("[Coordinator] showCachedHomepageIfAny - DISCARDED cached data, category changed from $catId to $currentCategoryId")
                            return@loadPlaylistData  // Ignore stale cache
                        }

                        onUI(this@MainActivity) {

                            val data = cachedVariants

                            if (data.isNotEmpty()) {
                                Console.log("[Coordinator] showCachedHomepageIfAny - Showing cached data: ${data.size} items")

                                fetchCategories(data) { adapterData ->

                                    val pos = getCurrentCategoryIndex(adapterData)

                                    // Layout is suppressed while the list is pre-positioned and
                                    // the new data is set, so no frame is drawn with the new items
                                    // at the old scroll position. It is released right after
                                    // setData.
                                    recyclerView?.suppressLayout(true)

                                    if (pos != null && pos >= 0) {
                                        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
                                        // Scrolling before setData makes the first layout of the
                                        // new items land on pos with zero offset. A null or
                                        // negative position leaves the scroll where it was.
                                        layoutManager?.scrollToPositionWithOffset(pos, 0)
                                        Console.log("CATEGORY_DEBUG :: showCachedHomepageIfAny :: Pre-positioned to $pos before setData")
                                    }

                                    homeAdapter?.setData(adapterData)

                                    recyclerView?.suppressLayout(false)

                                    if (pos != null && pos >= 0) {
                                        // Here scrollGuard is raised only when a target exists.
                                        // The launch delegate instead lowers it unconditionally
                                        // before setData.
                                        scrollGuard.set(true)
                                    }

                                    pendingScrollPosition = pos

                                    updateTitle("showCachedHomepageIfAny")

                                    val title = provider.getCategoryTitle(catId)

                                    if (title != null && title.isNotEmpty()) {
                                        titleView?.text = title
                                    }
                                }

                            } else {
                                Console.log("[Coordinator] showCachedHomepageIfAny - No cached data, showing loading")
                                // An empty cache or a missing category shows loading here. The
                                // launch delegate only logs in both cases.
                                showLoading(true, "showCachedHomepageIfAny - no cache")
                            }
                        }
                    }
                } else {
                    Console.log("[Coordinator] showCachedHomepageIfAny - No category set, showing loading")
                    onUI(this@MainActivity) {
                        showLoading(true, "showCachedHomepageIfAny - no category")
                    }
                }
            }

            override fun loadHomepage(forceFresh: Boolean) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.loadHomepage() - called with forceFresh=$forceFresh")
                Console.log("[Coordinator] loadHomepage(forceFresh=$forceFresh)")
                // A load is forced when asked or when nothing is shown: forceFresh=false with 0
                // items or no adapter gives true, with 12 items gives false. suppressScroll takes
                // the same value.
                val shouldForce = if (forceFresh) true else (homeAdapter?.itemCount ?: 0) == 0
                Console.log("[Coordinator] loadHomepage - shouldForceFresh=$shouldForce (forceFresh=$forceFresh, adapterEmpty=${(homeAdapter?.itemCount ?: 0) == 0})")
                suppressScroll = shouldForce
                onRefreshRequested()
            }

            override fun setCurrentCategory(categoryId: UUID?) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.setCurrentCategory() - called with id=$categoryId")
                Console.log("[Coordinator] setCurrentCategory=$categoryId")

                // This delegate drops ids the provider does not know and stores null instead. The
                // launch delegate stores the id unchecked.
                currentCategoryId = if (provider.hasCategory(categoryId)) categoryId else null
            }

            override fun setTitleFor(categoryId: UUID?) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.setTitleFor() - called with id=$categoryId")
                Console.log("[Coordinator] setTitleFor id=$categoryId")
                // Only a null provider title falls back to the saved per-language title. An empty
                // one goes straight to the default string below.
                val title = provider.getCategoryTitle(categoryId) ?: try {
                    val lang = LocaleManager.obtain().languageTag ?: "en"
                    SettingsManager.obtain().getValue<String>("favorite_category_title_$lang", "")
                } catch (_: Exception) {
                    ""
                }

                Console.log("[Coordinator] computedTitle='$title'")
                onUI(this@MainActivity) {

                    titleView?.text = title.ifEmpty { getString(StringsR.string.default_category_title) }
                }
            }
        })
            } else {
                Console.log("DEBUG_TEST :: MainActivity.onCreate() - Calling AppContentCoordinator.startOnAppLaunch")
                try {
                    AppContentCoordinator.startOnAppLaunch(object : AppContentCoordinator.Delegate {
            override fun fetchFavoriteId(callback: (UUID?) -> Unit) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.fetchFavoriteId() - called")
                Console.log("DEBUG_TEST :: MainActivity.fetchFavoriteId() - called")
                val known = provider.getFavoriteId()
                Console.log("DEBUG_TEST :: MainActivity.fetchFavoriteId() - known favorite: $known")
                if (known != null) { 
                    Console.log("DEBUG_TEST :: MainActivity.fetchFavoriteId() - returning known favorite: $known")
                    callback(known)
                    return
                }
                handleHomeEvent { callback(provider.getFavoriteId()) }
            }

            override fun showCachedHomepageIfAny() {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.showCachedHomepageIfAny() - called")
                Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - called")
                Console.log("[Coordinator] showCachedHomepageIfAny()")
                if (isCategoryReloadInProgress) {
                    Console.log("[Coordinator] showCachedHomepageIfAny - Skipping, reload already in progress")
                    Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - skipping, reload in progress")
                    return
                }
                val catId = currentCategoryId
                if (catId != null) {
                    Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - currentCategoryId: $catId")
                    loadPlaylistData(catId, true) { variants ->
                        if (catId != currentCategoryId) {
                            Console.log("[Coordinator] showCachedHomepageIfAny - DISCARDED cached data, category changed from $catId to $currentCategoryId")
                            Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - DISCARDED, category changed from $catId to $currentCategoryId")
                            return@loadPlaylistData  // Ignore stale cache
                        }
                        Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - cachedVariants: ${variants.size}")
                        onUI(this@MainActivity) {
                            val cachedVariants = variants
                            if (cachedVariants.isNotEmpty()) {
                                Console.log("[Coordinator] showCachedHomepageIfAny - Showing cached data: ${cachedVariants.size} items")
                                Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - showing ${cachedVariants.size} cached items")
                                fetchCategories(cachedVariants) {
                                    val adapterData = it
                                    Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - adapterData: ${adapterData.size}")
                                    // Unlike the force-fresh path, the guard is lowered and
                                    // positioning is left to pendingScrollPosition and the refresh
                                    // request that follows.
                                    scrollGuard.set(false)

                                    pendingScrollPosition = getCurrentCategoryIndex(adapterData)
                                    homeAdapter?.setData(adapterData)
                                    requestRefresh("showCachedHomepageIfAny", false)
                                    updateTitle("showCachedHomepageIfAny")
                                    val titleCandidate = provider.getCategoryTitle(catId)
                                    if (titleCandidate != null && titleCandidate.isNotEmpty()) {
                                        titleView?.text = titleCandidate
                                    }
                                }
                            } else {
                                Console.log("[Coordinator] showCachedHomepageIfAny - No cached data available")
                                Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - no cached data available")
                            }
                        }
                    }
                } else {
                    Console.log("[Coordinator] showCachedHomepageIfAny - No current category, skipping")
                    Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - no current category, skipping")
                }
            }

            override fun loadHomepage(forceFresh: Boolean) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.loadHomepage() - called with forceFresh=$forceFresh")
                Console.log("DEBUG_TEST :: MainActivity.loadHomepage() - called with forceFresh=$forceFresh")
                Console.log("[Coordinator] loadHomepage(forceFresh=$forceFresh)")
                val shouldForce = if (forceFresh) true else (homeAdapter?.itemCount ?: 0) == 0
                Console.log("[Coordinator] loadHomepage - shouldForceFresh=$shouldForce (forceFresh=$forceFresh, adapterEmpty=${(homeAdapter?.itemCount ?: 0) == 0})")
                Console.log("DEBUG_TEST :: MainActivity.loadHomepage() - shouldForceFresh=$shouldForce")
                suppressScroll = shouldForce
                Console.log("DEBUG_TEST :: MainActivity.loadHomepage() - calling reloadHomepageForCurrentCategory()")
                onRefreshRequested()
            }

            override fun setCurrentCategory(categoryId: UUID?) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.setCurrentCategory() - called with id=$categoryId")
                Console.log("DEBUG_TEST :: MainActivity.setCurrentCategory() - called with id=$categoryId")
                Console.log("[Coordinator] setCurrentCategory=$categoryId")

                // The id is stored without checking the provider, unlike the force-fresh delegate.
                // A title is pushed only when the provider yields a non-empty one.
                currentCategoryId = categoryId
                Console.log("DEBUG_TEST :: MainActivity.setCurrentCategory() - currentCategoryId set to: $currentCategoryId")
                
                // Load title immediately
                if (categoryId != null) {
                    // Any failure from the provider counts as an empty title, so nothing is
                    // written.
                    val titleCandidate = try { provider.getCategoryTitle(categoryId) } catch (_: Exception) { "" }
                    Console.log("DEBUG_TEST :: MainActivity.setCurrentCategory() - titleCandidate: $titleCandidate")
                    if (titleCandidate != null && titleCandidate.isNotEmpty()) {
                        onUI(this@MainActivity) { titleView?.text = titleCandidate }
                    }
                }
            }

            override fun setTitleFor(categoryId: UUID?) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.setTitleFor() - called with id=$categoryId")
                Console.log("[Coordinator] setTitleFor id=$categoryId")
                // A null id leaves the title untouched here, while the force-fresh delegate shows
                // the default title.
                categoryId?.let { catId ->
                    val titleCandidate = try { provider.getCategoryTitle(catId) } catch (_: Exception) { "" }
                    Console.log("[Coordinator] computedTitle='$titleCandidate'")
                    onUI(this@MainActivity) {
                        titleView?.text = if (titleCandidate.isNullOrEmpty()) {
                            getString(StringsR.string.default_category_title)
                        } else {
                            titleCandidate
                        }
                    }
                }
            }
        })
                } catch (e: Exception) {
                    // Failures of startOnAppLaunch are caught here, and the outer catch covers
                    // startAfterLanguageChange. Either way onCreate goes on to clear the flag and
                    // observe progress.
                    Console.log("DEBUG_TEST :: MainActivity.onCreate() - Exception in AppContentCoordinator.startOnAppLaunch", e)
                    Console.log("DEBUG_TEST :: MainActivity.onCreate() - Exception in AppContentCoordinator.startOnAppLaunch: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Console.log("DEBUG_TEST :: MainActivity.onCreate() - Exception in starter.invoke()", e)
            Console.log("DEBUG_TEST :: MainActivity.onCreate() - Exception in starter.invoke(): ${e.message}")
        }

        // Reset the flag after starting forceFresh
        if (startForceFresh) {
            try {
                // This one-shot flag is cleared after the coordinator start even if that start
                // threw, so the next launch takes startOnAppLaunch. A failure writing it is
                // ignored.
                SettingsManager.obtain().setValue("language_change_in_progress", false)
            } catch (_: Exception) {
            }
        }

        Console.log("MainActivity :: onCreate - adapter count: ${homeAdapter?.itemCount}, letting coordinator handle loading")

        getViewModel().userProgress.observe(this@MainActivity) { progress ->
            observeProgress(progress)
        }

        exec {

            clearCoverImmediately()
        }
    }

    /**
     * Companion state is process-wide and shared by every MainActivity instance. That is why
     * onCreate resets firstFrameReady and the scroll flags each time.
     */
    companion object {

        // Global cache to store currentStoryId from payload
        private var currentStoryId: UUID? = null

        /**
         * Verbose logging starts on, and nothing in this class turns it off.
         */
        private val verboseLogging: AtomicBoolean = AtomicBoolean(true)

        private val activityAlive = AtomicBoolean(true)

        private val firstFrameReady = AtomicBoolean(false)

        private var autoScrollAllowed = AtomicBoolean(true)

        private var scrollGuard = AtomicBoolean(true)

        private var startupCacheConsumed: AtomicBoolean = AtomicBoolean(false)
    }
}
