package com.valrenix.screens.main

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.recyclerview.widget.LinearLayoutManager
import app.async.ResultHandler
import com.dalrovia.commons.extensions.c0
import com.dalrovia.commons.extensions.q0
import com.dalrovia.commons.extensions.w
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.content.HomeRepository
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.models.content.Playlist
import com.valrenix.api.models.content.Progress
import com.valrenix.core.settings.SettingsManager
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.adapter.home.HomeItem
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.QuizItem
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.ScrollAwareDataManager
import home.HomeVariant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class MainActivity : HomeBaseActivity(), ScrollAwareDataManager.DataListener {

    companion object {
        const val RECOMMENDED_ID = "RECOMMENDED_UUID"
        private const val DEFAULT_LANGUAGE_TAG = "en"
        private const val FAVORITE_CATEGORY_ID_PREFIX = "favorite_category_id_"
        private const val FAVORITE_CATEGORY_TITLE_PREFIX = "favorite_category_title_"

        /**
         * Companion fields are shared by every MainActivity instance in the process, so these
         * flags outlive any single activity.
         */
        val activityAlive = AtomicBoolean(true)

        var scrollGuard = AtomicBoolean(true)
        var autoScrollAllowed = AtomicBoolean(true)
        var userScrolled = AtomicBoolean(false)
        var categoryChangeTime = 0L
        val verboseLogging = AtomicBoolean(true)

        private val cachedCategoryKey = AtomicReference<String?>(null)
    }

    private var homeAdapter: HomeVariantsAdapter? = null

    private var cachedItems: List<HomeItem>? = null
    private var cachedDataHash: String? = null

    private var scrollInProgress = false

    private var categoryChangeMode = false

    private val categoryGeneration = AtomicInteger(0)

    private val conversionInProgress = AtomicBoolean(false)

    private val debounceHandler = Handler(Looper.getMainLooper())

    // Applies the freshly loaded sections once the debounce window has passed
    private val debounceRunnable = Runnable {
        // This runs only when fresh sections are both stored and marked complete. A delayed post
        // that fires before the load finishes does nothing.
        val sections = homeSections
        if (dataLoadComplete && sections != null) {
            processLoadedData(sections)
        }
    }

    private var categoryChangedThisSession = false

    private var pendingScrollPosition: Int? = null

    private var currentCategoryId: UUID? = null

    /**
     * This returns the index of the first item matching the current story or quiz id. It returns
     * null when nothing is current or no item matches, and items without an id never match.
     */
    private fun indexOfCurrentCategory(list: List<HomeItem>): Int? {
        val current = YunoActivity.getCurrentItem() ?: return null
        list.forEachIndexed { index, item ->
            when (item) {
                is VariantStory -> {
                    val id = item.story.getStoryIdValue()
                    if (id != null && id == current.getStoryId()) return index
                }
                is QuizItem -> {
                    val id = item.quiz.getIdValue()
                    if (id != null && id == current.getQuiz()?.getId()) return index
                }
            }
        }
        return null
    }

    private var cacheReuseBlocked = false

    private var categoryChangeInProgress = false

    private var requestedCategoryId: UUID? = null
    private var forceFresh = false
    private var homeSections: List<HomeVariant>? = null

    private var dataChangeTimeMs = 0L
    private var dataLoadComplete = false

    private var titleView2: TextView? = null

    private fun handleStrikeClick(view: TextView) {
        showStrikeBalloon(view)
    }

    private fun reloadHomepageForCurrentCategory2() {
        Console.log("reloadHomepageForCurrentCategory START - currentCategoryId: $currentCategoryId, forceFresh: $forceFresh")

        Console.log("DEBUG_TEST :: MainActivity.reloadHomepageForCurrentCategory() - START - currentCategoryId: $currentCategoryId, forceFresh: $forceFresh")

        // Only one category reload runs at a time. Every path that abandons a reload clears this
        // flag first, so its follow-up call is not rejected here.
        if (categoryChangeInProgress) {
            Console.log("reloadHomepageForCurrentCategory" + " SKIP - reload already in progress")
            Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: BLOCKED - categoryReloadInProgress=true")
            return
        }

        Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Starting reload, setting categoryReloadInProgress=true")

        categoryChangeInProgress = true

        // The id is captured before the async load so the callback can compare it with
        // currentCategoryId and discard results for a category that has since been replaced.
        val categoryId = currentCategoryId
        requestedCategoryId = categoryId
        Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Captured requestedCategoryId=$categoryId")

        try {
            System.gc()

            if (forceFresh) {
                Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Loading fresh data - using debouncing")

                // Any pending apply is cancelled and the data marked incomplete before the request
                // starts. A runnable that fires early then sees dataLoadComplete false and skips.
                // The 1000 ms post is replaced by an immediate one once matching fresh data
                // arrives.
                debounceHandler.removeCallbacks(debounceRunnable)
                dataChangeTimeMs = System.currentTimeMillis()
                dataLoadComplete = false
                debounceHandler.postDelayed(debounceRunnable, 1000L)

                loadUnifiedHomepageData(categoryId, false) { freshVariants ->
                    applyFreshCategoryData(categoryId, this, freshVariants)
                }
            } else {
                Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Loading from cache - processing immediately")

                loadUnifiedHomepageData(categoryId, true) { cachedVariants ->
                    applyCachedCategoryData(categoryId, this, cachedVariants)
                }
            }

            // This is reset once the load has started, so later reloads read from cache unless a
            // filter result sets it again.
            forceFresh = false
        } catch (ex: Exception) {
            // The reload state is reset so the fallback and any later category change are not
            // blocked by the guard.
            categoryChangeInProgress = false
            requestedCategoryId = null
            q0(ex)
            Console.log("reloadHomepageForCurrentCategory Exception: ${ex.message}")
            c0 {
                reloadHomepage(true, "reloadHomepageForCurrentCategory - exception")
            }
        }
    }

    private fun onStoryClicked(story: VariantStory, view: View) {
        // Cached stories are played with the flag set to true; others use playStory's default.
        if (story.isStoryCached()) {
            playStory(story, true)
        } else {
            playStory(story)
        }

        scheduleUiUpdate()
    }

    /**
     * This finds the first playlist in the homepage variants that contains a story whose id equals
     * categoryId. Load failures are reported and yield null.
     */
    private fun findVariantByCategoryId(categoryId: UUID?): Playlist? {
        if (categoryId == null) return null
        return try {
            val variants = ContentManager.FACTORY.supply().getHomepageVariants2(true)
            variants.firstNotNullOfOrNull { variant ->
                variant.getPlaylists()?.firstOrNull { playlist ->
                    playlist?.getStoriesList()?.any { it.getStoryIdValue() == categoryId } == true
                }
            }
        } catch (e: Exception) {
            q0(e)
            null
        }
    }

    private fun hideLoading() {
        getViewModel().setLoading(false)
    }

    private fun applyCachedCategoryData(requestedCategoryId: UUID?, activity: MainActivity, cachedVariants: List<HomeVariant>) {

        if (requestedCategoryId == activity.currentCategoryId) {

            Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Cache data loaded: ${cachedVariants.size} items - category still matches")

            activity.processLoadedData(cachedVariants)
        } else {

            Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Cache data loaded but DISCARDED - category changed from $requestedCategoryId to ${activity.currentCategoryId} - triggering reload for new category")

            // This is cleared before calling the reload again. Otherwise the in-progress guard
            // would return at once and the new category would never load.
            activity.categoryChangeInProgress = false

            activity.requestedCategoryId = null

            activity.reloadHomepageForCurrentCategory2()
        }
    }

    private fun onStoryDialogClicked(story: VariantStory, view: View) {
        startQuiz(story.story.getStoryIdValue(), "Story dialog")

        scheduleUiUpdate()
    }

    private fun onFilterResult(result: ActivityResult) {

        if (result.resultCode == RESULT_OK && result.data != null) {

            val selectedCategoryId = result.data?.getStringExtra("CATEGORY_KEY")

            val selectedCategoryTitle = result.data?.getStringExtra("CATEGORY_TITLE_KEY")

            // This holds the string extra when present, otherwise false. It is only logged.
            val reloadCurrentItem: Any = result.data?.getStringExtra(
                "RELOAD_CURRENT_ITEM"
            ) ?: false

            val categoryChanged = result.data?.getBooleanExtra("CATEGORY_CHANGED", false) == true

            getCategoryChanged().set(categoryChanged)

            if (categoryChanged) {

                forceFresh = true

                autoScrollAllowed.set(true)
                scrollGuard.set(true)

                if (verboseLogging.get()) {
                    Console.log("SCROLL_DEBUG :: [FILTER-ACTIVITY] Category changed, set flags to prevent premature scroll")
                }
            }

            Console.info(
                "On filter selected :: " +
                        "Id = $selectedCategoryId, " +
                        "Title = $selectedCategoryTitle, " +
                        "Reload curr. item = $reloadCurrentItem, " +
                        "Category changed = ${getCategoryChanged().get()}"
            )

            c0 { persistFavoriteCategory(selectedCategoryTitle, selectedCategoryId) }

            categoryChangedThisSession = true

            // RECOMMENDED_ID maps to a null category. Any other value must be a non-null UUID
            // string, since UUID.fromString throws otherwise.
            currentCategoryId = if (selectedCategoryId == RECOMMENDED_ID) {
                null
            } else {
                UUID.fromString(selectedCategoryId)
            }

            categoryGeneration.incrementAndGet()
            Console.log("CATEGORY_DEBUG :: activityResultLauncher :: Category generation incremented to ${categoryGeneration.get()}")

            userScrolled.set(false)
            categoryChangeTime = System.currentTimeMillis()

            try {
                HomeRepository.clearVariantsCache()
                Console.log("Category changed - cache invalidated for: $currentCategoryId")

                Console.log("CATEGORY_DEBUG :: activityResultLauncher :: Cache invalidated, currentCategoryId=$currentCategoryId")
            } catch (e: Exception) {
                q0(e)
            }

            // The lines below reset state from the previous category. Caches are emptied so old
            // items cannot be reused, and categoryChangeInProgress is cleared so the reload call
            // below is not rejected by its guard.
            forceFresh = true
            categoryChangeInProgress = false
            conversionInProgress.set(false)
            cachedCategoryKey.set(null)
            cachedDataHash = null
            cachedItems = null
            HomeVariantsAdapter.clearCache()
            VariantStory.clearCache()
            cacheReuseBlocked = true
            scrollGuard.set(true)
            autoScrollAllowed.set(true)
            categoryChangeMode = true

            Console.log("CATEGORY_DEBUG :: activityResultLauncher :: Cleared processing flags and cache, set scroll flags to prevent auto-scroll")

            Console.log("CATEGORY_DEBUG :: activityResultLauncher :: About to call reloadHomepageForCurrentCategory(), currentCategoryId=$currentCategoryId")

            // This runs after currentCategoryId is updated, so the reload captures the newly
            // selected id.
            reloadHomepageForCurrentCategory2()

            Console.log("CATEGORY_DEBUG :: activityResultLauncher :: Called reloadHomepageForCurrentCategory()")

            w {
                restoreCategorySelection(selectedCategoryId)
            }
        }
    }

    private fun buildVariantsHash(variants: List<HomeVariant>): String {
        val builder = StringBuilder()
        for (variant in variants) {
            builder.append(variant.getTitle2()).append("|")
            for (playlist in variant.getPlaylists().orEmpty()) {
                builder.append(playlist.getTitleValue()).append("|")
                playlist.getStoriesList()?.forEach { story ->
                    builder.append(story.getStoryIdValue()).append("|")
                }
                playlist.getQuizValue()?.let { quiz ->
                    builder.append(quiz.getIdValue()).append("|")
                }
            }
        }
        // The digest is order-sensitive. One variant titled A with playlist P holding story id S
        // builds "A|P|S|" before hashing. Null values append as "null", an empty list hashes to
        // "0", and different contents can share a hash.
        return builder.toString().hashCode().toString()
    }

    private fun scrollToPositionIfHidden(manager: LinearLayoutManager?, tag: String, targetPos: Int) {
        // With no layout manager the visible range is 0..0, so target 0 counts as visible and
        // nothing scrolls.
        val firstVisible = manager?.findFirstVisibleItemPosition() ?: 0
        val lastVisible = manager?.findLastVisibleItemPosition() ?: 0
        Console.log("$tag Final check - targetPos=$targetPos, visible=$firstVisible-$lastVisible")
        Console.log(tag + " Is target visible? " + (targetPos in firstVisible..lastVisible))
        // The scroll is also skipped while another scroll is running.
        if (targetPos in firstVisible..lastVisible || scrollInProgress) {
            Console.log("$tag Target position already visible or scroll in progress, skipping scroll")
            return
        }
        Console.log("$tag Scrolling to new position: $targetPos")
        scrollToTarget(false)
    }

    private fun applyFreshCategoryData(requestedCategoryId: UUID?, activity: MainActivity, freshVariants: List<HomeVariant>) {

        if (requestedCategoryId == activity.currentCategoryId) {

            activity.homeSections = freshVariants

            activity.dataLoadComplete = true

            Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Fresh data loaded: ${freshVariants.size} items - category still matches")

            // The 1000 ms delayed post is replaced with an immediate one now that the sections are
            // stored and marked complete.
            activity.debounceHandler.removeCallbacks(activity.debounceRunnable)

            activity.debounceHandler.post(activity.debounceRunnable)
        } else {

            Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Fresh data loaded but DISCARDED - category changed from $requestedCategoryId to ${activity.currentCategoryId} - triggering reload for new category")

            // This is cleared before the reload below for the same reason as in the cached path:
            // the guard would otherwise reject it.
            activity.categoryChangeInProgress = false

            activity.requestedCategoryId = null

            // The pending delayed apply is dropped so it cannot push sections stored for the
            // previous category.
            activity.debounceHandler.removeCallbacks(activity.debounceRunnable)

            activity.reloadHomepageForCurrentCategory2()
        }
    }

    private fun showStrikeBalloon(view: View) {
        view.isSelected = true
        requestDataLoad()

        alignArrowToView(view)

        fetchProgress("showStrikeBalloon", object : ResultHandler<Progress?>() {
            override fun onSuccess(progress: Progress?) {
                handleProgressClick(view, progress)
            }

            override fun onError(error: Throwable) {
                handleProgressClick(view)
            }
        })
    }

    private fun persistFavoriteCategory(
        selectedCategoryTitle: String?,
        selectedCategoryId: String?
    ) {
        // Items of the previous category are cleared before the new title is shown.
        homeAdapter?.setItems(emptyList())

        pendingScrollPosition = null

        titleView2?.text = selectedCategoryTitle

        if (verboseLogging.get()) {
            Console.log("Updating cache: ID = $selectedCategoryId, Title = $selectedCategoryTitle")
        }

        // The recommended choice and a missing id are both stored as an empty string.
        val saveCategoryId = if (selectedCategoryId == RECOMMENDED_ID || selectedCategoryId == null) {
            ""
        } else {
            selectedCategoryId
        }

        // Settings keys are per language, e.g. favorite_category_id_en. A null tag or a failing
        // LocaleManager falls back to en.
        val language = try {
            LocaleManager.FACTORY.supply().getLanguageTag() ?: DEFAULT_LANGUAGE_TAG
        } catch (_: Exception) {
            DEFAULT_LANGUAGE_TAG
        }

        SettingsManager.FACTORY.supply().putValue(
            "$FAVORITE_CATEGORY_ID_PREFIX$language",
            saveCategoryId
        )

        SettingsManager.FACTORY.supply().putValue(
            "$FAVORITE_CATEGORY_TITLE_PREFIX$language",
            selectedCategoryTitle ?: ""
        )

        onSourceChanged("activityResultLauncher")
    }

    private fun loadHomepageVariantFiltered(
        categoryId: UUID?,
        useCache: Boolean = true,
        onDataLoaded: (List<HomeVariant>) -> Unit
    ) {
        Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - categoryId: $categoryId, useCache: $useCache")

        // A null id means all categories. This path returns an empty list instead of fetching.
        if (categoryId == null) {
            Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - categoryId is null, this shouldn't be called for 'all categories'")
            onDataLoaded(emptyList())
            return
        }

        // A non-empty cache hit is delivered synchronously, before this method returns.
        if (useCache) {
            val cached = HomeRepository.getVariantsByCategory(categoryId)
            if (!cached.isNullOrEmpty()) {
                Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - using cached filtered data: ${cached.size} items")
                onDataLoaded(cached)
                return
            }
        }

        Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - calling ContentManager.getHomepageVariantFiltered")
        ContentManager.FACTORY.supply().fetchHomepageVariantsFiltered(
            categoryId,
            object : ResultHandler<List<HomeVariant>?>() {
                override fun onSuccess(variants: List<HomeVariant>?) {
                    val loaded = variants ?: emptyList()
                    // An empty result while caching was allowed triggers exactly one more fetch
                    // with caching off. An empty second result is delivered as is.
                    if (loaded.isEmpty() && useCache) {
                        if (verboseLogging.get()) {
                            Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - no cached filtered data, trying network")
                        }
                        ContentManager.FACTORY.supply().fetchHomepageVariantsFiltered(
                            categoryId,
                            object : ResultHandler<List<HomeVariant>?>() {
                                override fun onSuccess(networkVariants: List<HomeVariant>?) {
                                    val networkLoaded = networkVariants ?: emptyList()
                                    if (verboseLogging.get()) {
                                        Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - network filtered data loaded: ${networkLoaded.size} items")
                                    }
                                    onDataLoaded(networkLoaded)
                                }

                                override fun onError(error: Throwable) {
                                    if (verboseLogging.get()) {
                                        Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - network filtered failed: ${error.message}")
                                    }
                                    onDataLoaded(emptyList())
                                }
                            },
                            false
                        )
                    } else {
                        if (verboseLogging.get()) {
                            Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - filtered data loaded: ${loaded.size} items")
                        }
                        onDataLoaded(loaded)
                    }
                }

                // Failures are delivered as an empty list, so onDataLoaded is invoked on every
                // path.
                override fun onError(error: Throwable) {
                    if (verboseLogging.get()) {
                        Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - filtered failed: ${error.message}")
                    }
                    onDataLoaded(emptyList())
                }
            },
            useCache
        )
    }

    private fun onMonthlyMissionFetched() {
        Console.log("Monthly mission fetched on current item loaded")
    }

    private fun onStrikeDataLoaded(clickedView: View, p: Progress?) {

        // A null progress shows a zero streak, no daily items and zero jokers.
        val totalStreak = p?.getDaysInStreakValue() ?: 0L
        val dailyStreaks = p?.getStreaks() ?: emptyList()
        val dailyStreakItems = toDisplayModels(dailyStreaks)
        val jokersCount = p?.getJokersCount() ?: 0L
        // toInt keeps only the low 32 bits, so counts beyond the Int range wrap.
        val jokersToInt = jokersCount.toInt()

        c0 {
            showOverlayView(totalStreak, dailyStreakItems, jokersToInt, clickedView)
        }
    }

    private fun restoreCategorySelection(selectedCategoryId: String?) {
        enableTopBarFilter("onActivityResult")
        if (selectedCategoryId == RECOMMENDED_ID) {
            loadOnboardingAsync(getFavoriteCategoriesCallback())
        } else {
            // Anything other than RECOMMENDED_ID must parse as a UUID, as in onFilterResult.
            val categoryId = UUID.fromString(selectedCategoryId)
            loadFavoriteCategoryAsync(categoryId, getFavoriteCategoriesCallback())
        }
    }
}
