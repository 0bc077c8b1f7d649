/*
 * Prefetches small versions of story images with Glide around the visible window of a RecyclerView
 * that uses a LinearLayoutManager, driven by the host's scroll callbacks. onScrolled records
 * scroll direction, and onScrollStateChanged picks a strategy: idle preloads a direction-biased
 * window, dragging pauses Glide and resumes it 100 ms later, and settling preloads five rows
 * either side of the centre. Every path ends in preloadImage, which raises activePreloads;
 * PreloadListener lowers it when a request finishes, and preloadRange stops once it reaches six.
 * All state lives in this singleton and is shared by every caller until reset.
 */
package com.valrenix.screens.main.adapter.home

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dalrovia.commons.logging.Console
import com.valrenix.image.ImageSize
import com.valrenix.image.ImageUrlResizer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

object ImagePreloadManager {

    private const val TAG = "ImagePreloadManager ::"

    /**
     * Row counts: extra rows ahead of the scroll direction and behind it, the radius used while
     * settling, and the cap on in-flight preloads.
     */
    private const val PRELOAD_FORWARD = 10
    private const val PRELOAD_BACKWARD = 3
    private const val SETTLE_RADIUS = 5
    private const val MAX_CONCURRENT = 6

    enum class ScrollDirection {

        NONE, UP, DOWN
    }

    private var scrollState = RecyclerView.SCROLL_STATE_IDLE
    /**
     * Starting at -1 makes the first real position seen by onScrolled count as a downward move.
     */
    private var lastFirstVisible = -1
    private var direction = ScrollDirection.NONE
    private val preloadInProgress = AtomicBoolean(false)
    /**
     * Requests started and not yet finished, across all passes.
     */
    private val activePreloads = AtomicInteger(0)

    private fun cancelPendingPreloads(context: Context) {

        try {

            val glide = Glide.with(context)
            glide.pauseRequests()

            // The counter is zeroed so the next preload pass starts with its full budget of six.
            activePreloads.set(0)

            Console.log("$TAG cancelPendingPreloads - cancelled all pending preloads")

            // Follow-up Glide call runs on the main thread after a short delay
            Handler(Looper.getMainLooper()).postDelayed({

                deferredClear(context)

            }, 100)

        } catch (e: Exception) {

            Console.error("$TAG cancelPendingPreloads failed: ${e.message}")
        }
    }

    /**
     * Resumes the Glide requests that cancelPendingPreloads paused 100 ms earlier.
     */
    private fun deferredClear(context: Context) {

        try {

            Glide.with(context).resumeRequests()

        } catch (_: Exception) {

            // Failures are ignored
        }
    }

    private fun preloadAroundSettledPosition(

        context: Context,
        recyclerView: RecyclerView,
        getData: () -> List<HomeItem>
    ) {

        val llm = recyclerView.layoutManager as? LinearLayoutManager ?: return

        val first = llm.findFirstVisibleItemPosition()
        val last = llm.findLastVisibleItemPosition()

        if (first == RecyclerView.NO_POSITION) {

            return
        }

        // With first 10 and last 15 the centre is 12 and the range 7..17; with only 15 items the
        // end clamps to 14.
        val center = (first + last) / 2
        val data = getData()

        val start = max(0, center - SETTLE_RADIUS)
        // On empty data end is -1, so the range is empty and nothing loads.
        val end = min(data.size - 1, center + SETTLE_RADIUS)

        Console.log("$TAG preloadAroundSettledPosition - center: $center, range: $start to $end")

        preloadRange(context, data, start, end, first, last)
    }

    private fun preloadImage(context: Context, imageUrl: String) {

        // Counting before the request makes the cap apply at once; the catch below undoes it if
        // the request cannot start, and otherwise PreloadListener does.
        activePreloads.incrementAndGet()

        // The 160x160 URL variant is fetched and decoded at 256x256, with both source and result
        // kept in the disk cache.
        val smallUrl = ImageUrlResizer.withSize(imageUrl, ImageSize._160x160)

        try {

            Glide
                .with(context)
                .load(smallUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(256, 256)
                .listener(PreloadListener())
                .preload()

        } catch (e: Exception) {

            activePreloads.decrementAndGet()

            Console.error("$TAG preloadImage failed: ${e.message}")
        }
    }

    private fun preloadIntelligently(

        context: Context,
        recyclerView: RecyclerView,
        getData: () -> List<HomeItem>
    ) {

        // getAndSet returns the previous value, so true means another pass holds the flag; the
        // early returns below still reach the finally that clears it.
        if (preloadInProgress.getAndSet(true)) {

            Console.log("$TAG preloadIntelligently - already in progress, skipping")

            return
        }

        try {

            val llm = recyclerView.layoutManager as? LinearLayoutManager ?: run {

                Console.log("$TAG preloadIntelligently - no layout manager")

                return
            }

            val first = llm.findFirstVisibleItemPosition()
            val last = llm.findLastVisibleItemPosition()

            var start: Int
            var end: Int

            if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {

                return
            }

            val data = getData()

            // With first 20 and last 25, DOWN or NONE gives 17..35 and UP gives 10..28, favouring
            // the rows the user is moving toward.
            when (direction) {

                ScrollDirection.DOWN -> {

                    start = max(0, first - PRELOAD_BACKWARD)
                    end = min(data.size - 1, last + PRELOAD_FORWARD)
                }

                ScrollDirection.UP -> {

                    start = max(0, first - PRELOAD_FORWARD)
                    end = min(data.size - 1, last + PRELOAD_BACKWARD)
                }

                ScrollDirection.NONE -> {

                    start = max(0, first - PRELOAD_BACKWARD)
                    end = min(data.size - 1, last + PRELOAD_FORWARD)
                }
            }

            Console.log("$TAG preloadIntelligently - range: $start to $end (direction=$direction)")

            preloadRange(context, data, start, end, max(0, first), last)

        } finally {

            preloadInProgress.set(false)
        }
    }

    private fun preloadRange(

        context: Context,
        data: List<HomeItem>,
        start: Int,
        end: Int,
        visibleFirst: Int,
        visibleLast: Int

    ) {

        var count = 0

        for (pos in start..end) {

            // Rows on screen are skipped, so only off-screen neighbours are prefetched.
            if (pos in visibleFirst..visibleLast) {

                continue
            }

            // The cap counts requests from earlier passes still in flight, and break ends the
            // whole pass, not only this row.
            if (activePreloads.get() >= MAX_CONCURRENT) {

                Console.log("$TAG preloadRange - max concurrent preloads reached, stopping")

                break
            }

            // getOrNull tolerates positions past the end of the data. Only VariantStory items with
            // a non-null image are loaded.
            when (val item = data.getOrNull(pos)) {

                is VariantStory -> {

                    item.story.image?.let { url ->

                        preloadImage(context, url)

                        // The count includes every URL handed to preloadImage, even one whose
                        // request failed to start.
                        count++
                    }
                }

                else -> {}
            }
        }

        Console.log("$TAG preloadRange - preloaded $count images")
    }

    /**
     * Each finished request, successful or not, lowers the counter once; returning false leaves
     * Glide's normal handling in place.
     */
    private class PreloadListener : RequestListener<Drawable> {

        override fun onResourceReady(

            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean

        ): Boolean {

            activePreloads.decrementAndGet()

            return false
        }

        override fun onLoadFailed(

            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean

        ): Boolean {

            activePreloads.decrementAndGet()

            return false
        }
    }

    fun onScrollStateChanged(

        context: Context,
        recyclerView: RecyclerView,
        newState: Int,
        getData: () -> List<HomeItem>

    ) {

        scrollState = newState

        when (newState) {

            RecyclerView.SCROLL_STATE_IDLE -> {

                Console.log("$TAG IDLE - starting intelligent preload")

                preloadIntelligently(context, recyclerView, getData)
            }

            RecyclerView.SCROLL_STATE_DRAGGING -> {

                Console.log("$TAG DRAGGING - cancel pending preloads")

                cancelPendingPreloads(context)
            }

            RecyclerView.SCROLL_STATE_SETTLING -> {

                Console.log("$TAG SETTLING - preload around settled position")

                preloadAroundSettledPosition(context, recyclerView, getData)
            }
        }
    }

    /**
     * Direction comes from the first visible position, not dy: moving from 4 to 6 gives DOWN, 6 to
     * 4 gives UP, and an unchanged position keeps the last direction.
     */
    fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

        val llm = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val current = llm.findFirstVisibleItemPosition()

        if (current != lastFirstVisible) {

            direction = when {

                current > lastFirstVisible -> ScrollDirection.DOWN
                current < lastFirstVisible -> ScrollDirection.UP
                else -> ScrollDirection.NONE
            }

            lastFirstVisible = current
        }
    }

    /**
     * With centre 0 and the defaults the range is 0..5. Unlike preloadRange it neither skips
     * visible rows nor checks the cap, though each request still raises the counter that later
     * passes check.
     */
    fun preloadInitialRange(context: Context, center: Int, data: List<HomeItem>, before: Int = 2, after: Int = 5) {

        Console.log("$TAG preloadInitialRange - center: $center, before: $before, after: $after")

        val start = max(0, center - before)
        val end = min(data.size - 1, center + after)

        for (pos in start..end) {

            when (val item = data.getOrNull(pos)) {

                is VariantStory -> {

                    item.story.image?.let { url ->

                        preloadImage(context, url)
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Returns every field to its starting value, including the in-progress flag and the request
     * counter.
     */
    fun reset() {

        scrollState = RecyclerView.SCROLL_STATE_IDLE
        lastFirstVisible = -1
        direction = ScrollDirection.NONE
        preloadInProgress.set(false)
        activePreloads.set(0)

        Console.log("$TAG reset - state cleared")
    }
}
