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
    public GlideOptions w0(int size)
    {
        // Each override only narrows the return type so chained calls stay GlideOptions. The cast
        // holds only while the superclass returns this object or a clone of it.
        return (GlideOptions) super.w0(size);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions c()
    {
        return (GlideOptions) super.c();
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
    public GlideOptions d()
    {
        return (GlideOptions) super.d();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions y0(@DrawableRes int resId)
    {
        return (GlideOptions) super.y0(resId);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions z0(@Nullable Drawable drawable)
    {
        return (GlideOptions) super.z0(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions e()
    {
        return (GlideOptions) super.e();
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
    public GlideOptions m()
    {
        return (GlideOptions) super.m();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions I0(@NonNull com.bumptech.glide.load.f_2 strategy)
    {
        return (GlideOptions) super.I0(strategy);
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
    public GlideOptions p()
    {
        return (GlideOptions) super.p();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions K0(boolean skipMemoryCache)
    {
        return (GlideOptions) super.K0(skipMemoryCache);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions s()
    {
        return (GlideOptions) super.s();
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
    public GlideOptions M0(@IntRange(from = 0L) int timeoutMs)
    {
        // Annotated non-negative. Lint flags negative constants passed here.
        return (GlideOptions) super.M0(timeoutMs);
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
    public GlideOptions N0(@NonNull Transformation<Bitmap> transformation)
    {
        return (GlideOptions) super.N0(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public <Y> GlideOptions Q0(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation)
    {
        return (GlideOptions) super.Q0(resourceClass, transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions w(@IntRange(from = 0L, to = 100L) int quality)
    {
        // Annotated 0 to 100. Lint flags constants outside that range.
        return (GlideOptions) super.w(quality);
    }

    @SafeVarargs
    @Override
    @NonNull
    @CheckResult
    public final GlideOptions S0(@NonNull Transformation<Bitmap>... transformations)
    {
        return (GlideOptions) super.S0(transformations);
    }

    @SafeVarargs
    @Deprecated
    @NonNull
    @CheckResult
    @Override
    public final GlideOptions T0(@NonNull Transformation<Bitmap>... transformations)
    {
        return (GlideOptions) super.T0(transformations);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions U0(boolean isCacheable)
    {
        return (GlideOptions) super.U0(isCacheable);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions V0(boolean value)
    {
        return (GlideOptions) super.V0(value);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions x(@DrawableRes int resourceId)
    {
        return (GlideOptions) super.x(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions y(@Nullable Drawable drawable)
    {
        return (GlideOptions) super.y(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions z(@DrawableRes int resourceId)
    {
        return (GlideOptions) super.z(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions A(@Nullable Drawable drawable)
    {
        return (GlideOptions) super.A(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions B()
    {
        return (GlideOptions) super.B();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions C(@NonNull com.bumptech.glide.load.b_2 signature)
    {
        return (GlideOptions) super.C(signature);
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
    public GlideOptions l0()
    {
        // Unlike most overrides here, this has no @CheckResult, so lint does not flag a call whose
        // result is dropped.
        return (GlideOptions) super.l0();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions m0(boolean caching)
    {
        return (GlideOptions) super.m0(caching);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions n0()
    {
        return (GlideOptions) super.n0();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions o0()
    {
        return (GlideOptions) super.o0();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions p0()
    {
        return (GlideOptions) super.p0();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions r0()
    {
        return (GlideOptions) super.r0();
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
    public GlideOptions t0(@NonNull Transformation<Bitmap> transformation)
    {
        return (GlideOptions) super.t0(transformation);
    }

    @Override
    @NonNull
    public GlideOptions b()
    {
        // No @CheckResult here, so lint does not flag ignoring the result.
        return (GlideOptions) super.b();
    }

    @Override
    @CheckResult
    @NonNull
    public <Y> GlideOptions v0(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation)
    {
        return (GlideOptions) super.v0(resourceClass, transformation);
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
        return new GlideOptions().N0(transformation);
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
                    .c()
                    .b();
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
        return new GlideOptions().w0(size);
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
                    .d()
                    .b();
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
        return new GlideOptions().y0(placeholderResId);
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
                    .e()
                    .b();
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
        return new GlideOptions().z0(drawable);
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
    public static GlideOptions ofDownsample(@NonNull com.bumptech.glide.load.f_2 strategy)
    {
        return new GlideOptions().I0(strategy);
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
        return new GlideOptions().K0(skipMemoryCache);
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
        return new GlideOptions().M0(timeoutMs);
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
        return new GlideOptions().w(quality);
    }

    /**
     * Returns a GlideOptions with specified error resource.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofErrorResource(@DrawableRes int errorResId)
    {
        return new GlideOptions().x(errorResId);
    }

    /**
     * Returns a GlideOptions with specified error drawable.
     */
    @NonNull
    @CheckResult
    public static GlideOptions ofErrorDrawable(@Nullable Drawable drawable)
    {
        return new GlideOptions().y(drawable);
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
            noAnimationOptions = new GlideOptions().B().b();
        }
        return noAnimationOptions;
    }

    @NonNull
    @CheckResult
    public static GlideOptions ofSignature(@NonNull com.bumptech.glide.load.b_2 signature)
    {
        return new GlideOptions().C(signature);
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
            noTransformOptions = new GlideOptions().p().b();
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
            fitCenterOptions = new GlideOptions().s().b();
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
