package com.valrenix.api.managers.user

import android.content.Context
import android.content.SharedPreferences
import app.account.User
import com.google.gson.Gson
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.Progress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository for user data
 * Handles fetching user info and settings with intelligent caching
 * 
 * Cache behavior:
 * - User data: Has TTL-based caching within the app session
 * - Progress/Settings: Has TTL-based caching AND persists to SharedPreferences for offline fallback
 */
object UserRepository {
    /**
     * Default TTL for user progress cache (2 minutes).
     */
    private const val PROGRESS_CACHE_TTL_MS = 2 * 60 * 1000L // 2 minutes
    
    /**
     * Default TTL for user data cache (10 minutes).
     */
    private const val USER_CACHE_TTL_MS = 10 * 60 * 1000L // 10 minutes

    /**
     * SharedPreferences name for persisting progress.
     */
    private const val PREFS_NAME = "user_progress_prefs"

    /**
     * SharedPreferences key for progress JSON.
     */
    private const val PROGRESS_JSON_KEY = "progress_json"
    
    private var cachedUser: User? = null
    private var cachedUserTime: Long = 0
    
    private var cachedProgress: Progress? = null
    private var cachedProgressTime: Long = 0
    
    /**
     * Get user data
     * @param forceRefresh Force fetch from backend, bypassing cache
     */
    suspend fun getUser(forceRefresh: Boolean = false): User? = withContext(Dispatchers.IO) {
        // The time is taken before the backend call, so the TTL runs from when the request
        // started, not from when the response arrived.
        val now = System.currentTimeMillis()
        
        // Try cache first (valid within the user cache TTL)
        if (!forceRefresh && cachedUser != null && (now - cachedUserTime) < USER_CACHE_TTL_MS) {
            Console.log("USER_REPO :: getUser: Returning cached user: ${cachedUser?.name}")
            return@withContext cachedUser
        }
        
        Console.log("USER_REPO :: getUser: Fetching fresh user data (forceRefresh=$forceRefresh)")
        
        // Fetch from backend
        val userManager = UserManager.getInstance()
        // This runs inside withContext(Dispatchers.IO), so the backend call never runs on the
        // caller's dispatcher.
        val freshUser = userManager.getMeSync()
        
        // Update cache
        cachedUser = freshUser
        // The time is stamped even when freshUser is null. That is harmless because the cache
        // check above also requires a non-null user.
        cachedUserTime = now
        
        Console.log("USER_REPO :: getUser: Fresh user data: ${freshUser?.name}")
        
        return@withContext freshUser
    }

    /**
     * Returns the cached user if present and within the user cache TTL, otherwise null.
     * Does NOT fetch from backend.
     */
    fun getCachedUser(): User? {
        val now = System.currentTimeMillis()
        val user = cachedUser
        // The field is copied into a local so the null check and the name log read one value.
        if (user != null && (now - cachedUserTime) < USER_CACHE_TTL_MS) {
            Console.log("USER_REPO :: getCachedUser: Returning cached user: ${user.name}")
            return cachedUser
        }
        Console.log("USER_REPO :: getCachedUser: No valid cached user available")
        return null
    }
    
    /**
     * Get user progress (settings)
     * @param forceRefresh Force fetch from backend, bypassing cache
     * @param context Optional context; when provided, progress is persisted to SharedPreferences
     * @return Current progress from cache if valid, otherwise fetches from backend
     */
    suspend fun getUserProgress(forceRefresh: Boolean = false, context: Context? = null): Progress? = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        
        // Same rule as for the user, but with a 2-minute TTL. A cached null is never served.
        if (!forceRefresh && cachedProgress != null && (now - cachedProgressTime) < PROGRESS_CACHE_TTL_MS) {
            Console.log("KP_DEBUG_REPO :: getUserProgress: Returning cached progress: $cachedProgress")
            return@withContext cachedProgress
        }
        
        Console.log("KP_DEBUG_REPO :: getUserProgress: Fetching from backend (forceRefresh=$forceRefresh)")

        val userManager = UserManager.getInstance()
        val progress = userManager.getProgress()

        Console.log("KP_DEBUG_REPO :: getUserProgress: Backend returned: $progress")

        // A null backend result replaces any earlier cached progress.
        cachedProgress = progress
        cachedProgressTime = now

        // With a context, a null result also removes the stored JSON, so the offline fallback is
        // cleared as well.
        if (context != null) {
            persistProgress(context, progress)
        }

        return@withContext progress
    }
    
    /**
     * Returns cached progress if available (regardless of TTL),
     * otherwise falls back to SharedPreferences when context is provided.
     * Does NOT fetch from backend or modify cache state.
     * @param context Optional Android context for SharedPreferences fallback
     * @return Cached or persisted progress, or null if none exists
     */
    fun getCachedOrStoredProgress(context: Context? = null): Progress? {
        // TTL is ignored here, so expired in-memory progress still wins over the SharedPreferences
        // copy.
        cachedProgress?.let { return it }
        if (context != null) loadProgressFromPreferences(context)?.let { return it }
        return null
    }
    
    /**
     * Invalidate progress cache; requires fresh backend fetch.
     * When context is provided, clears SharedPreferences to prevent stale fallback.
     * @param context Optional context; when provided, also clears SharedPreferences fallback
     */
    fun invalidateProgressCache(context: Context? = null) {
        Console.log("KP_DEBUG_REPO :: invalidateProgressCache: called")
        // Clearing both fields means the next getUserProgress always goes to the backend.
        cachedProgress = null
        cachedProgressTime = 0
        // Clear SharedPreferences fallback
        context?.let { saveProgressJson(it, null) }
    }
    
    /**
     * Clear user cache
     */
    fun clearUserCache() {
        cachedUser = null
        cachedUserTime = 0
    }
    
    /**
     * Populate user cache directly
     * @param user User object to cache
     */
    fun populateUserCache(user: User) {
        cachedUser = user
        // Caching through here starts a fresh 10-minute TTL from now.
        cachedUserTime = System.currentTimeMillis()
        Console.log("USER_REPO :: populateUserCache: Populated cache with user: ${user.name}")
    }

    /**
     * Persists [progress] to SharedPreferences using Gson.
     * @param context Android context for SharedPreferences access
     * @param progress Progress to persist, or null to clear
     */
    fun persistProgress(context: Context, progress: Progress?) {
        saveProgressJson(context, progress)
    }

    /**
     * Returns SharedPreferences for progress storage.
     * @param context Android context
     * @return SharedPreferences instance for PREFS_NAME
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Loads progress from SharedPreferences using Gson.
     * @param context Android context
     * @return Parsed Progress, or null if missing or invalid
     */
    private fun loadProgressFromPreferences(context: Context): Progress? {
        val prefs = getPreferences(context)
        // A missing key means nothing was ever stored, or it was cleared. Both yield null.
        val json = prefs.getString(PROGRESS_JSON_KEY, null) ?: return null
        return try {
            // Any parse failure is treated the same as a missing value, and the stored entry is
            // left in place.
            Gson().fromJson(json, Progress::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Saves progress JSON to SharedPreferences.
     * @param context Android context
     * @param progress Progress to save, or null to remove key
     */
    private fun saveProgressJson(context: Context, progress: Progress?) {
        val prefs = getPreferences(context)
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A later read in the same process sees the new value.
        prefs.edit().apply {
            if (progress != null) {
                putString(PROGRESS_JSON_KEY, Gson().toJson(progress))
            } else {
                remove(PROGRESS_JSON_KEY)
            }
            apply()
        }
    }
}
