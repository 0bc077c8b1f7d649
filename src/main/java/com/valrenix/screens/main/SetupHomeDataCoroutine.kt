/*
 * Puts the startup home payload on screen and restores the saved scroll position. run reuses or
 * builds the display items, then on the main thread hands them to HomeVariantsAdapter and looks up
 * the saved story. With RecyclerView layout suppressed, it scrolls to that story before setting
 * the adapter data, so the first layout lands at the saved place. It then sets MainActivity's
 * startup flags and posts enableImageLoading. That step starts image loading and, 100 ms later,
 * dismisses the splash.
 */
package com.valrenix.screens.main

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalrovia.commons.logging.Console
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.StartupHomeCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SetupHomeDataCoroutine(

    private val payload: StartupHomeCache.HomePayload,
    private val activity: MainActivity

) {

    private companion object {

        /**
         * Runs from a post on the RecyclerView, after main-thread work already queued. It begins
         * progressive loading, ends the cold-start phase for activity.homeAdapter, then schedules
         * the splash dismissal.
         */
        private fun enableImageLoading(activity: MainActivity) {

            HomeVariantsAdapter.beginProgressiveLoad()
            Console.log("MainActivity :: INSTANT LOADING: Layout complete, starting image loading immediately")

            HomeVariantsAdapter.endColdStartAndLoadImages(activity.homeAdapter)
            Console.log("MainActivity :: INSTANT LOADING: Image loading enabled immediately")

            // With no RecyclerView nothing is posted, so this path leaves splashDismissed
            // unchanged.
            activity.recyclerView?.postDelayed({ dismissSplashScreen(activity) }, 100)
        }

        private fun dismissSplashScreen(activity: MainActivity) {

            Console.log("MainActivity :: SPLASH SCREEN APPROACH: Dismissing splash and enabling full functionality")

            activity.recyclerView?.suppressLayout(false)

            // The flag is set only after layout suppression has been released.
            MainActivity.splashDismissed.set(true)

            Console.log("MainActivity :: INSTANT LOADING: Splash dismissed, images loading immediately")
        }
    }

    suspend fun run() {

        // Cached display items are used as given. Only when the payload has none are they built
        // from the variants, and this runs on the caller's dispatcher before the switch to the
        // main thread.
        val fullItems = payload.displayItems ?: activity.buildDisplayItems(payload.variants)

        withContext(Dispatchers.Main) {

            Console.log("MainActivity :: onCreate - ULTRA-AGGRESSIVE: Deferring all non-critical operations")

            HomeVariantsAdapter.setFullData(fullItems)

            // Index of the saved story among the items. A missing story ID or no match gives -1.
            // For example, a match at index 3 gives 3, and no match gives -1.
            val storyPosition =

                payload.currentStoryId?.let { storyId ->

                    fullItems
                        .indexOfFirst { (it as? VariantStory)?.story?.storyId == storyId }

                } ?: -1

            // Without a match the list starts at the first item.
            val targetPosition = storyPosition.coerceAtLeast(0)

            Console.log("MainActivity :: SPLASH SCREEN APPROACH: Loading full data with splash screen cover")

            // Passed to scrollToPositionWithOffset, where the offset is in pixels from the list's
            // start edge. It was saved for the story, so it applies only when the story is found.
            val targetOffset = if (storyPosition >= 0) payload.scrollOffset else 0

            Console.log("MainActivity :: onCreate - currentStoryId=${payload.currentStoryId} found at position=$targetPosition")

            if (targetPosition >= 0) {

                if (MainActivity.loggingEnabled.get()) {

                    Console.log("MainActivity :: onCreate - using pre-calculated position=$targetPosition, offset=$targetOffset")
                }

                // A layout manager that is not a LinearLayoutManager gives null here; the scroll
                // below is then skipped, but the data is still set.
                val layoutManager = activity.recyclerView?.layoutManager
                val linearLayoutManager = layoutManager as? LinearLayoutManager

                // Both are switched off before the scroll. Current-item detection stays off
                // afterwards, since the position comes from the payload.
                HomeVariantsAdapter.updateScrollingState(isScrolling = false)
                HomeVariantsAdapter.setDetermineCurrentItemEnabled(enabled = false)

                Console.log("MainActivity :: ULTRA-AGGRESSIVE: Deferring scroll listener setup")

                // While layout is suppressed, RecyclerView defers layout requests, so the pending
                // scroll and the new data are applied together in one layout once suppression is
                // lifted.
                activity.recyclerView?.suppressLayout(true)

                Console.log("MainActivity :: onCreate - RecyclerView layout SUPPRESSED")

                // scrollToPositionWithOffset records a pending position that is applied at the
                // next layout. For example, position 3 with offset 120 puts item 3's start 120 px
                // from the list's start edge.
                linearLayoutManager?.scrollToPositionWithOffset(targetPosition, targetOffset)

                Console.log("MainActivity :: onCreate - positioned to position=$targetPosition offset=$targetOffset (layout suppressed, BEFORE setData)")

                // Data is set after the scroll, so the first layout of the new items uses the
                // pending position rather than starting at item 0.
                activity.homeAdapter?.setData(homeVariants = fullItems)

                Console.log("MainActivity :: onCreate - adapter setData completed with ${fullItems.size} items (layout suppressed, AFTER scroll position set)")

                activity.recyclerView?.visibility = View.VISIBLE

                Console.log("MainActivity :: onCreate - RecyclerView visible (layout still suppressed)")

                // Lifting suppression runs the deferred layout at the target position.
                activity.recyclerView?.suppressLayout(false)

                Console.log("MainActivity :: onCreate - RecyclerView layout UNSUPPRESSED - should show at correct position immediately")
                Console.log("MainActivity :: onCreate - DISABLED preloadInitialVisibleImages to test lag")

                MainActivity.preloadInitialVisibleImagesDisabled.set(true)
                MainActivity.backendUpdateAllowed.set(true)

                Console.log("MainActivity :: onCreate - keeping determineCurrentItem disabled (using pre-calculated position)")

                // Image loading is posted rather than run inline, so it comes after the layout
                // triggered above.
                activity.recyclerView?.post { enableImageLoading(activity) }

            } else {

                Console.log("MainActivity :: onCreate - no target position in cache, showing at top")

                activity.recyclerView?.visibility = View.VISIBLE
                MainActivity.splashDismissed.set(true)

                HomeVariantsAdapter.beginProgressiveLoad()
            }
        }
    }
}
