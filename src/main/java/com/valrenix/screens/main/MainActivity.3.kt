package com.valrenix.screens.main

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.shuhart.stickyheader.StickyHeaderItemDecorator
import com.valrenix.api.models.content.Playlist
import com.valrenix.design.HeartTextView
import com.valrenix.image.StoryPreloadProvider
import com.valrenix.screens.main.adapter.home.HomeItem
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.HeaderItem
import com.valrenix.screens.main.adapter.home.ImagePreloadManager
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.ScrollAwareDataManager
import com.valrenix.screens.main.popup.fragments.PopupNoHearts
import app.ui.DevicePerformance
import home.HomeVariant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : HomeBaseActivity(), ScrollAwareDataManager.DataListener {

    // === UI References ===
    private var titleView: TextView? = null
    private var heartCountView: HeartTextView? = null
    private var durationView: TextView? = null
    private var balloonOverlay: RelativeLayout? = null

    private var homeAdapter: HomeVariantsAdapter? = null
    private var cachedItems: List<HomeItem>? = null
    private var cachedDataHash: String? = null
    private var recyclerView: RecyclerView? = null
    private var popupFragment: PopupNoHearts? = null
    private val homeClickListener = HomeClickListener(this)
    private var positionCallback = PositionCallback(this)
    private val playingCheck = PlayingCheckImpl(this)

    private fun setupAdapter() {

        Console.log("Setup adapter :: START")

        // Optimize RecyclerView for smooth scrolling
        recyclerView = findViewById(R.id.recycler_view)

        val linearLayoutManager = LinearLayoutManager(this@MainActivity)

        linearLayoutManager.Z1(false)
        linearLayoutManager.i3(0)

        // Reset scrolling state
        HomeVariantsAdapter.updateScrollingState(false)

        recyclerView?.layoutManager = linearLayoutManager

        // Increase view cache
        recyclerView?.setItemViewCacheSize(20)

        recyclerView?.setHasFixedSize(true)

        // Optimize RecyclerView internal scrolling
        recyclerView?.recycledViewPool?.let { pool ->
            pool.setMaxRecycledViews(0, 20)
            // Caps per view type 0 to 3; any other view type keeps the RecyclerView default cap of
            // 5.
            pool.setMaxRecycledViews(1, 5)
            pool.setMaxRecycledViews(2, 3)
            pool.setMaxRecycledViews(3, 3)
        }
        // With no item animator, the frequent range-changed updates during scrolling run no change
        // animations.
        recyclerView?.itemAnimator = null

        // The position listener is registered statically before the adapter is created.
        HomeVariantsAdapter.setCurrentPositionListener(positionCallback)

        homeAdapter = HomeVariantsAdapter(
            homeClickListener,
            playingCheck
        )

        homeAdapter?.setDetermineCurrentItemEnabled(true)

        recyclerView?.adapter = homeAdapter

        // Attach sticky header decorator after adapter is set for correct positioning
        homeAdapter?.let {
            StickyHeaderItemDecorator(it).attachToRecyclerView(recyclerView)
            Console.log("Sticky header decorator attached immediately for correct positioning")
        }

        // Scroll listener for image loading and scroll state handling
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(

                recyclerView: RecyclerView,

                dx: Int,
                dy: Int

            ) {

                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                var firstVisible = layoutManager?.B2() ?: -1
                val lastVisible = layoutManager?.E2() ?: -1
                // Skips the pass when no position is reported (-1) or the range is inverted, so
                // nothing is rebound before layout has placed any rows.
                if (firstVisible != -1 && lastVisible >= firstVisible) {
                    while (firstVisible <= lastVisible) {
                        val holder = recyclerView.k0(firstVisible)
                        if (holder is HomeVariantsAdapter.StoryViewHolder) {
                            // Items come from the shared list on HomeVariantsAdapter, indexed by
                            // adapter position. getOrNull yields null instead of throwing when
                            // that list is shorter than the laid-out range.
                            val item = HomeVariantsAdapter.getItems().getOrNull(firstVisible)
                            if (item is VariantStory) {
                                // Only images are rebound here, so a full bind does not run for
                                // every visible row on each scroll event.
                                holder.bindImagesOnly(item, firstVisible)
                            }
                        }
                        firstVisible++
                    }
                }
                ImagePreloadManager.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(

                recyclerView: RecyclerView,

                newState: Int

            ) {

                when (newState) {

                    RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {

                        if (loggingEnabled.get()) {

                            Console.log(
                                "PERF: Scrolling - memoryMb=" +
                                        (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576
                            )
                        }

                        HomeVariantsAdapter.updateScrollingState(true)

                        // Hide top bar button while scrolling
                        getTopBarButton(this@MainActivity)?.visibility = View.GONE

                        // Prevent auto-scroll from overriding a manual scroll
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            streakPopupShown.set(true)
                            Console.log("CATEGORY_DEBUG :: User manually scrolled - preventing auto-scroll override")
                        }

                        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager

                        val firstVisible = layoutManager?.B2() ?: -1
                        val lastVisible = layoutManager?.E2() ?: -1

                        if (firstVisible != -1 && lastVisible >= firstVisible) {

                            // Count is inclusive of both ends: first 3 and last 7 give 5 rows. The
                            // "load_images" payload reaches the adapter's payload bind, so it can
                            // refresh images without a full rebind.
                            getAdapter(this@MainActivity)?.notifyItemRangeChanged(

                                firstVisible,
                                lastVisible - firstVisible + 1,

                                "load_images"

                            )
                        }

                        // Delegate image preloading to ImagePreloadManager
                        ImagePreloadManager.onScrollStateChanged(

                            this@MainActivity,
                            recyclerView,
                            newState

                        ) {

                            // The lambda is evaluated by ImagePreloadManager, so it sees the item
                            // list current at that time.
                            HomeVariantsAdapter.getItems()
                        }
                    }

                    RecyclerView.SCROLL_STATE_IDLE -> {

                        Console.log(
                            "PERF: Scroll IDLE - memoryMb=" +
                                    (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576
                        )

                        // The scrolling flag is cleared before progressive loading starts and the
                        // data source hears that scrolling stopped.
                        HomeVariantsAdapter.updateScrollingState(false)
                        HomeVariantsAdapter.beginProgressiveLoad()
                        dataSource.onScrollStopped()

                        // Process any deferred notifyDataSetChanged after scrolling stops
                        if (notifyDeferred.getAndSet(false)) {
                            val startTime = System.nanoTime()
                            Console.log("PERF: Processing deferred adapter notification after scroll stop")
                            getAdapter(this@MainActivity)?.notifyDataSetChanged()
                            // Nanoseconds to milliseconds: 2_500_000 ns gives 2.50 ms.
                            val duration = (System.nanoTime() - startTime) / 1_000_000.0
                            Console.log("PERF: notifyDataSetChanged took ${String.format("%.2f", duration)}ms")
                        }

                        // Load all uncached images in visible viewport after scroll stop
                        recyclerView.postDelayed({

                            val firstVisible =

                                linearLayoutManager.B2()

                            val lastVisible =

                                linearLayoutManager.E2()

                            if (firstVisible != -1 && lastVisible >= firstVisible) {

                                getAdapter(this@MainActivity)?.notifyItemRangeChanged(

                                    firstVisible,
                                    lastVisible - firstVisible + 1,

                                    "load_images"
                                )
                            }
                        }, 50)

                        // Delegate image preloading to ImagePreloadManager
                        ImagePreloadManager.onScrollStateChanged(

                            this@MainActivity,
                            recyclerView,
                            newState

                        ) {

                            HomeVariantsAdapter.getItems()
                        }

                        // Category refresh runs last, after scrolling state, deferred
                        // notifications and preloading have been handled.
                        handleCategoryRefresh(this@MainActivity)
                    }
                }
            }
        })

        Console.log("Refresh adapter :: START")

        // Refresh the adapter
        refreshCurrentStory()
    }

    /**
     * Checks if we can reuse existing display items instead of rebuilding.
     */
    private fun canReuseExistingItems(

        variants: List<HomeVariant>,
        existingItems: List<HomeItem>

    ): Boolean {

        // No existing items means we must build
        if (existingItems.isEmpty()) {

            return false
        }

        // Check if data has changed by comparing hash
        val currentHash = buildVariantsHash(variants)
        // Both fields are read once into locals, so the check and the log use the same values.
        val cachedHash = cachedDataHash
        val cachedItemsSnapshot = cachedItems

        // A null snapshot means nothing was cached yet, so an equal hash alone is not enough and
        // the structural check below runs.
        if (cachedItemsSnapshot != null && cachedHash == currentHash) {

            // Data signature matches what we processed before -> reuse display items directly.
            if (verboseLogging.get()) {

                Console.log("PERF: Reusing cached display items - hash=$currentHash, items=${cachedItemsSnapshot.size}")
            }

            return true
        }

        // Validate existing display items still match the source data.
        val variantCount = variants.size
        // Assumes one HeaderItem per variant; other item types are not counted.
        val existingVariantCount = existingItems.count { it is HeaderItem }

        // If variant counts don't match, can't reuse
        if (variantCount != existingVariantCount) {

            return false
        }

        // Quick check: verify headers match variants (by title as a simple validation)
        val existingHeaders =

            existingItems.filterIsInstance<HeaderItem>()
        // zip stops at the shorter list, but the counts are equal here, so every variant is paired
        // with the header at the same index. If there are no variants and no headers, all() over
        // the empty pairing returns true.
        val headersMatch =

            variants.zip(existingHeaders).all { (variant, header) ->

                variant.getTitle2() == header.subtitle
            }

        if (verboseLogging.get()) {

            Console.log("PERF: canReuseExistingItems check - variantCount=$variantCount, existingVariantCount=$existingVariantCount, existingItems.size=${existingItems.size}, titlesMatch=$headersMatch, canReuse=$headersMatch, currentHash=$currentHash")

        }

        return headersMatch
    }

    private fun initImagePreloader(linearLayoutManager: LinearLayoutManager) {
        // Any exception is logged and swallowed. The screen keeps working without Glide
        // preloading.
        try {
            DevicePerformance.getTier(this)
            // Glide preloads images for up to 8 items ahead of the visible range.
            val preloadCount = 8

            // Create image provider that resolves VariantStory images from adapter items
            val modelProvider = StoryPreloadProvider(

                this
            ) { index ->

                getStoryItemAt(index)
            }

            val FIXED_SIZE = 160

            // Size provider
            val sizeProvider = ListPreloader.PreloadSizeProvider<String> { url, adapterPosition, itemPosition ->
                    getDefaultImageSize(url, adapterPosition, itemPosition)
                }

            // Create the RecyclerViewPreloader with maxPreload
            val recyclerViewPreloader = RecyclerViewPreloader(

                Glide.with(this),
                modelProvider,
                sizeProvider,
                preloadCount
            )

            // Attach to RecyclerView
            recyclerView?.addOnScrollListener(recyclerViewPreloader)

            Console.log("Image preloader: attached with size $FIXED_SIZE and maxPreload=$preloadCount")

        } catch (e: Exception) {

            Console.error("Failed to setup image preloader", e)
        }
    }

    private fun preloadHomeData() {
        val activity = this
        // saveScrollPosition runs on AsyncExecutor instead of on the calling thread.
        AsyncExecutor.execute {
            saveScrollPosition(activity)
        }
    }

    companion object {

        private val verboseLogging = AtomicBoolean(true)


        // When true, a deferred adapter notification is processed once scrolling stops
        private var notifyDeferred = AtomicBoolean(false)

        /**
         * Shows the refill hearts popup fragment.
         */
        private fun showRefillPopup(
            tag: String,
            activity: MainActivity,
            storyId: UUID,
            lessonCompleted: Boolean
        ) {
            if (verboseLogging.get()) {
                Console.log("$tag REFILL HEARTS NEEDED")
            }

            // The fragment is kept on the activity so it can be referenced after it is shown.
            activity.popupFragment = PopupNoHearts.newInstance(

                false,
                activity.canRefillFree(),

                MainActivity.RefillCallback(

                    activity,
                    storyId,
                    lessonCompleted
                )
            )

            activity.popupFragment?.m3(

                activity.supportFragmentManager,
                "RefillHearts"
            )
        }

        fun getNotifyDeferred(): AtomicBoolean{

            return notifyDeferred
        }

        private var autoScrollAllowed = AtomicBoolean(true)
        private fun resetHeaderViews(activity: MainActivity) {
            activity.titleView?.isSelected = false
            activity.heartCountView?.isSelected = false
            activity.durationView?.isSelected = false

            // INVISIBLE keeps the overlay's layout space, unlike GONE.
            activity.balloonOverlay?.visibility = View.INVISIBLE
        }

        fun getAutoScrollAllowed(): AtomicBoolean{

            return autoScrollAllowed
        }
        private fun playlistsOf(it: HomeVariant): Sequence<Playlist> {

            // A null playlist collection becomes an empty sequence, so callers never receive null.
            return it.getPlaylists2()?.asSequence()
                ?: emptySequence()
        }
    }
}
