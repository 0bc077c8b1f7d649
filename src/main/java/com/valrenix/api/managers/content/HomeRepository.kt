/*
 * Serves homepage categories and variants from two in-memory caches, each with its own timestamp
 * and time-to-live. The synchronous getters read manager data directly and turn any exception into
 * null, while the suspend fetchers run on the IO dispatcher and let failures propagate. Both
 * variant paths share cachedVariants, so a list stored by fetchHomepageVariants is later served,
 * re-sorted, by getSortedVariants.
 */
package com.valrenix.api.managers.content

import home.HomeOverview
import home.HomeVariant
import com.valrenix.api.managers.onboarding.OnboardingManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Thin domain accessor for homepage data.
 * Reads from ContentManager's data blob + OnboardingManager's config cache.
 */
object HomeRepository {

    /**
     * 5 * 60 * 1000 = 300000 ms, so an entry stored at t=0 is served until t=299999 and refetched
     * from t=300000.
     */
    private const val CATEGORIES_TTL_MS = 5 * 60 * 1000L   // 5 min
    private const val VARIANTS_TTL_MS = 10 * 60 * 1000L    // 10 min

    // ---- Cached data ----
    private var cachedCategories: List<HomeOverview>? = null
    private var cachedCategoriesTime: Long = 0L
    private var cachedVariants: List<HomeVariant>? = null
    private var cachedVariantsTime: Long = 0L

    // ================================================================
    // Variants — sync access (reads from ContentManager's data blob)
    // ================================================================

    /**
     * Sorted application variants; variants without an order go last.
     */
    fun getSortedVariants(): List<HomeVariant>? {
        val now = System.currentTimeMillis()
        val cached = cachedVariants
        if (cached != null && now - cachedVariantsTime < VARIANTS_TTL_MS) {
            // Sorting again covers lists stored by fetchHomepageVariants, which does not sort
            // them; a null order maps to Long.MAX_VALUE so it sorts after every ordered variant.
            return cached.sortedBy { it.order ?: Long.MAX_VALUE }
        }

        return try {
            val data = ContentManager.FACTORY.supply().getData()
            val result = data?.homeVariants?.values?.sortedBy { it.order ?: Long.MAX_VALUE }
            // Null or empty results are not cached, so the next call tries ContentManager again
            // instead of serving an empty list for ten minutes.
            if (!result.isNullOrEmpty()) {
                cachedVariants = result
                cachedVariantsTime = now
            }
            result
        } catch (e: Exception) {
            // Any failure reading ContentManager yields null, the same as having no data.
            null
        }
    }

    /**
     * Variants from the onboarding config for the category, with fallback to ContentManager.
     */
    fun getVariantsByCategory(categoryId: UUID?): List<HomeVariant>? {
        // A null category maps to ALL_CATEGORIES_KEY, which only the ContentManager lookup uses;
        // the config cache is keyed by UUID and is skipped for null.
        val key = categoryId?.toString() ?: ALL_CATEGORIES_KEY
        try {
            // First: onboarding config variants
            val config = OnboardingManager.FACTORY.supply().getData()
            val cacheMap = config?.variantsCache
            val fromConfig = if (categoryId != null && cacheMap != null) {
                cacheMap[categoryId]
            } else null

            // An empty config list counts as missing and falls through, while a ContentManager
            // list is returned even when empty.
            if (!fromConfig.isNullOrEmpty()) return fromConfig.toList()

            // Fallback: ContentManager variants
            val data = ContentManager.FACTORY.supply().getData()
            val filtered = data?.homeVariantsByCategory?.get(key)
            if (filtered != null) return filtered.toList()
        } catch (e: Exception) {
        }
        return null
    }

    // ================================================================
    // Categories — suspend fetch (via ContentManager)
    // ================================================================

    /**
     * Fetch homepage overview (categories).
     */
    suspend fun fetchHomepageOverview(forceRefresh: Boolean = false): List<HomeOverview> =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            val cached = cachedCategories
            // forceRefresh skips this check, but the fresh result still replaces the cache.
            if (!forceRefresh && cached != null && now - cachedCategoriesTime < CATEGORIES_TTL_MS) {
                return@withContext cached
            }

            val manager = ContentManager.FACTORY.supply() as ContentManager
            // Unlike getSortedVariants, a null result becomes an empty list and is cached for the
            // full TTL.
            val result = manager.getHomepageOverviewSync(forceRefresh) ?: emptyList()
            cachedCategories = result
            cachedCategoriesTime = now
            result
        }

    // ================================================================
    // Variants — suspend fetch (via ContentManager)
    // ================================================================

    /**
     * Fetch all application variants.
     */
    suspend fun fetchHomepageVariants(forceRefresh: Boolean = false): List<HomeVariant> =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            val cached = cachedVariants
            if (!forceRefresh && cached != null && now - cachedVariantsTime < VARIANTS_TTL_MS) {
                return@withContext cached
            }

            val manager = ContentManager.FACTORY.supply() as ContentManager
            // The flag is inverted, so a forced refresh passes false and a normal call passes
            // true.
            val result = manager.getHomepageVariants(!forceRefresh)
            cachedVariants = result
            cachedVariantsTime = now
            result
        }

    // ================================================================
    // Cache management
    // ================================================================

    fun clearCategoriesCache() {
        // Clearing the list alone forces a refetch, since every cache check requires a non-null
        // list.
        cachedCategories = null
        cachedCategoriesTime = 0L
    }

    fun clearVariantsCache() {
        cachedVariants = null
        cachedVariantsTime = 0L
    }

    /** Sentinel key for "all categories" in the per-category variant map. */
    const val ALL_CATEGORIES_KEY = "__all_categories__"
}
