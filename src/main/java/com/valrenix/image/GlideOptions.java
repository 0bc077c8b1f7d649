package com.valrenix.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options that return {@code GlideOptions} from every builder method.
 */
public final class GlideOptions extends RequestOptions implements Cloneable
{
//  ---------------------------------------------------------------------------------------------
//  Static instances for common options
//  ---------------------------------------------------------------------------------------------
    private static GlideOptions noAnimationOptions;
    /**
     * Shared defaults. Each stays null until its default factory first runs, then that same
     * instance is returned to every caller.
     */
    private static GlideOptions centerCropOptions;
    private static GlideOptions circleCropOptions;
    private static GlideOptions fitCenterOptions;
    private static GlideOptions noTransformOptions;
    private static GlideOptions centerInsideOptions;

//  ---------------------------------------------------------------------------------------------
//  Core RequestOptions methods
//  ---------------------------------------------------------------------------------------------

    @Override
    @NonNull
    @CheckResult
    public GlideOptions override(int size)
    {
        // Each override only narrows the return type so chained calls stay GlideOptions. The cast
        // holds only while the superclass returns this object or a clone of it.
        return (GlideOptions) super.override(size);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions centerCrop()
    {
        return (GlideOptions) super.centerCrop();
    }

    /**
     * Sets the target dimensions for the decoded image.
     * @param width The target width in pixels
     * @param height The target height in pixels
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions override(int width, int height)
    {
        // Sizes are in pixels. For example, override(200, 100) decodes toward 200 by 100 instead
        // of the target's own size.
        return (GlideOptions) super.override(width, height);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions centerInside()
    {
        return (GlideOptions) super.centerInside();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions placeholder(@DrawableRes int resId)
    {
        return (GlideOptions) super.placeholder(resId);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions placeholder(@Nullable Drawable drawable)
    {
        return (GlideOptions) super.placeholder(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions circleCrop()
    {
        return (GlideOptions) super.circleCrop();
    }

    @Override
    @CheckResult
    public GlideOptions clone()
    {
        // The cast relies on the clone keeping the runtime class GlideOptions.
        return (GlideOptions) super.clone();
    }

    /**
     * Sets the priority for scheduling image requests.
     * @param priority The priority level for this request
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions priority(@NonNull Priority priority)
    {
        return (GlideOptions) super.priority(priority);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions decode(@NonNull Class<?> resourceClass)
    {
        return (GlideOptions) super.decode(resourceClass);
    }

    /**
     * Sets a custom option.
     * @param option The option to set
     * @param value The value of the option, can't be null
     * @param <Y> The type of the option's value
     */
    @Override
    @NonNull
    @CheckResult
    public <Y> GlideOptions set(@NonNull Option<Y> option, @NonNull Y value)
    {
        return (GlideOptions) super.set(option, value);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions disallowHardwareConfig()
    {
        return (GlideOptions) super.disallowHardwareConfig();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions signature(@NonNull com.bumptech.glide.load.Key strategy)
    {
        return (GlideOptions) super.signature(strategy);
    }

    /**
     * Sets the {@link DiskCacheStrategy} for caching resources.
     * @param diskCacheStrategy The disk cache strategy
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy)
    {
        return (GlideOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    /**
     * Sets a sizing multiplier to scale the target size before loading.
     * @param sizeMultiplier The multiplier to apply (must be between 0 and 1)
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier)
    {
        // Must lie between 0 and 1, and Glide rejects other values with IllegalArgumentException.
        // For example, 0.5 with a 200 by 100 target loads at 100 by 50.
        return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions dontAnimate()
    {
        return (GlideOptions) super.dontAnimate();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions skipMemoryCache(boolean skipMemoryCache)
    {
        return (GlideOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions dontTransform()
    {
        return (GlideOptions) super.dontTransform();
    }

    /**
     * Sets the theme to use when resolving resources.
     * @param theme A {@link android.content.res.Resources.Theme} to use for resource resolution
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions theme(@Nullable Resources.Theme theme)
    {
        return (GlideOptions) super.theme(theme);
    }

    /**
     * Sets the {@link DownsampleStrategy}.
     * @param transformation The downsample strategy to apply
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions downsample(@NonNull DownsampleStrategy transformation)
    {
        return (GlideOptions) super.downsample(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions timeout(@IntRange(from = 0L) int timeoutMs)
    {
        // Annotated non-negative. Lint flags negative constants passed here.
        return (GlideOptions) super.timeout(timeoutMs);
    }

    /**
     * Sets the compression format for writing the final image to disk.
     * @param compressFormat The compression format (PNG, JPEG, WEBP)
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions encodeFormat(@NonNull Bitmap.CompressFormat compressFormat)
    {
        // For PNG, Android's Bitmap.compress ignores the quality setting.
        return (GlideOptions) super.encodeFormat(compressFormat);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions transform(@NonNull Transformation<Bitmap> transformation)
    {
        return (GlideOptions) super.transform(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public <Y> GlideOptions transform(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation)
    {
        return (GlideOptions) super.transform(resourceClass, transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions encodeQuality(@IntRange(from = 0L, to = 100L) int quality)
    {
        // Annotated 0 to 100. Lint flags constants outside that range.
        return (GlideOptions) super.encodeQuality(quality);
    }

    @SafeVarargs
    @Override
    @NonNull
    @CheckResult
    public final GlideOptions transform(@NonNull Transformation<Bitmap>... transformations)
    {
        return (GlideOptions) super.transform(transformations);
    }

    @SafeVarargs
    @Deprecated
    @NonNull
    @CheckResult
    @Override
    public final GlideOptions transforms(@NonNull Transformation<Bitmap>... transformations)
    {
        return (GlideOptions) super.transforms(transformations);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions useAnimationPool(boolean isCacheable)
    {
        return (GlideOptions) super.useAnimationPool(isCacheable);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions useUnlimitedSourceGeneratorsPool(boolean value)
    {
        return (GlideOptions) super.useUnlimitedSourceGeneratorsPool(value);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions error(@DrawableRes int resourceId)
    {
        return (GlideOptions) super.error(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions error(@Nullable Drawable drawable)
    {
        return (GlideOptions) super.error(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions fallback(@DrawableRes int resourceId)
    {
        return (GlideOptions) super.fallback(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions fallback(@Nullable Drawable drawable)
    {
        return (GlideOptions) super.fallback(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions fitCenter()
    {
        return (GlideOptions) super.fitCenter();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions format(@NonNull com.bumptech.glide.load.DecodeFormat signature)
    {
        return (GlideOptions) super.format(signature);
    }

    /**
     * When rendering a video, sets the frame time in microseconds to use.
     * @param frameTimeMicros The frame time in microseconds
     */
    @Override
    @NonNull
    @CheckResult
    public GlideOptions frame(@IntRange(from = 0L) long frameTimeMicros)
    {
        // The time is in microseconds. For example, a frame at 2.5 seconds is 2_500_000.
        return (GlideOptions) super.frame(frameTimeMicros);
    }

    @Override
    @NonNull
    public GlideOptions lock()
    {
        // Unlike most overrides here, this has no @CheckResult, so lint does not flag a call whose
        // result is dropped.
        return (GlideOptions) super.lock();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions onlyRetrieveFromCache(boolean caching)
    {
        return (GlideOptions) super.onlyRetrieveFromCache(caching);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions optionalCenterCrop()
    {
        return (GlideOptions) super.optionalCenterCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions optionalCenterInside()
    {
        return (GlideOptions) super.optionalCenterInside();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions optionalCircleCrop()
    {
        return (GlideOptions) super.optionalCircleCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions optionalFitCenter()
    {
        return (GlideOptions) super.optionalFitCenter();
    }

    /**
     * Applies all of the options set on the given {@link BaseRequestOptions} to the current
     * options.
     *
     * @param other The set of options to apply.
     * @return This request builder.
     */
    @Override
    @CheckResult
    @NonNull
    public GlideOptions apply(@NonNull BaseRequestOptions<?> other)
    {
        return (GlideOptions) super.apply(other);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideOptions optionalTransform(@NonNull Transformation<Bitmap> transformation)
    {
        return (GlideOptions) super.optionalTransform(transformation);
    }

    @Override
    @NonNull
    public GlideOptions autoClone()
    {
        // No @CheckResult here, so lint does not flag ignoring the result.
        return (GlideOptions) super.autoClone();
    }

    @Override
    @CheckResult
    @NonNull
    public <Y> GlideOptions optionalTransform(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation)
    {
        return (GlideOptions) super.optionalTransform(resourceClass, transformation);
    }

//  ---------------------------------------------------------------------------------------------
//  Static factory methods for common options
//  ---------------------------------------------------------------------------------------------

    /**
     * Returns a GlideOptions with a custom transformation.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofTransform(@NonNull Transformation<Bitmap> transformation)
    {
        // Creates a new instance on every call, so further chaining never touches a shared
        // default.
        return new GlideOptions().transform(transformation);
    }

    /**
     * Returns a GlideOptions configured for center crop.
     */
    @NonNull
    @CheckResult
    public static GlideOptions defaultCenterCrop()
    {
        // Built only on the first call. Later calls return this same instance, so every caller
        // shares it.
        if (centerCropOptions == null) {
            centerCropOptions = new GlideOptions()
                    .centerCrop()
                    .autoClone();
        }
        return centerCropOptions;
    }

    /**
     * Returns a GlideOptions with the given size.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofSquareSize(int size)
    {
        // Creates a new instance per call, unlike the default factories.
        return new GlideOptions().override(size);
    }

    /**
     * Returns a GlideOptions configured with given dimensions.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofDimensions(int width, int height)
    {
        return new GlideOptions().override(width, height);
    }

    /**
     * Returns a GlideOptions configured for center inside scaling.
     */
    @NonNull
    @CheckResult
    public static GlideOptions defaultCenterInside()
    {
        // Built only on the first call and shared by all callers afterwards.
        if (centerInsideOptions == null) {
            centerInsideOptions = new GlideOptions()
                    .centerInside()
                    .autoClone();
        }
        return centerInsideOptions;
    }

    /**
     * Returns a GlideOptions configured with a placeholder resource.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofPlaceholder(@DrawableRes int placeholderResId)
    {
        return new GlideOptions().placeholder(placeholderResId);
    }

    /**
     * Returns a GlideOptions configured for circle cropping.
     */
    @NonNull
    @CheckResult
    public static GlideOptions defaultCircleCrop()
    {
        // Built only on the first call and shared by all callers afterwards.
        if (circleCropOptions == null) {
            circleCropOptions = new GlideOptions()
                    .circleCrop()
                    .autoClone();
        }
        return circleCropOptions;
    }

    /**
     * Returns a GlideOptions configured with a placeholder drawable.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofPlaceholderDrawable(@Nullable Drawable drawable)
    {
        return new GlideOptions().placeholder(drawable);
    }

    /**
     * Returns a GlideOptions with specified priority.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofPriority(@NonNull Priority priority)
    {
        return new GlideOptions().priority(priority);
    }

    /**
     * Returns a GlideOptions with specified resource class.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofResourceClass(@NonNull Class<?> resourceClass)
    {
        return new GlideOptions().decode(resourceClass);
    }

    @NonNull
    @CheckResult
    public static GlideOptions ofDownsample(@NonNull com.bumptech.glide.load.Key strategy)
    {
        return new GlideOptions().signature(strategy);
    }

    /**
     * Returns a GlideOptions with specified disk cache strategy.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofDiskCacheStrategy(@NonNull DiskCacheStrategy strategy)
    {
        return new GlideOptions().diskCacheStrategy(strategy);
    }

    /**
     * Returns a GlideOptions with specified size multiplier.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofSizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier)
    {
        return new GlideOptions().sizeMultiplier(sizeMultiplier);
    }

    /**
     * Returns a GlideOptions with skip memory cache enabled/disabled.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofSkipMemoryCache(boolean skipMemoryCache)
    {
        return new GlideOptions().skipMemoryCache(skipMemoryCache);
    }

    /**
     * Returns a GlideOptions with specified downsample strategy.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofTransformation(@NonNull DownsampleStrategy transformation)
    {
        return new GlideOptions().downsample(transformation);
    }

    /**
     * Returns a GlideOptions with specified timeout.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofTimeout(@IntRange(from = 0) int timeoutMs)
    {
        // The timeout is in milliseconds. For example, 2500 means 2.5 seconds.
        return new GlideOptions().timeout(timeoutMs);
    }

    /**
     * Returns a GlideOptions with specified encode format.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofEncodeFormat(@NonNull Bitmap.CompressFormat format)
    {
        return new GlideOptions().encodeFormat(format);
    }

    /**
     * Returns a GlideOptions with specified encode quality.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofEncodeQuality(@IntRange(from = 0, to = 100) int quality)
    {
        // Quality runs from 0 to 100.
        return new GlideOptions().encodeQuality(quality);
    }

    /**
     * Returns a GlideOptions with specified error resource.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofErrorResource(@DrawableRes int errorResId)
    {
        return new GlideOptions().error(errorResId);
    }

    /**
     * Returns a GlideOptions with specified error drawable.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofErrorDrawable(@Nullable Drawable drawable)
    {
        return new GlideOptions().error(drawable);
    }

    /**
     * Returns a GlideOptions configured with no animation.
     */
    @NonNull
    @CheckResult
    public static GlideOptions defaultNoAnimation()
    {
        // Built only on the first call and shared by all callers afterwards.
        if (noAnimationOptions == null) {
            noAnimationOptions = new GlideOptions().dontAnimate().autoClone();
        }
        return noAnimationOptions;
    }

    @NonNull
    @CheckResult
    public static GlideOptions ofSignature(@NonNull com.bumptech.glide.load.DecodeFormat signature)
    {
        return new GlideOptions().format(signature);
    }

    /**
     * Returns a GlideOptions with specified frame time (for video).
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofFrameTime(@IntRange(from = 0) long frameTimeMicros)
    {
        // Takes microseconds, not milliseconds.
        return new GlideOptions().frame(frameTimeMicros);
    }

    /**
     * Returns a GlideOptions with no transformation.
     */
    @NonNull
    @CheckResult
    public static GlideOptions defaultNoTransform()
    {
        // Built only on the first call and shared by all callers afterwards.
        if (noTransformOptions == null) {
            noTransformOptions = new GlideOptions().dontTransform().autoClone();
        }
        return noTransformOptions;
    }

    /**
     * Returns a GlideOptions configured for fit center (letterbox).
     */
    @NonNull
    @CheckResult
    public static GlideOptions defaultFitCenter()
    {
        // Built only on the first call and shared by all callers afterwards.
        if (fitCenterOptions == null) {
            fitCenterOptions = new GlideOptions().fitCenter().autoClone();
        }
        return fitCenterOptions;
    }

    /**
     * Returns a GlideOptions with a custom option.
     */
    @NonNull
    @CheckResult
    public static <T> GlideOptions ofOption(@NonNull Option<T> option, @NonNull T value)
    {
        // Both option and value must be non-null.
        return new GlideOptions().set(option, value);
    }
}
