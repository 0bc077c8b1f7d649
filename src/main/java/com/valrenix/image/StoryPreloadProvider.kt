/*
 * Feeds Glide's list preloader: for each list position it looks up a story, turns the story's
 * image URL into a sized URL, and builds a Glide request for that URL with one shared set of
 * options.
 */
package com.valrenix.image

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import com.valrenix.screens.main.adapter.home.VariantStory

/**
 * Preloads 160x160 story thumbnails for the given list positions.
 */
class StoryPreloadProvider(
    private val context: Context,
    private val getStoryAtPosition: (Int) -> VariantStory?
) : ListPreloader.PreloadModelProvider<String> {

    override fun getPreloadItems(position: Int): List<String?> {
        // Positions with no story or no image give an empty list, so the preloader has nothing to
        // load for them.
        val story = getStoryAtPosition(position) ?: return emptyList()
        val url = story.story.image ?: return emptyList()
        return listOf(ImageUrlResizer.withSize(url, ImageSize._160x160))
    }

    override fun getPreloadRequestBuilder(item: String): RequestBuilder<Drawable>? {
        return Glide.with(context)
            .load(item)
            .apply(requestOptions)
    }

    companion object {
        private const val THUMB_SIZE = 160
    }

    /**
     * Built once per provider and reused by every request; override makes Glide decode to 160 by
     * 160 pixels, and HIGH priority puts these loads ahead of lower-priority work.
     */
    private val requestOptions = RequestOptions()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .downsample(DownsampleStrategy.DEFAULT)
        .format(DecodeFormat.PREFER_RGB_565)
        .override(THUMB_SIZE, THUMB_SIZE)
        .skipMemoryCache(false)
        .priority(Priority.HIGH)
}
