/*
 * Supplies a sticky-header RecyclerView with home rows (stories, headers, playlist sections and
 * playlist quizzes), choosing a holder class from each item's type() code and binding it. The item
 * list, the current position and its listener, the text and drawable caches, the image counters
 * and the virtual-window state all live in the companion object, so every adapter instance reads
 * and writes the same state. setData replaces that shared list and notifies this adapter through a
 * full insert or a DiffUtil pass, then may locate the row matching YunoActivity.CURRENT_ITEM and
 * report it to the registered listener. Story holders remember the last URL, title and status
 * flags they applied so repeated binds skip work; their thumbnails are cleared on detach or
 * recycle and requested again on attach or rebind. The companion also keeps a fullData list that
 * the window, append and preload helpers index into.
 */
package com.valrenix.screens.main.adapter.home

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.async.Mapper
import app.async.ResultHandler as ResultListener
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.shuhart.stickyheader.StickyAdapter
import com.valrenix.design.R
import com.valrenix.image.ImageSize
import com.valrenix.image.ImageUrlResizer
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.MainActivity
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Both constructor values are only handed to the holders built in onCreateViewHolder: stories get
 * the listener and playingCheck, quizzes get the listener. Everything the adapter shows comes from
 * the companion's shared items list, so two instances display the same rows.
 */
internal class HomeVariantsAdapter(

    private val storyClickListener: HomeListener,
    private val playingCheck: Mapper<Boolean, VariantStory>

) : StickyAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder>() {

    /**
     * Reads the companion's position, which is null before the first lookup, after resetState or
     * resetCurrentPosition, and when CURRENT_ITEM names an item this list does not hold.
     */
    fun getCurrentPosition(): CurrentItemPosition? = currentPosition

    /**
     * Scans in list order and returns the first VariantStory, skipping any headers, sections or
     * quizzes before it; null when the list holds no story.
     */
    fun findFirstStory(): VariantStory? {
        return items.firstOrNull { it is VariantStory } as? VariantStory
    }

    /**
     * dataLoaded turns true on any setData call, even one with an empty list, so this stays true
     * for a loaded but empty list until resetState clears the flag.
     */
    fun hasDisplayableItems(): Boolean {
        return dataLoaded || items.isNotEmpty()
    }

    /**
     * Picks the holder method from item.type(): 0 story, 1 header, 2 playlist section, 3 playlist
     * quiz, the same codes onCreateViewHolder turns into holder classes. Both the item cast and
     * the holder class are checked, so a mismatch is logged and the row is left as it was instead
     * of throwing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        stopProgressiveImageLoading()

        when {
            // The companion helpers can shrink items without notifying RecyclerView, so a
            // requested position may lie outside the list; such a bind is logged and the holder
            // keeps its previous content.
            position < 0 || position >= items.size -> {
                Console.error("TAB_SWITCH_DEBUG :: onBindViewHolder - Invalid position=$position, items.size=${items.size}")
                return
            }
        }

        val item = items[position]

        when (item.type()) {

            0 -> {

                val story = item as? VariantStory

                if (story != null && holder is StoryViewHolder) {

                    holder.bindStory(story, position)

                } else {

                    Console.error("TAB_SWITCH_DEBUG :: onBindViewHolder - Type mismatch for STORY at position=$position")
                }
            }

            1 -> {

                val header = item as? HeaderItem

                if (header != null && holder is HeaderViewHolder) {

                    holder.bindHeader(header)

                } else {

                    Console.error("TAB_SWITCH_DEBUG :: onBindViewHolder - Type mismatch for HEADER at position=$position")
                }
            }

            2 -> {

                val section = item as? SectionItem

                if (section != null && holder is PlaylistViewHolder) {

                    holder.bindSection(section)

                } else {

                    Console.error("TAB_SWITCH_DEBUG :: onBindViewHolder - Type mismatch for PLAYLIST at position=$position")
                }
            }

            3 -> {

                val quiz = item as? QuizItem

                if (quiz != null && holder is PlaylistQuizViewHolder) {

                    holder.bindQuiz(quiz)

                } else {

                    Console.error("TAB_SWITCH_DEBUG :: onBindViewHolder - Type mismatch for PLAYLIST_QUIZ at position=$position")
                }
            }

            else -> {

                Console.error("TAB_SWITCH_DEBUG :: onBindViewHolder - Unexpected type=${item.type()} at position=$position")
            }
        }
    }

    // Partial binding driven by payloads
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {

        when {
            position < 0 || position >= items.size -> {

                Console.error("TAB_SWITCH_DEBUG :: onBindViewHolder(payloads) - Invalid position=$position, items.size=${items.size}")

                return
            }
        }

        when {
            // Only one payload is acted on: "load_images" is checked first, so it wins when both
            // markers are queued together, and either one returns before any full bind. An empty
            // payload list or one with neither marker falls through to the full bind below.
            payloads.isNotEmpty() -> {

                when {
                    payloads.contains("load_images") -> {

                        // When the item at this position is not a story, the payload is consumed
                        // and the holder is not touched at all.
                        val story = items[position] as? VariantStory

                        when {
                            story == null -> {}

                            holder is StoryViewHolder -> {

                                // Refreshes the thumbnail and status icons only; title, badges and
                                // click listener stay as the last full bind left them.
                                holder.bindImagesOnly(story, position)
                            }
                        }

                        return
                    }

                    payloads.contains("update_state") -> {

                        val story = items[position] as? VariantStory

                        when {
                            story == null -> {}

                            holder is StoryViewHolder -> {

                                // Refreshes the status icons and start button only; thumbnail and
                                // title are left alone.
                                holder.updateStoryState(story, position)
                            }
                        }

                        return
                    }
                }
            }
        }

        onBindViewHolder(holder, position)
    }

    /**
     * Binds one story row. The nullable fields below record what was last applied to the views, so
     * a rebind of the same story with the same data changes nothing visible; clearImages and a
     * bind of another story reset parts of that record.
     */
    class StoryViewHolder(

        private val view: View,
        private val storyClickListener: HomeListener,
        private val playingCheck: Mapper<Boolean, VariantStory>

    ) : RecyclerView.ViewHolder(view) {

        /**
         * Built once per holder: circle crop, a 160 by 160 target decoded as RGB_565, all disk
         * caching and the memory cache on, high priority and no animation. The 160 size matches
         * the ImageSize._160x160 URL requested by bindThumbnail.
         */
        private val imageRequestOptions: RequestOptions

        /**
         * Holds the resized thumbnail URL last requested into thumbnailView, not a title;
         * bindThumbnail compares the new URL against it to decide whether a request is needed.
         */
        private var boundTitle: String? = null
        /**
         * boundSourceUrl and resizedUrl memoize ImageUrlResizer.withSize for the last source URL,
         * so the resize is computed once per distinct source.
         */
        private var boundSourceUrl: String? = null
        private var resizedUrl: String? = null
        /**
         * lastIsViewed, lastIsCompleted and lastIsAvailable store the isQuizCached, isStoryCached
         * and hasDuration results last drawn by bindStoryState; together with boundStoryId they
         * decide whether the icons must be redrawn.
         */
        private var lastIsViewed: Boolean? = null
        private var lastIsCompleted: Boolean? = null
        private var lastIsAvailable: Boolean? = null
        /**
         * Id of the story whose icons were last drawn; a bind of a different id first resets every
         * icon to its default drawable.
         */
        private var boundStoryId: UUID? = null

        init {

            imageRequestOptions = RequestOptions()

                .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .downsample(DownsampleStrategy.DEFAULT)
                .format(DecodeFormat.PREFER_RGB_565)
                .override(160, 160)
                .skipMemoryCache(false)
                .priority(Priority.HIGH)
                .dontAnimate()
        }

        // Cached UI elements for faster access
        private val titleView: TextView = view.findViewById(R.id.title)
        private val thumbnailView: ImageView = view.findViewById(R.id.thumbnail)
        private val completedIcon: ImageView = view.findViewById(R.id.status_icon)
        private val overlayIcon: ImageView = view.findViewById(R.id.overlay_icon)
        private val playButton: View = view.findViewById(R.id.start_button)
        private val viewedIcon: ImageView = view.findViewById(R.id.viewed_icon)
        private val lockedIcon: ImageView = view.findViewById(R.id.locked_icon)
        private val bonusIcon: ImageView = view.findViewById(R.id.bonus_icon)
        private val progressBadge: ImageView = view.findViewById(R.id.progress_badge)
        private val pendingIconView: ImageView = view.findViewById(R.id.pending_icon)

        /**
         * Full bind: click listener, title, thumbnail, badge icons, then status icons and the
         * start button through bindStoryState. The row listener is replaced on each bind so a
         * recycled holder opens the story now at this position.
         */
        fun bindStory(section: VariantStory, position: Int) {

            val t0 = System.nanoTime()
            view.setOnClickListener { storyClickListener.onSectionClick(section) }

            val sequence = section.story.title
            when {
                // A null or empty title clears the text with two lines allowed; the assignment
                // happens only when the view is not already empty, which avoids a relayout for
                // rows that already show nothing.
                sequence.isNullOrEmpty() -> {
                    if (!TextUtils.equals(titleView.text, "")) {
                        titleView.maxLines = 2
                        titleView.ellipsize = TextUtils.TruncateAt.END
                        titleView.text = ""
                    }
                }

                else -> {
                    // textCache is shared by all holders and keyed by the title string. A hit
                    // reuses the CharSequence stored earlier; a miss assigns the string and stores
                    // what the TextView then holds. Example: the first row titled "A" stores an
                    // entry, and every later bind of "A" in any row takes the cached value.
                    val cachedSpan = textCache[sequence.toString()]
                    when {
                        cachedSpan != null -> {
                            if (!TextUtils.equals(titleView.text, cachedSpan)) {
                                titleView.maxLines = 3
                                titleView.ellipsize = TextUtils.TruncateAt.END
                                titleView.text = cachedSpan
                            }
                        }

                        // With no cache entry but the view already showing this title, neither the
                        // text nor the cache is touched, so such a title is cached only once a
                        // view has to change to it.
                        !TextUtils.equals(titleView.text, sequence.toString()) -> {
                            titleView.maxLines = 3
                            titleView.ellipsize = TextUtils.TruncateAt.END
                            titleView.text = sequence.toString()
                            textCache[sequence.toString()] = titleView.text
                        }
                    }
                }
            }

            bindThumbnail(section, false)

            when {
                // The first of the three predicates that holds sets all four badge visibilities;
                // when none holds, the four keep whatever visibility this holder's previous bind
                // left.
                section.showsBonusOnly() -> {
                    lockedIcon.visibility = View.INVISIBLE
                    bonusIcon.visibility = View.VISIBLE
                    progressBadge.visibility = View.INVISIBLE
                    pendingIconView.visibility = View.INVISIBLE
                }

                section.showsBonusAndProgress() -> {
                    lockedIcon.visibility = View.INVISIBLE
                    bonusIcon.visibility = View.VISIBLE
                    progressBadge.visibility = View.VISIBLE
                    pendingIconView.visibility = View.INVISIBLE
                }

                section.showsLockedAndPending() -> {
                    lockedIcon.visibility = View.VISIBLE
                    bonusIcon.visibility = View.INVISIBLE
                    progressBadge.visibility = View.INVISIBLE
                    pendingIconView.visibility = View.VISIBLE
                }
            }
            when {
                // Runs after the block above, so it can hide bonus and pending icons that one of
                // those branches just made visible.
                section.hidesBonusAndPending() -> {
                    bonusIcon.visibility = View.INVISIBLE
                    pendingIconView.visibility = View.INVISIBLE
                }
            }
            // bindStoryState rebinds the start button on every call, even when the icons
            // themselves are unchanged.
            bindStoryState(section, position)

            val elapsedMs = ((System.nanoTime() - t0) / 1_000_000.0)
            when {
                elapsedMs > 16.0 -> isDebugEnabled()
            }
        }

        private fun formatDecimal(value: Double, decimals: Int): String {
            return "%.${decimals}f".format(value)
        }

        /**
         * Used by the "load_images" payload and by onViewAttachedToWindow. After clearImages has
         * reset the URL record, bindThumbnail issues a new request even when the story is the
         * same.
         */
        fun bindImagesOnly(section: VariantStory, position: Int) {

            bindThumbnail(section, true)

            bindStoryState(section, position)
        }

        fun updateStoryState(section: VariantStory, position: Int) {

            bindStoryState(section, position)
        }

        /**
         * Example: a row bound to source X computes the resized URL R(X), stores it in boundTitle
         * and loads it; a later bind with X reuses R(X), finds it equal to boundTitle and issues
         * no request; a bind with source Y clears the R(X) request before loading R(Y). A null
         * source clears the view and all three URL fields, but only when something was bound.
         */
        private fun bindThumbnail(section: VariantStory, imagesOnly: Boolean) {

            val sourceUrl = section.story.image

            when {
                sourceUrl != null -> {
                    // The resized URL is recomputed only when the source URL changes
                    val url = when {
                        sourceUrl != boundSourceUrl || resizedUrl == null -> {
                            val newUrl = ImageUrlResizer.withSize(sourceUrl, ImageSize._160x160)
                            boundSourceUrl = sourceUrl
                            resizedUrl = newUrl
                            newUrl
                        }
                        else -> resizedUrl
                    }

                    when {
                        url != boundTitle -> {
                            when {
                                // The new URL is already known to differ here, so the clear runs
                                // only when an earlier request exists for this view.
                                boundTitle != null && boundTitle != url -> {
                                    Glide.with(thumbnailView).clear(thumbnailView)
                                }
                            }
                            boundTitle = url
                            loadThumbnail(url)
                        }
                    }
                }
                else -> {
                    // A null image on a row that never loaded one leaves the view untouched.
                    when {
                        boundTitle != null -> {
                            boundTitle = null
                            boundSourceUrl = null
                            resizedUrl = null
                            Glide.with(thumbnailView).clear(thumbnailView)
                        }
                    }
                }
            }
        }

        /**
         * Each request raises the shared pending counter, and whichever callback runs lowers it
         * again. Both callbacks return false, so Glide still sets the loaded drawable, or handles
         * the failure, on thumbnailView itself.
         */
        private fun loadThumbnail(url: String?) {

            incrementPendingImages()

            Glide.with(view.context)
                .load(url)
                .apply(imageRequestOptions)
                .listener(object : RequestListener<Drawable> {

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {

                        decrementPendingImages()

                        // Tallies where each loaded image came from; other DataSource values, such
                        // as LOCAL, add to no counter.
                        when (dataSource) {
                            DataSource.MEMORY_CACHE -> incrementMemoryHits()
                            DataSource.RESOURCE_DISK_CACHE, DataSource.DATA_DISK_CACHE -> incrementDiskHits()
                            DataSource.REMOTE -> incrementRemoteLoads()
                            else -> {}
                        }

                        return false
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {

                        decrementPendingImages()

                        return false
                    }
                })
                .into(thumbnailView)
        }

        /**
         * Called on recycle and on detach. Because the cached URLs are reset, the next bind, or the
         * reattach of a row that is not bound again, requests the thumbnail again even for the same
         * story. Any error from clearing is ignored.
         */
        fun clearImages() {
            try {
                Glide.with(thumbnailView).clear(thumbnailView)
            } catch (_: Throwable) {}
            boundTitle = null
            boundSourceUrl = null
            resizedUrl = null
        }

        /**
         * The button shows only on the row whose story id equals CURRENT_ITEM.storyId; every other
         * row, and every row when there is no current item or it has no story id, hides it with
         * GONE. The label is the upper-cased now_playing string while playingCheck reports this
         * story as playing, otherwise the start string.
         */
        private fun bindStartButton(section: VariantStory, storyCached: Boolean) {

            val it = YunoActivity.CURRENT_ITEM

            val currentId = it?.storyId

            when {
                currentId == null || currentId != section.story.id -> {
                    playButton.visibility = View.GONE
                }
                else -> {
                    val text = playButton.findViewById<TextView>(R.id.start_button_text)

                    when {
                        playingCheck.map(section) -> {
                            text?.text = (playButton.context.getString(localization.R.string.now_playing)).uppercase(Locale.ROOT)
                        }
                        else -> {
                            text?.text = playButton.context.getString(localization.R.string.start)
                        }
                    }
                    playButton.visibility = View.VISIBLE
                    // playingCheck is evaluated again at click time, so a story that began playing
                    // after the bind ignores the tap instead of calling onSectionClick.
                    playButton.setOnClickListener {

                        if (isDebugEnabled()) {
                            Console.log("Start button click")
                        }

                        if (playingCheck.map(section)) {

                            if (isDebugEnabled()) {
                                Console.log("Start button click: SKIPPING")
                            }

                            return@setOnClickListener
                        }

                        storyClickListener.onSectionClick(section)
                    }
                }
            }
        }

        /**
         * Status icons depend on three flags read fresh from the story on each call. Example: an
         * available story with both quiz and story cached gets the complete drawable set with the
         * overlay hidden; an unavailable story with only the quiz cached falls to the default set
         * with the status icon gone.
         */
        private fun bindStoryState(section: VariantStory, position: Int) {

            val quizCached = section.isQuizCached()
            val storyCached = section.isStoryCached()
            val available = section.hasDuration()
            val storyId = section.story.id

            // A recycled holder bound to another story starts from the default icons
            when {
                boundStoryId != null && boundStoryId != storyId -> {

                    completedIcon.visibility = View.GONE
                    overlayIcon.visibility = View.VISIBLE
                    setDrawableResource(completedIcon, R.drawable.ic_status)
                    setDrawableResource(overlayIcon, R.drawable.ic_overlay)
                    setDrawableResource(viewedIcon, R.drawable.ic_viewed)
                    setDrawableResource(bonusIcon, R.drawable.ic_bonus)
                    setDrawableResource(lockedIcon, R.drawable.ic_locked)
                    setDrawableResource(progressBadge, R.drawable.ic_progress)
                    setDrawableResource(pendingIconView, R.drawable.ic_pending)
                }
            }

            when {
                // Redraws only when the story or one of its three flags changed since the last
                // draw; a null id always redraws, because null cannot tell two stories apart.
                // Example: rebinding the same story with unchanged flags goes straight to
                // bindStartButton.
                storyId == null || boundStoryId != storyId || lastIsViewed != quizCached || lastIsCompleted != storyCached || lastIsAvailable != available -> {
                    boundStoryId = storyId
                    lastIsViewed = quizCached
                    lastIsCompleted = storyCached
                    lastIsAvailable = available

                    when {
                        // Available stories show both icons first, then pick drawables: quiz and
                        // story cached gives the complete set, quiz only gives the quiz set, story
                        // only gives the story set. With neither cached, only the two visibilities
                        // change and every drawable stays as it was.
                        available -> {

                            completedIcon.visibility = View.VISIBLE
                            overlayIcon.visibility = View.VISIBLE

                            when {
                                quizCached && storyCached -> {

                                    completedIcon.visibility = View.VISIBLE
                                    overlayIcon.visibility = View.INVISIBLE
                                    setDrawableResource(completedIcon, R.drawable.ic_status_complete)
                                    setDrawableResource(viewedIcon, R.drawable.ic_viewed_complete)
                                    setDrawableResource(bonusIcon, R.drawable.ic_bonus_complete)
                                    setDrawableResource(lockedIcon, R.drawable.ic_locked_complete)
                                    setDrawableResource(progressBadge, R.drawable.ic_progress_complete)
                                    setDrawableResource(pendingIconView, R.drawable.ic_pending_complete)
                                }

                                quizCached -> {

                                    completedIcon.visibility = View.VISIBLE
                                    overlayIcon.visibility = View.VISIBLE
                                    setDrawableResource(completedIcon, R.drawable.ic_status_quiz)
                                    setDrawableResource(overlayIcon, R.drawable.ic_overlay)
                                    setDrawableResource(viewedIcon, R.drawable.ic_viewed_quiz)
                                    setDrawableResource(bonusIcon, R.drawable.ic_bonus_quiz)
                                    setDrawableResource(lockedIcon, R.drawable.ic_locked_quiz)
                                    setDrawableResource(progressBadge, R.drawable.ic_progress_quiz)
                                    setDrawableResource(pendingIconView, R.drawable.ic_pending_quiz)
                                }

                                storyCached -> {

                                    completedIcon.visibility = View.VISIBLE
                                    overlayIcon.visibility = View.VISIBLE
                                    setDrawableResource(completedIcon, R.drawable.ic_status)
                                    setDrawableResource(overlayIcon, R.drawable.ic_overlay_story)
                                    setDrawableResource(viewedIcon, R.drawable.ic_viewed_story)
                                    setDrawableResource(bonusIcon, R.drawable.ic_bonus_story)
                                    setDrawableResource(lockedIcon, R.drawable.ic_locked_story)
                                    setDrawableResource(progressBadge, R.drawable.ic_progress_story)
                                    setDrawableResource(pendingIconView, R.drawable.ic_pending_story)
                                }
                            }
                        }

                        // Not available: a cached story still gets the complete set with the
                        // overlay hidden; anything else, including a cached quiz alone, gets the
                        // default set.
                        storyCached -> {
                            completedIcon.visibility = View.VISIBLE
                            overlayIcon.visibility = View.INVISIBLE
                            setDrawableResource(completedIcon, R.drawable.ic_status_complete)
                            setDrawableResource(viewedIcon, R.drawable.ic_viewed_complete)
                            setDrawableResource(bonusIcon, R.drawable.ic_bonus_complete)
                            setDrawableResource(lockedIcon, R.drawable.ic_locked_complete)
                            setDrawableResource(progressBadge, R.drawable.ic_progress_complete)
                            setDrawableResource(pendingIconView, R.drawable.ic_pending_complete)
                        }
                        else -> {
                            completedIcon.visibility = View.GONE
                            overlayIcon.visibility = View.VISIBLE
                            setDrawableResource(completedIcon, R.drawable.ic_status)
                            setDrawableResource(overlayIcon, R.drawable.ic_overlay)
                            setDrawableResource(viewedIcon, R.drawable.ic_viewed)
                            setDrawableResource(bonusIcon, R.drawable.ic_bonus)
                            setDrawableResource(lockedIcon, R.drawable.ic_locked)
                            setDrawableResource(progressBadge, R.drawable.ic_progress)
                            setDrawableResource(pendingIconView, R.drawable.ic_pending)
                        }
                    }
                }
            }

            bindStartButton(section, storyCached)
        }

        /**
         * Drawables come from the companion cache, so every ImageView showing the same resource id
         * receives the same Drawable instance.
         */
        private fun setDrawableResource(drawable: ImageView, resourceId: Int) {

            drawable.setImageDrawable(loadCachedDrawable(drawable.context, resourceId))
        }
    }

    /**
     * Section rows set both texts on every bind; unlike headers they keep no record of the last
     * values.
     */
    class PlaylistViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        // Cached UI elements for faster access
        private val titleView: TextView = view.findViewById(R.id.title)
        private val subtitleView: TextView = view.findViewById(R.id.section)

        fun bindSection(section: SectionItem) {
            titleView.text = section.title
            subtitleView.text = section.subtitle
        }
    }

    /**
     * Several fields are named differently from the ids they read: completedIcon holds
     * R.id.locked_icon, pendingIcon R.id.bonus_icon, bonusIcon R.id.progress_badge and lockIcon
     * R.id.pending_icon. The drawables bindQuiz sets follow the ids, not the field names.
     */
    class PlaylistQuizViewHolder(

        private val view: View,
        private val storyClickListener: HomeListener

    ) : RecyclerView.ViewHolder(view) {

        // Cached UI elements for faster access
        private val rootView: View = view
        private val badgeIcon: ImageView = view.findViewById(R.id.status_icon)
        private val titleView: TextView = view.findViewById(R.id.title)
        private val overlayIcon: ImageView = view.findViewById(R.id.overlay_icon)
        private val startButton: View = view.findViewById(R.id.start_button)
        private val thumbnailView: ImageView = view.findViewById(R.id.thumbnail)
        private val backgroundImage: ImageView = view.findViewById(R.id.viewed_icon)
        private val completedIcon: ImageView = view.findViewById(R.id.locked_icon)
        private val pendingIcon: ImageView = view.findViewById(R.id.bonus_icon)
        private val bonusIcon: ImageView = view.findViewById(R.id.progress_badge)
        private val lockIcon: ImageView = view.findViewById(R.id.pending_icon)

        /**
         * Every bind first resets the badge, overlay and all drawables to their defaults, so a
         * recycled holder does not keep a passed quiz's look. isOdd and isEven then choose which
         * of two icons shows, and a passed quiz switches every drawable to the complete set. If
         * neither isOdd nor isEven holds, those two icons keep their previous visibility.
         */
        fun bindQuiz(section: QuizItem) {

            val passed = section.isPassed(false)

            rootView.setOnClickListener {

                storyClickListener.onItemClick(section)
            }

            badgeIcon.visibility = View.INVISIBLE
            overlayIcon.visibility = View.INVISIBLE
            backgroundImage.setImageDrawable(loadCachedDrawable(rootView.context, R.drawable.ic_viewed))
            pendingIcon.setImageDrawable(loadCachedDrawable(rootView.context, R.drawable.ic_bonus))
            completedIcon.setImageDrawable(loadCachedDrawable(rootView.context, R.drawable.ic_locked))
            bonusIcon.setImageDrawable(loadCachedDrawable(rootView.context, R.drawable.ic_progress))
            lockIcon.setImageDrawable(loadCachedDrawable(rootView.context, R.drawable.ic_pending))
            pendingIcon.visibility = View.INVISIBLE
            lockIcon.visibility = View.INVISIBLE

            when {
                section.isOdd() -> {
                    bonusIcon.visibility = View.INVISIBLE
                    completedIcon.visibility = View.VISIBLE
                }
                section.isEven() -> {
                    bonusIcon.visibility = View.VISIBLE
                    completedIcon.visibility = View.INVISIBLE
                }
            }

            when {
                passed -> {
                    badgeIcon.visibility = View.VISIBLE
                    overlayIcon.visibility = View.INVISIBLE
                    badgeIcon.setImageDrawable(loadCachedDrawable(rootView.context, R.drawable.ic_status_complete))
                    backgroundImage.setImageDrawable(loadCachedDrawable(rootView.context, R.drawable.ic_viewed_complete))
                    pendingIcon.setImageDrawable(loadCachedDrawable(rootView.context, R.drawable.ic_bonus_complete))
                    completedIcon.setImageDrawable(loadCachedDrawable(rootView.context, R.drawable.ic_locked_complete))
                    bonusIcon.setImageDrawable(loadCachedDrawable(rootView.context, R.drawable.ic_progress_complete))
                    lockIcon.setImageDrawable(loadCachedDrawable(rootView.context, R.drawable.ic_pending_complete))
                }
            }

            // The start button shows only when CURRENT_ITEM has a playlist quiz whose id equals
            // this quiz's id. Its click, like the row click, calls onItemClick without a playing
            // check.
            val currentItem = YunoActivity.CURRENT_ITEM

            when {
                currentItem != null && currentItem.playlistQuiz?.id != null -> when {
                    currentItem.playlistQuiz?.id == section.quiz.id -> {
                        startButton.visibility = View.VISIBLE
                        startButton.setOnClickListener {

                            if (isDebugEnabled()) {
                                Console.log("Start button click")
                            }

                            storyClickListener.onItemClick(section)
                        }
                    }
                    else -> startButton.visibility = View.GONE
                }
                else -> startButton.visibility = View.GONE
            }
        }
    }

    /**
     * Serves both inline header rows and the sticky header. It remembers the last title and
     * subtitle so a rebind with the same text makes no TextView change.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        // Cached UI elements for faster access
        private val titleView: TextView = view.findViewById(R.id.title)
        private val subtitleView: TextView = view.findViewById(R.id.section)

        private var lastTitle: String? = null
        private var lastSubtitle: String? = null

        fun bindHeader(section: HeaderItem) {

            val t0 = System.nanoTime()
            // Example: binding the same header twice leaves both texts alone on the second pass; a
            // new subtitle with the same title updates only the subtitle view.
            val titleSame = section.title == lastTitle
            when {
                !titleSame -> {
                    titleView.text = section.title
                    lastTitle = section.title
                }
            }
            val tTitleDone = System.nanoTime()

            val subSame = section.subtitle == lastSubtitle
            when {
                !subSame -> {
                    subtitleView.text = section.subtitle
                    lastSubtitle = section.subtitle
                }
            }
            val tSubDone = System.nanoTime()

            val totalMs = (tSubDone - t0) / 1_000_000.0
            when {
                // Logged only when the bind took over 5 ms and debugLogging is on, with the split
                // between the title and subtitle steps.
                totalMs > 5.0 && debugLogging.get() -> Console.log(
                    "PERF HEADER SLOW: ${formatDecimal(totalMs, 2)}ms | title:${formatDecimal((tTitleDone - t0) / 1_000_000.0, 2)}ms section:${formatDecimal((tSubDone - tTitleDone) / 1_000_000.0, 2)}ms | titleChanged=${!titleSame} sectionChanged=${!subSame}"
                )
            }
        }

        private fun formatDecimal(value: Double, decimals: Int): String {
            return "%.${decimals}f".format(value)
        }
    }

    /**
     * Example: items [Header id 0, Story, Story, Header id 3, Story]; item 4 returns 3 and item 2
     * returns 0. An out-of-range position is clamped first, so 10 on this five-item list is read
     * as 4. With no HeaderItem at or before the index, or an empty list, the result is 0.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int {

        when {
            items.isEmpty() -> {
                return 0
            }
            else -> {
                val index = when {
                    itemPosition < 0 -> 0
                    itemPosition >= items.size -> items.size - 1
                    else -> itemPosition
                }

                // An item's header is the nearest HeaderItem at or before it; its id is its position.
                return items.subList(0, index + 1).lastOrNull { it is HeaderItem }?.id ?: 0

            }
        }
    }

    /**
     * headerPosition is the id from getHeaderPositionForItem; when it is 0 and no header has id 0,
     * no header is found and an error is logged instead of binding.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?, headerPosition: Int) {

        when {
            holder == null -> return
        }

        val headerItem = items.firstOrNull { it is HeaderItem && it.id == headerPosition } as? HeaderItem

        when {
            headerItem != null && holder is HeaderViewHolder -> {
                holder.bindHeader(headerItem)
            }
            else -> {
                Console.error("TAB_SWITCH_DEBUG :: onBindHeaderViewHolder - Could not find header for section=$headerPosition, items.size=${items.size}")
            }
        }
    }

    /**
     * Goes through RecyclerView's createViewHolder with view type 1, which calls
     * onCreateViewHolder below and returns a HeaderViewHolder.
     */
    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {

        return createViewHolder(parent, 1)
    }

    /**
     * Any view type other than 1, 2 or 3 builds a story holder, which covers type 0 stories and
     * the 0 that getItemViewType reports for invalid positions. Each creation is timed and logged.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val startTime = System.currentTimeMillis()
        Console.log("ADAPTER_PERF :: onCreateViewHolder START - viewType=$viewType")

        val result = when (viewType) {

            1 -> {

                val view = LayoutInflater.from(viewGroup.context).inflate(
                    R.layout.item_home_header, viewGroup, false
                )

                HeaderViewHolder(view)
            }

            2 -> {

                val view = LayoutInflater.from(viewGroup.context).inflate(
                    R.layout.item_home_playlist, viewGroup, false
                )

                PlaylistViewHolder(view)
            }

            3 -> {

                val view = LayoutInflater.from(viewGroup.context).inflate(
                    R.layout.item_home_playlist_quiz, viewGroup, false
                )

                PlaylistQuizViewHolder(
                    view,
                    storyClickListener
                )
            }

            else -> {

                val view = LayoutInflater.from(viewGroup.context).inflate(
                    R.layout.item_home_story, viewGroup, false
                )

                StoryViewHolder(
                    view,
                    storyClickListener,
                    playingCheck
                )
            }
        }

        val endTime = System.currentTimeMillis()
        Console.log("ADAPTER_PERF :: onCreateViewHolder END - viewType=$viewType, duration=${endTime - startTime}ms")

        return result
    }

    override fun getItemCount(): Int {

        return items.size
    }

    /**
     * Ids are hash codes: stories and quizzes of their id, headers and sections of their title. A
     * missing id falls back to the position and a missing title to 0. RecyclerView consults these
     * only when stable ids are enabled. Example: two headers with the same title get the same id.
     */
    override fun getItemId(position: Int): Long {

        return items.getOrNull(position)?.let {

            when (it) {

                is VariantStory -> it.story.id?.hashCode()?.toLong() ?: position.toLong()
                is QuizItem -> it.quiz.id?.hashCode()?.toLong() ?: position.toLong()
                is HeaderItem -> it.title?.hashCode()?.toLong() ?: 0L
                is SectionItem -> it.title?.hashCode()?.toLong() ?: 0L

                else -> position.toLong()
            }

        } ?: position.toLong()
    }

    /**
     * An invalid position reports type 0, so a story holder is created; the bind at that position
     * then logs and returns.
     */
    override fun getItemViewType(position: Int): Int {

        when {
            position < 0 || position >= items.size -> {
                Console.error("TAB_SWITCH_DEBUG :: getItemViewType - Invalid position=$position, items.size=${items.size}")
                return 0
            }
        }

        return items[position].type()
    }

    /**
     * Replaces the shared list with homeVariants and notifies this adapter, then may look up the
     * current row. suppressLayout is only logged here.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(

        homeVariants: List<HomeItem>,
        suppressLayout: Boolean = false,
        skipDetermineCurrentItem: Boolean = false

    ) {

        when {
            isDebugEnabled() -> {

                Console.debug("adapterItems :: To set: ${homeVariants.size}, suppressLayout: $suppressLayout")

                Console.debug("adapterItems :: Stack trace: ${Thread.currentThread().stackTrace.drop(5).joinToString("\n") { it.toString() }}")
            }
        }

        when {
            // List equality compares elements one by one with equals, so an equal new list sends
            // no notification and skips the current-item lookup.
            items.size == homeVariants.size && items == homeVariants -> {

                when {
                    isDebugEnabled() -> Console.debug("adapterItems :: Skipping identical data update (${homeVariants.size} items)")
                }

                return
            }
        }

        val wasEmpty = items.isEmpty()

        // The old contents are copied before clearing because the diff needs both lists: the
        // callbacks read old items from this copy and new ones from items.
        val previousItems = ArrayList(items)
        items.clear()

        when {
            // Grows the backing array once before addAll instead of letting it resize while
            // adding.
            items is ArrayList && items.size < homeVariants.size -> {

                (items as ArrayList).ensureCapacity(homeVariants.size)
            }
        }

        items.addAll(homeVariants)

        when {
            isDebugEnabled() -> {

                Console.log("QUIZ_BADGE HomeVariantsAdapter.setData -> items=${items.size}")

                Console.debug("adapterItems :: Set: ${items.size}")
            }
        }

        dataLoaded = true

        when {
            // From an empty list the whole new range is inserted without diffing. Otherwise
            // calculateDiff runs synchronously on the calling thread and dispatchUpdatesTo turns
            // the result into insert, remove, move and change notifications.
            wasEmpty -> {

                when {
                    items.isNotEmpty() -> {

                        notifyItemRangeInserted(0, items.size)
                    }
                }
            }
            else -> {

                val result = DiffUtil.calculateDiff(
                    object : DiffUtil.Callback() {

                        // Stories compare title, image and description only, so a change in cached
                        // or playing state alone produces no change notification from this diff.
                        // Items of different classes never match.
                        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                            val oldItem = previousItems[oldItemPosition]
                            val newItem = items[newItemPosition]
                            return when {
                                oldItem is HeaderItem && newItem is HeaderItem -> {
                                    oldItem.title == newItem.title && oldItem.subtitle == newItem.subtitle
                                }
                                oldItem is SectionItem && newItem is SectionItem -> {
                                    oldItem.title == newItem.title && oldItem.subtitle == newItem.subtitle
                                }
                                oldItem is VariantStory && newItem is VariantStory -> {
                                    val oldStory = oldItem.story
                                    val newStory = newItem.story
                                    (oldStory.title == newStory.title) &&
                                            (oldStory.image == newStory.image) &&
                                            (oldStory.description == newStory.description)
                                }
                                oldItem is QuizItem && newItem is QuizItem -> {
                                    val oldQuiz = oldItem.quiz
                                    val newQuiz = newItem.quiz
                                    oldQuiz.id == newQuiz.id && oldQuiz.numberOfQuestions == newQuiz.numberOfQuestions
                                }
                                else -> false
                            }
                        }

                        // Identity rules: headers and sections by both texts, stories by id,
                        // quizzes by id and question count. Example: a header whose subtitle
                        // changed is reported as removed and inserted rather than changed.
                        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                            val oldItem = previousItems[oldItemPosition]
                            val newItem = items[newItemPosition]
                            return when {
                                oldItem is HeaderItem && newItem is HeaderItem -> {
                                    oldItem.title == newItem.title && oldItem.subtitle == newItem.subtitle
                                }
                                oldItem is SectionItem && newItem is SectionItem -> {
                                    oldItem.title == newItem.title && oldItem.subtitle == newItem.subtitle
                                }
                                oldItem is VariantStory && newItem is VariantStory -> {
                                    oldItem.story.id == newItem.story.id
                                }
                                oldItem is QuizItem && newItem is QuizItem -> {
                                    oldItem.quiz.id == newItem.quiz.id && oldItem.quiz.numberOfQuestions == newItem.quiz.numberOfQuestions
                                }
                                else -> false
                            }
                        }

                        override fun getNewListSize(): Int {
                            return items.size
                        }

                        override fun getOldListSize(): Int {
                            return previousItems.size
                        }
                    })

                result.dispatchUpdatesTo(this)
            }
        }

        // Any throwable while reading MainActivity.batchingLoad counts as not batching.
        val isBatchingLoad = try {

            MainActivity.batchingLoad.get()

        } catch (_: Throwable) {
            false
        }

        when {
            // The lookup runs on this thread only when enabled, not skipped by the caller and not
            // batching; otherwise currentPosition keeps its old value even though the rows
            // changed.
            determineCurrentItemEnabled && !skipDetermineCurrentItem && !isBatchingLoad -> {

                Console.log("TAB_SWITCH_DEBUG :: setData - calling determineCurrentItem (allowDetermineCurrentItem=$determineCurrentItemEnabled, skipDetermineCurrentItem=$skipDetermineCurrentItem, isBatching=$isBatchingLoad)")

                determineCurrentItemAsync(false)
            }
            else -> {

                Console.log("TAB_SWITCH_DEBUG :: setData - skipping determineCurrentItem (allowDetermineCurrentItem=$determineCurrentItemEnabled, skipDetermineCurrentItem=$skipDetermineCurrentItem, isBatching=$isBatchingLoad)")
            }
        }
    }

    /**
     * Recycled story holders drop their thumbnail request and URL record, so the next bind always
     * starts a fresh load.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {

        when (holder) {

            is StoryViewHolder -> {

                holder.clearImages()
            }
        }

        super.onViewRecycled(holder)
    }

    /**
     * A row that comes back from the view cache is not bound again, so the thumbnail that
     * onViewDetachedFromWindow cleared is loaded here.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {

        super.onViewAttachedToWindow(holder)

        // bindingAdapterPosition is NO_POSITION (-1) when the holder is not bound to this adapter;
        // getOrNull then returns null and nothing loads.
        val position = holder.bindingAdapterPosition
        val story = items.getOrNull(position) as? VariantStory

        if (holder is StoryViewHolder && story != null) {

            holder.bindImagesOnly(story, position)
        }
    }

    /**
     * Detached story rows clear their thumbnail; onViewAttachedToWindow requests it again when the
     * row comes back.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {

        when (holder) {

            is StoryViewHolder -> {

                holder.clearImages()
            }
        }

        super.onViewDetachedFromWindow(holder)
    }

    /**
     * true posts through onUiThread with handleDetermineError as the error path; false runs on the
     * calling thread. determineCurrentItem catches its own throwables, so either way a failure is
     * recorded and logged rather than thrown.
     */
    fun determineCurrentItemAsync(shouldPostToUi: Boolean = true) {

        val action = Runnable {

            determineCurrentItem("Current item :: Determine ::")
        }

        when {
            shouldPostToUi -> {

                onUiThread(
                    { error -> handleDetermineError("Current item :: Determine ::", error) },
                    action
                )
            }

            else -> action.run()
        }
    }

    /**
     * Shared by every adapter instance. Methods here that edit items directly, such as resetState,
     * loadVirtualWindow and loadMoreItems, send no RecyclerView notification.
     */
    companion object {

        /**
         * Synchronized because the map is static and shared; it gains one entry per distinct title
         * and is emptied only by cleanMemoryCaches.
         */
        private val textCache: MutableMap<String, CharSequence> = Collections.synchronizedMap(LinkedHashMap<String, CharSequence>())

        private const val LOG_TAG = "Current item ::"

        private const val BATCH_DELAY_MS = 50

        private const val LARGE_BATCH_SIZE = 6

        private const val SMALL_BATCH_SIZE = 3

        private const val STATS_LOG_INTERVAL_MS = 1000L

        private var lastStatsLogTime = 0L

        private var lastCenterIndex = 0

        /**
         * Set by setData and cleared by resetState; read by hasDisplayableItems.
         */
        private var dataLoaded = false

        /**
         * Gates the verbose logs through isDebugEnabled; the TAB_SWITCH_DEBUG and ADAPTER_PERF
         * logs are written regardless.
         */
        private val debugLogging = AtomicBoolean(false)

        /**
         * The one list every adapter instance binds from; it is internal and mutable, so any code
         * in the module can change what is shown.
         */
        internal var items: MutableList<HomeItem> = ArrayList()

        /**
         * Reports the error through recordException and logs its message under the given tag.
         */
        private fun handleDetermineError(logTag: String, error: Throwable) {
            recordException(error)
            Console.error("$logTag ERROR: ${error.message}")
        }

        /**
         * Walks items in order for the row matching YunoActivity.CURRENT_ITEM: a type-3 quiz whose
         * id equals CURRENT_ITEM.playlistQuiz.id, or a story whose id equals CURRENT_ITEM.storyId;
         * headers and sections are skipped. Example: [Header, Story a, Story b] with current story
         * b sets position 2. Any throwable goes to handleDetermineError.
         */
        private fun determineCurrentItem(logTag: String) {

            try {

                when {
                    isDebugEnabled() -> {
                        Console.log("$logTag START")
                        Console.log("$logTag Current item: ${YunoActivity.CURRENT_ITEM}")
                        Console.log("$logTag Items count: ${items.size}")
                    }
                }

                // Debug: List first few item types to see what we have
                if (items.isNotEmpty()) {
                    val firstFewTypes = items.take(5).map { it.type() }
                    Console.log("TAB_SWITCH_DEBUG :: First 5 item types: $firstFewTypes")
                }

                var found = false

                // forEachIndexed cannot break, so once found is set every later element becomes a
                // no-op; the first matching quiz or story in list order wins.
                items.forEachIndexed { index, item ->

                    when {
                        found -> {}
                        else -> when (item.type()) {
                            1 -> {}
                            2 -> {}

                            3 -> {

                                // The cast relies on type 3 meaning QuizItem; any other class
                                // reporting 3 throws here, and the outer catch records it.
                                val quizItem = item as QuizItem
                                val currentItem = YunoActivity.CURRENT_ITEM

                                when {
                                    currentItem?.playlistQuiz?.id != null && currentItem.playlistQuiz?.id == quizItem.quiz.id -> {

                                        if (isDebugEnabled()) {

                                            Console.log("$logTag Found current playlist quiz at position $index")
                                        }

                                        when {
                                            !found -> {
                                                // indexOf looks up by equals and returns the first
                                                // equal element, which is index unless an earlier
                                                // element equals this one.
                                                val newPosition = CurrentItemPosition(items.indexOf(item))

                                                if (isDebugEnabled()) {

                                                    Console.log("$logTag Setting current position to: $newPosition")
                                                }

                                                updateCurrentPosition(newPosition, "determineCurrentItem (1)")

                                                currentPositionListener?.onSuccess(newPosition)

                                                found = true
                                            }
                                        }
                                    }
                                }
                            }

                            else -> {

                                // Stories
                                Console.log("TAB_SWITCH_DEBUG :: determineCurrentItem - In ELSE branch for index=$index")
                                // This branch receives type 0 and any code other than 1, 2 and 3;
                                // only VariantStory items are compared, others are logged.
                                val story = item as? VariantStory
                                if (story != null) {
                                    val currentItem = YunoActivity.CURRENT_ITEM
                                    val storyId = story.story.id

                                    Console.log("TAB_SWITCH_DEBUG :: determineCurrentItem - story=$storyId, current=${currentItem?.storyId}")

                                    val currentId = currentItem?.storyId

                                    // With no current story id no story can match, and the loop
                                    // keeps going.
                                    if (currentId != null) {
                                        Console.log("TAB_SWITCH_DEBUG :: Story comparison - searching for: $currentId, found: $storyId, match: ${currentId == storyId}")

                                        if (currentId == storyId) {

                                            Console.log("TAB_SWITCH_DEBUG :: MATCH FOUND at position $index - storyId: $currentId")

                                            if (isDebugEnabled()) {
                                                Console.log("$logTag Found current story at position $index")
                                            }

                                            when {
                                                !found -> {
                                                    val newPosition = CurrentItemPosition(items.indexOf(item))

                                                    if (isDebugEnabled()) {

                                                        Console.log("$logTag Setting current position to: $newPosition")
                                                    }

                                                    updateCurrentPosition(newPosition, "determineCurrentItem (2)")

                                                    found = true
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    Console.log("TAB_SWITCH_DEBUG :: determineCurrentItem - Unexpected type at index=$index: ${item::class.simpleName}")
                                }
                            }
                        }
                    }
                }

                when {

                    !found -> {

                        Console.log("TAB_SWITCH_DEBUG :: determineCurrentItem - NO MATCH FOUND for CURRENT_ITEM=${YunoActivity.CURRENT_ITEM}")

                        if (isDebugEnabled()) {
                            Console.log("$logTag No current item found; resetting position")
                        }

                        val target = YunoActivity.CURRENT_ITEM

                        // A current item that has a story id or a playlist quiz but is not in this
                        // list clears the position instead of falling back. Example: CURRENT_ITEM
                        // names a story from another category, so the position becomes null.
                        if (target != null && (target.storyId != null || target.playlistQuiz != null)) {
                            Console.log("TAB_SWITCH_DEBUG :: determineCurrentItem - CURRENT_ITEM exists but not in this category, setting position to NULL")
                            updateCurrentPosition(null, "determineCurrentItem (current item not in filtered category)")
                            return
                        }

                        // The first type-0 row becomes current only when CURRENT_ITEM is null or
                        // has neither a story id nor a playlist quiz; with no such row the
                        // position is null.
                        val firstStoryIndex = items.indexOfFirst { it.type() == 0 }

                        when {
                            firstStoryIndex >= 0 -> {
                                val position = CurrentItemPosition(firstStoryIndex)
                                Console.log("TAB_SWITCH_DEBUG :: determineCurrentItem - CURRENT_ITEM is null, using fallback: first story at position $firstStoryIndex")
                                if (isDebugEnabled()) {
                                    Console.log("$logTag Using fallback - first story at position $firstStoryIndex")
                                }
                                updateCurrentPosition(position, "determineCurrentItem (fallback to first story)")
                                currentPositionListener?.onSuccess(position)
                                return
                            }
                        }
                        updateCurrentPosition(null, "determineCurrentItem (not found, no stories)")
                    }
                    else -> Console.log("TAB_SWITCH_DEBUG :: determineCurrentItem - FOUND current item at position ${currentPosition?.position}")
                }
            } catch (error: Throwable) { handleDetermineError(logTag, error) }
        }

        private fun isDebugEnabled() = debugLogging.get()

        /**
         * Empties the shared list and fullData, clears the loaded flag and nulls the position,
         * which also notifies the position listener.
         */
        fun resetState() {

            items.clear()
            fullData.clear()
            dataLoaded = false
            resetCurrentPosition()
        }

        fun resetCurrentPosition() {

            updateCurrentPosition(null, "resetCurrentPosition")
        }

        /**
         * A single listener; setting a new one replaces the old. updateCurrentPosition calls it on
         * every update, including with null.
         */
        private var currentPositionListener: ResultListener<CurrentItemPosition?>? = null

        private var currentPosition: CurrentItemPosition? = null

        /**
         * These flags are volatile so a write from one thread is seen by reads on another.
         */
        @Volatile private var scrolling = false

        @Volatile private var progressiveLoadPending = true

        @Volatile private var coldStartDeferred = true

        /**
         * sessionStartTime is stamped only on the first scroll start after it was cleared; later
         * starts keep the first time until clearSessionStartTime.
         */
        fun updateScrollingState(isScrolling: Boolean) {
            when {
                isScrolling && sessionStartTime == 0L -> sessionStartTime = System.currentTimeMillis()
            }
            scrolling = isScrolling
        }

        /**
         * The complete data set that the window, append and preload helpers index into; items
         * holds the rows currently shown.
         */
        internal var fullData: MutableList<HomeItem> = ArrayList()
        private val pendingPreloadQueue = ConcurrentLinkedQueue<Int>()
        private var progressiveLoadRunning = AtomicBoolean(false)
        /**
         * Count of thumbnail requests started by loadThumbnail and not yet ended by one of its
         * callbacks.
         */
        private val pendingImageCount = AtomicInteger(0)
        private var sessionStartTime: Long = 0
        private const val RECENT_WINDOW_MS = 100L

        /**
         * Plain map keyed by resource id, filled by loadCachedDrawable and emptied by
         * cleanMemoryCaches.
         */
        private val drawableCache = mutableMapOf<Int, Drawable?>()
        private val memoryHitCount = AtomicInteger(0)
        private val diskHitCount = AtomicInteger(0)
        private val remoteLoadCount = AtomicInteger(0)

        fun resetPendingImageCount() { pendingImageCount.set(0) }

        fun incrementPendingImages() { pendingImageCount.incrementAndGet() }

        fun decrementPendingImages() { pendingImageCount.decrementAndGet() }

        fun incrementMemoryHits(): Int = memoryHitCount.incrementAndGet()

        fun incrementDiskHits(): Int = diskHitCount.incrementAndGet()

        fun incrementRemoteLoads(): Int = remoteLoadCount.incrementAndGet()

        fun clearSessionStartTime() { sessionStartTime = 0 }

        /**
         * Example: a scroll session stamped at 1000 ms reads true at 1099 ms and false from 1100
         * ms, since the test is strictly below 100 ms; no stamp always reads false.
         */
        fun isWithinRecentWindow(): Boolean {
            if (sessionStartTime == 0L) {
                return false
            }
            return System.currentTimeMillis() - sessionStartTime < RECENT_WINDOW_MS
        }

        fun isProgressiveLoadPending(): Boolean = progressiveLoadPending

        fun isScrolling(): Boolean = scrolling

        fun canLoadImages(): Boolean = true

        fun shouldDeferImages(): Boolean = false

        /**
         * Zeroes the three source counters together and records when that happened in
         * lastResetTime.
         */
        fun resetCounters() {
            memoryHitCount.set(0)
            diskHitCount.set(0)
            remoteLoadCount.set(0)
            lastResetTime = System.currentTimeMillis()
        }

        fun deferColdStart(defer: Boolean) {
            Console.log("COLD_START_PERF :: setColdStartDeferred: $defer")
            coldStartDeferred = defer
        }

        /**
         * Volatile flag read by setData; turning it off leaves currentPosition unchanged through
         * later data updates.
         */
        fun setDetermineCurrentItemEnabled(enabled: Boolean) {
            Console.log("TAB_SWITCH_DEBUG :: setDetermineCurrentItemEnabled - setting allowDetermineCurrentItem=$enabled")
            this.determineCurrentItemEnabled = enabled
        }

        @Volatile private var determineCurrentItemEnabled: Boolean = true

        /**
         * Copies the elements into the existing list, so later edits to the caller's list do not
         * reach fullData, while holders of fullData see the new contents.
         */
        fun setFullData(data: List<HomeItem>) {
            fullData.clear()
            fullData.addAll(data)
            Console.log("VIRTUAL_SCROLL :: setFullData: stored ${fullData.size} items")
        }

        fun getFullDataSize(): Int = fullData.size

        /**
         * All three return the live shared list itself, not a copy, so callers observe later
         * setData and window changes.
         */
        fun currentItems(): List<HomeItem> = items

        fun getItems(): List<HomeItem> = items

        fun getData(): List<HomeItem> = items

        /**
         * Clears the pending flag before filling the queue, so isProgressiveLoadPending reports
         * false from this call on.
         */
        fun beginProgressiveLoad() {
            progressiveLoadPending = false
            enqueueVisibleRange()
        }

        fun setCurrentPositionListener(listener: ResultListener<CurrentItemPosition?>?) {

            currentPositionListener = listener
        }

        fun getPositionListener(): ResultListener<CurrentItemPosition?>? = currentPositionListener

        /**
         * Every change of currentPosition goes through here, and the listener hears each call,
         * even when the new position equals the old one.
         */
        private fun updateCurrentPosition(position: CurrentItemPosition?, source: String) {

            when {
                isDebugEnabled() -> Console.log("Current item :: Set :: From = '$source', Position = '$position'")
            }

            currentPosition = position

            currentPositionListener?.onSuccess(position)
        }

        /**
         * compareAndSet lets only one fill run at a time; the flag is cleared again by
         * drainPreloadQueue once the queue is empty.
         */
        private fun enqueueVisibleRange() {

            if (progressiveLoadRunning.compareAndSet(false, true)) {

                val range = getVisibleRange()

                when (range) {

                    null -> {}
                    else -> {

                        for (i in range.first..range.second) {

                            pendingPreloadQueue.offer(i)
                        }
                    }
                }

                drainPreloadQueue()
            }
        }

        /**
         * After a 50 ms delay on Dispatchers.Default, queues fullData indexes in three tiers: the
         * visible range, then up to 10 on each side, then the rest. Example: 100 items with 20..25
         * visible queues 20..25, then 10..19 and 26..35, then 0..9 and 36..99.
         */
        private fun startProgressiveImageLoading() {

            when {
                progressiveLoadRunning.compareAndSet(false, true) -> {

                    Console.log("COLD_START_PERF :: Starting progressive image loading with batching")

                    CoroutineScope(Dispatchers.Default).launch {

                        delay(50)

                        // 1) visible
                        val range = getVisibleRange()
                        when {
                            range == null -> {
                                Console.log("COLD_START_PERF :: Progressive loading: no visible range, loading all items")
                                // fallback: load all items if no visible range
                                for (i in 0 until fullData.size) pendingPreloadQueue.offer(i)
                            }
                            else -> {
                                val start = kotlin.math.max(0, range.first - 10)
                                val end = kotlin.math.min(fullData.size - 1, range.second + 10)
                                Console.log("COLD_START_PERF :: Progressive loading: visible range=$range, loading range=$start-$end")
                                for (i in range.first..range.second) {
                                    if (i < fullData.size) pendingPreloadQueue.offer(i)
                                }
                                // 2) +/-10
                                for (i in start..end) {
                                    if (i < fullData.size && (i < range.first || i > range.second)) pendingPreloadQueue.offer(i)
                                }
                                // 3) rest
                                for (i in 0 until fullData.size) {
                                    if (i < start || i > end) pendingPreloadQueue.offer(i)
                                }
                            }
                        }

                        drainPreloadQueue()
                        progressiveLoadRunning.set(false)
                        Console.log("COLD_START_PERF :: Progressive image loading completed")
                    }
                }
            }
        }

        /**
         * Glide requires clearMemory to run on the main thread, so this must be called from it.
         * Failures are logged and the remaining caches are left as they were.
         */
        private fun cleanMemoryCaches() {
            try {
                Console.log("MEMORY :: Starting non-blocking memory cleanup")

                Glide.get(BaseApplication.takeContext()).clearMemory()

                // Clear text span cache
                textCache.clear()

                // Clear drawable cache
                drawableCache.clear()

                Console.log("MEMORY :: Non-blocking memory cleanup completed")
            } catch (e: Exception) {
                Console.error(e, "MEMORY :: Memory cleanup failed: ${e.message}")
            }
        }

        private fun stopProgressiveImageLoading() {}

        private fun getVisibleRange(): Pair<Int, Int>? {
            return null
        }

        /**
         * Polls one index per call and schedules the next call 50 ms later on the main looper, so
         * n queued indexes take about n times 50 ms; the call that finds the queue empty clears
         * progressiveLoadRunning and stops.
         */
        private fun drainPreloadQueue() {

            when {
                pendingPreloadQueue.isEmpty() -> {
                    progressiveLoadRunning.set(false)
                    return
                }
            }

            val idx = pendingPreloadQueue.poll()
            if (idx != null) items.size
            Handler(Looper.getMainLooper()).postDelayed({ runNextPreload() }, 50)
        }

        private fun runNextPreload() { drainPreloadQueue() }

        private var lastResetTime = 0L
        private const val RESET_INTERVAL_MS = 2000L

        /**
         * Clears the cold-start deferral flag; nothing is requested or notified here.
         */
        fun endColdStartAndLoadImages(adapter: HomeVariantsAdapter?) {

            Console.log("INSTANT_LOAD :: endColdStartAndLoadImages: Images now load instantly")

            coldStartDeferred = false

            Console.log("INSTANT_LOAD :: Cold start deferral disabled - all images load instantly")
        }

        /**
         * Replaces items with up to 25 fullData entries on each side of position, inclusive.
         * Example: 40 items and position 30 give indexes 5 to 39, 35 rows. position should lie
         * within fullData, otherwise subList receives a start past its end and throws. No adapter
         * notification is sent.
         */
        fun loadVirtualWindow(position: Int) {
            when {
                fullData.isEmpty() -> {
                    Console.log("VIRTUAL_SCROLL :: loadVirtualWindow: no full data available")
                    return
                }
            }

            // Calculate window around selected position (±25 items)
            val windowSize = 25
            val startIndex = kotlin.math.max(0, position - windowSize)
            val endIndex = kotlin.math.min(fullData.size - 1, position + windowSize)

            // Load items in virtual window
            val newWindowItems = fullData.subList(startIndex, endIndex + 1)
            Console.log("VIRTUAL_SCROLL :: loadVirtualWindow: loading items $startIndex-$endIndex (${newWindowItems.size} items)")

            // Clear current items and add new window
            items.clear()
            items.addAll(newWindowItems)

            // Update window tracking
            windowStart = startIndex
            windowEnd = endIndex
        }

        /**
         * Maps a fullData index into the current window. Example: a window of 10 to 60 maps 15 to
         * items[5]; positions outside the window return null. Before any window is loaded both
         * bounds are 0, so only 0 maps.
         */
        fun getItemAtWindowPosition(position: Int): HomeItem? {
            if (position >= windowStart && position <= windowEnd) {
                return items.getOrNull(position - windowStart)
            }
            return null
        }

        /**
         * Both bounds are inclusive fullData indexes. Each story's raw image URL, not the resized
         * one, is preloaded through the application context on a background coroutine; other item
         * types and empty URLs are skipped, and a failure on one item is logged without stopping
         * the loop.
         */
        fun preloadImagesInRange(startIndex: Int, endIndex: Int) {

            when {
                startIndex < 0 || endIndex >= fullData.size || startIndex > endIndex -> {
                    Console.log("PREDICTIVE_PRELOAD :: Invalid range: $startIndex-$endIndex")
                    return
                }
            }

            Console.log("PREDICTIVE_PRELOAD :: Preloading images for range $startIndex-$endIndex")

            // Preload thumbnails for items in range
            CoroutineScope(Dispatchers.Default).launch {

                for (i in startIndex..endIndex) {

                    val item = fullData[i]
                    when (item) {
                        is VariantStory -> {
                            val thumbUrl = item.story.image
                            when {
                                thumbUrl != null && thumbUrl.isNotEmpty() -> {
                                    try {
                                        // Load thumbnail into cache
                                        Glide.with(BaseApplication.takeContext())
                                            .load(thumbUrl)
                                            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(false))
                                            .preload()
                                        Console.log("PREDICTIVE_PRELOAD :: Preloaded image for story ${item.story.id}")
                                    }
                                    catch (e: Exception) {
                                        Console.error(e, "PREDICTIVE_PRELOAD :: Failed to preload image for story ${item.story.id}: ${e.message}")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Appends up to 20 fullData entries starting at centerIndex to items. Example: 50 items
         * and center 40 append 40 to 49. Nothing checks what items already holds, so two calls
         * with the same center append the same rows twice; centerIndex must not be negative.
         */
        fun loadMoreItems(centerIndex: Int) {
            Console.log("VIRTUAL_SCROLL :: Loading more items for smooth scrolling")

            // Calculate which items to add based on position
            val preloadDistance = 20 // Number of items to preload ahead
            val startIndex = centerIndex
            val endIndex = kotlin.math.min(fullData.size, startIndex + preloadDistance)

            when {
                fullData.isEmpty() || startIndex >= fullData.size -> {
                    Console.log("VIRTUAL_SCROLL :: loadMoreItems: no more items to load")
                    return
                }
            }

            val moreItems = fullData.subList(startIndex, endIndex)
            Console.log("VIRTUAL_SCROLL :: loadMoreItems: loading ${moreItems.size} more items ($startIndex-$endIndex)")

            // Always append to existing items
            items.addAll(moreItems)
            Console.log("VIRTUAL_SCROLL :: loadMoreItems: total items now ${items.size}")
        }

        private var windowStart = 0
        private var windowEnd = 0

        /**
         * getOrPut treats a stored null as absent, so a resource that failed to load is looked up
         * again on the next call. Successful drawables are created once from the first caller's
         * context and returned to every later caller.
         */
        fun loadCachedDrawable(context: Context, resId: Int): Drawable? {
            return drawableCache.getOrPut(resId) {
                try {
                    ContextCompat.getDrawable(context, resId)
                } catch (e: Exception) {
                    Console.error(e)
                    null
                }
            }
        }
    }
}
