/*
 * Glide finds this module through the annotation and applies its builder settings when it first
 * creates its singleton, before any request runs, so every load in the app starts from these
 * defaults.
 */
package com.valrenix.image

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions

/**
 * App-wide Glide defaults: memory cache sized by MemorySizeCalculator, a
 * 200 MB disk cache, RGB_565 decoding (half the memory of ARGB_8888) and
 * error-only logging.
 */
@com.bumptech.glide.annotation.GlideModule
class YunoGlideModule : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // setMemoryCacheScreens(4f) asks for room for about four screen-sized bitmaps, and the
        // calculator still caps the result by its share of the app's available memory.
        val memoryCalculator = MemorySizeCalculator.Builder(context)
            .setMemoryCacheScreens(4f)
            .build()
        builder
            .setMemoryCache(LruResourceCache(memoryCalculator.getMemoryCacheSize().toLong()))
            .setDiskCache(InternalCacheDiskCacheFactory(context, "glide_cache", 200L * 1024 * 1024)) // 200 MB
            .setDefaultRequestOptions(RequestOptions().format(DecodeFormat.PREFER_RGB_565).downsample(DownsampleStrategy.DEFAULT))
            .setLogLevel(6) // android.util.Log.ERROR
    }

    /**
     * Returning false stops Glide from scanning the manifest for module declarations, so only
     * annotated modules such as this one are used.
     */
    override fun isManifestParsingEnabled(): Boolean = false
}
