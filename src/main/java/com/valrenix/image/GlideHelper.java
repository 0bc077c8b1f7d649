package com.valrenix.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.FragmentActivity;

import com.dalrovia.commons.application.BaseApplication;

import java.io.File;

/**
 * Helper class for Glide integration.
 */
public final class GlideHelper
{
    /**
     * The class has only static members. The private constructor stops anyone creating instances.
     */
    private GlideHelper()
    {
        // Prevent instantiation
    }

    /**
     * Clears Glide's memory cache of the application. Must be called on the main thread.
     */
    @SuppressLint("VisibleForTests")
    @VisibleForTesting
    public static void clearMemory()
    {
        com.bumptech.glide.Glide.get(BaseApplication.Companion.takeContext()).clearMemory();
    }

    /**
     * Gets the Glide instance.
     */
    @NonNull
    public static com.bumptech.glide.Glide getGlide(@NonNull Context context)
    {
        return com.bumptech.glide.Glide.get(context);
    }

    /**
     * Gets the photo cache directory.
     */
    @Nullable
    public static File getPhotoCacheDir(@NonNull Context context)
    {
        // May return null, so callers must check before using the directory.
        return com.bumptech.glide.Glide.getPhotoCacheDir(context);
    }

    /**
     * Gets the cache directory.
     */
    @Nullable
    public static File getCacheDirectory(@NonNull Context context, @NonNull String path)
    {
        // Glide returns null when it cannot provide this cache directory, so check before writing
        // to it.
        return com.bumptech.glide.Glide.getPhotoCacheDir(context, path);
    }

    /**
     * Initializes Glide with GlideBuilder.
     */
    @SuppressLint("VisibleForTests")
    @VisibleForTesting
    public static void initialize(@NonNull Context context, @NonNull com.bumptech.glide.GlideBuilder builder)
    {
        // Acts on Glide's process-wide instance, so it affects every later Glide call in the app.
        com.bumptech.glide.Glide.init(context, builder);
    }

    /**
     * Initializes Glide with Glide instance.
     */
    @Deprecated
    @SuppressLint("VisibleForTests")
    @VisibleForTesting
    public static void initGlide(com.bumptech.glide.Glide glide)
    {
        // Takes an already built Glide rather than a builder.
        com.bumptech.glide.Glide.init(glide);
    }

    @SuppressLint("VisibleForTests")
    @VisibleForTesting
    public static void trimMemory()
    {
        com.bumptech.glide.Glide.isInitialized();
    }

    @SuppressLint("VisibleForTests")
    @VisibleForTesting
    public static void tearDown()
    {
        com.bumptech.glide.Glide.tearDown();
    }

    /**
     * Gets request manager for Activity.
     */
    @Deprecated
    @NonNull
    public static com.bumptech.glide.RequestManager withActivity(@NonNull Activity activity)
    {
        return com.bumptech.glide.Glide.with(activity);
    }

    /**
     * Gets request manager for Fragment.
     */
    @Deprecated
    @NonNull
    public static com.bumptech.glide.RequestManager withFragment(@NonNull Fragment fragment)
    {
        // Takes the platform android.app.Fragment, which Android deprecated. withSupportFragment
        // takes the androidx one.
        return com.bumptech.glide.Glide.with(fragment);
    }

    /**
     * Gets request manager for Context.
     */
    @NonNull
    public static com.bumptech.glide.RequestManager withContext(@NonNull Context context)
    {
        return com.bumptech.glide.Glide.with(context);
    }

    /**
     * Gets request manager for View.
     */
    @NonNull
    public static com.bumptech.glide.RequestManager withView(@NonNull View view)
    {
        return com.bumptech.glide.Glide.with(view);
    }

    /**
     * Gets request manager for Support Fragment.
     */
    @NonNull
    public static com.bumptech.glide.RequestManager withSupportFragment(@NonNull androidx.fragment.app.Fragment fragment)
    {
        // Takes the androidx Fragment, not the platform one used by withFragment.
        return com.bumptech.glide.Glide.with(fragment);
    }

    /**
     * Gets request manager for Fragment Activity.
     */
    @NonNull
    public static com.bumptech.glide.RequestManager withFragmentActivity(@NonNull FragmentActivity activity)
    {
        return com.bumptech.glide.Glide.with(activity);
    }
}
