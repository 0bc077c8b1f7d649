package com.valrenix.screens.main.data

import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.content.HomeRepository
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.core.settings.SettingsManager
import com.valrenix.player.MediaStopHelper
import app.onboarding.OnboardingCategory
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Singleton cache of onboarding categories and the selected favorite. Favorite settings are keyed
 * per language tag, so each language keeps its own selection.
 */
object CategoriesProvider {

    private const val globalFavoriteNameKey = "favorite_category_name_global"

    interface CategoryListener {
        fun onCategoriesLoaded(categories: List<OnboardingCategory>)
        fun onFavoriteChanged(id: UUID?)
    }

    /**
     * Copy-on-write lets listeners be added or removed while a notification loop is iterating.
     */
    private val listeners: CopyOnWriteArrayList<CategoryListener> = CopyOnWriteArrayList()
    private val ready = AtomicBoolean(false)
    @Volatile
    private var loaded: Boolean = false

    @Volatile
    private var categories: List<OnboardingCategory> = emptyList()
    @Volatile
    private var favoriteId: UUID? = null

    fun getFavoriteId(): UUID? = favoriteId

    /**
     * A null tag and any error both fall back to "en". The result becomes the suffix of every
     * favorite key.
     */
    private fun currentLanguage(): String {
        return try {
            LocaleManager.FACTORY.supply().getLanguageTag() ?: "en"
        } catch (e: Exception) {
            "en"
        }
    }

    private fun findTitleById(id: UUID?): String? {
        if (id == null) return null
        return try {
            categories.firstOrNull { it.id == id }?.title
        } catch (e: Exception) {
            null
        }
    }

    /**
     * For example, "en" gives "favorite_category_id_en".
     */
    private fun favoriteIdKey(lang: String): String = "favorite_category_id_$lang"

    private fun loadFromOnboarding() {
        try {
            // Ensure onboarding is loaded for current language
            try { OnboardingManager.supply().loadData() } catch (e: Exception) { /* ignore */ }

            // toList takes a copy, so clearing config.categories in clearForLanguageChange
            // does not empty the cached list.
            var c = OnboardingManager.supply().getConfiguration()?.categories?.toList() ?: emptyList()

            // If empty, force a reload and fill
            if (c.isEmpty()) {
                Console.log("$tag :: Categories empty after first load, forcing reload")
                Console.log("CATEGORY_DEBUG :: $tag :: Categories empty, forcing OnboardingManager.load()")
                try {
                    OnboardingManager.supply().reset()
                    OnboardingManager.supply().loadData()
                    c = OnboardingManager.supply().getConfiguration()?.categories?.toList() ?: emptyList()
                    Console.log("$tag :: After reload, categories=${c.size}")
                    Console.log("CATEGORY_DEBUG :: $tag :: After reload, categories.size=${c.size}")
                } catch (e: Exception) {
                    Console.error(e)
                    return
                }
            }

            // Ready and loaded are set even when the list is still empty. After that,
            // initializeIfNeeded does nothing and onOnboardingReady only re-resolves the favorite.
            categories = c
            ready.set(true)  // Set ready BEFORE notification
            loaded = true

            Console.log("$tag :: Ready (from onboarding) :: categories=${c.size}")

            // Preselect favorite for current language once categories are available
            resolveFavorite()

            // Notify after favorite is resolved
            listeners.forEach {
                val listener: CategoryListener = it

                listener.onCategoriesLoaded(c)
            }

        } catch (e: Exception) {

            // A listener that throws ends the notification loop, and the exception is logged here.
            Console.error(e)
        }
    }

    /**
     * Once loaded, cached categories are not refreshed here. Only clearForLanguageChange or
     * clearOnLogout brings back a full reload.
     */
    fun onOnboardingReady() {
        // Fired when onboarding is ready; update cached categories safely
        if (loaded && ready.get()) {

            Console.log("$tag :: onOnboardingReadyBroadcast :: already handled; resolving favorite only")

            // Already loaded, just resolve favorite for current language
            resolveFavorite()

        } else {

            loadFromOnboarding()
        }
    }

    /**
     * Save current language's category selection to persistent storage
     */
    fun saveCurrentCategory() {
        try {
            val lang = currentLanguage()
            val cur = favoriteId
            val settings = SettingsManager.supply()
            // resolveFavorite looks up the name key before the ID key, so the name is stored when
            // one is known.
            if (cur != null) {
                // Prefer saving by name over ID
                val curCategory = categories.find { it.id == cur }
                if (curCategory != null) {
                    val name = curCategory.name
                    if (!name.isNullOrEmpty()) {
                        settings.putValue("favorite_category_name_$lang", name)
                        settings.putValue(favoriteTitleKey(lang), curCategory.title ?: "")
                        Console.log("$tag :: Saved current category name for language $lang: $name (${curCategory.title})")
                    } else {
                        // Fallback: save by ID if no name available
                        settings.putValue(favoriteIdKey(lang), cur.toString())
                        Console.log("$tag :: Saved current category ID for language $lang: $cur")
                    }
                } else {
                    // Fallback: save by ID if category not found
                    settings.putValue(favoriteIdKey(lang), cur.toString())
                    Console.log("$tag :: Saved current category ID for language $lang: $cur")
                }
            } else {
                // Save empty to indicate "All categories" for this language
                settings.putValue("favorite_category_name_$lang", "")
                settings.putValue(favoriteIdKey(lang), "")
                settings.putValue(favoriteTitleKey(lang), "")
                Console.log("$tag :: Cleared category settings for language $lang (all categories mode)")
            }
        } catch (e: Exception) {
            Console.error("$tag :: Error saving current category for language", e)
        }
    }

    /**
     * Mark the language change as complete
     */
    fun markLanguageChangeComplete() {
        try {
            val settings = SettingsManager.supply()
            settings.putValue("language_change_in_progress", false)
            Console.log("$tag :: Language change marked as complete")
        } catch (e: Exception) {
            // Ignore settings errors
        }
    }

    /**
     * Clear all category-related data when language changes
     */
    fun clearForLanguageChange() {
        // Persisted per-language favorites are left untouched. Only in-memory state and content
        // caches are reset.
        try {
            // Stop any currently playing media
            MediaStopHelper.stopOnLanguageChange(null)

            try {
                // Mark language change in progress to preserve per-language favorites
                val settings = SettingsManager.supply()

                // While this flag is true, resolveFavorite skips the backend favorite. It resets
                // the flag through markLanguageChangeComplete.
                settings.putValue("language_change_in_progress", true)

                Console.log("$tag :: Marked language change in progress - per-language favorites will be preserved")
            } catch (e: Exception) {
                // Ignore settings errors
            }
            try {
                // Clear onboarding cache for categories
                val config = OnboardingManager.supply().getConfiguration()

                if (config != null) {

                    config.categories.clear()
                    config.variantsCache?.clear()
                    config.categoriesStats.clear()

                    OnboardingManager.supply().saveConfiguration(config)

                }

            } catch (e: Exception) {
                // Ignore onboarding errors
            }
            try {
                // Clear HomeRepository caches
                HomeRepository.clearCategoriesCache()

            } catch (e: Exception) {
                // Ignore cache errors
            }
            try {
                // Clear HomeRepository caches
                HomeRepository.clearVariantsCache()

            } catch (e: Exception) {
                // Ignore cache errors
            }
            try {
                // Reset ContentManager
                ContentManager.FACTORY.supply().reset()

            } catch (e: Exception) {
                // Ignore content manager errors
            }
            // Clear local cached state after context reset above
            ready.set(false)
            // Listeners are not notified here. They keep the old favorite until a reload runs
            // resolveFavorite.
            categories = emptyList()
            favoriteId = null
            loaded = false

            Console.log("$tag :: Cleared on language change - each language will maintain separate favorites")
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Clear all category-related data on logout or account switch.
     * Resets caches and removes persisted favorite preferences.
     */
    fun clearOnLogout() {
        try {
            // Reset in-memory state first
            favoriteId = null
            categories = emptyList()
            ready.set(false)
            loaded = false

            // Remove persisted favorites safely (per-language and global name)
            try {
                val settings = SettingsManager.supply()
                val keys = try {
                    // Only keys present in userValues are found. The global name key is written
                    // explicitly below for that reason.
                    settings.obtain()?.userValues?.keys?.toList() ?: emptyList<String>()
                } catch (_: Exception) { emptyList<String>() }

                val toClear = keys.filter { k ->
                    k.startsWith("favorite_category_id_") ||
                    k.startsWith("favorite_category_title_") ||
                    k.startsWith("favorite_category_name_")
                }

                // Keys are blanked rather than removed, so afterwards each name key exists with an
                // empty value.
                toClear.forEach { k -> settings.putValue(k, "") }

                settings.putValue(globalFavoriteNameKey, "")

            } catch (e: Exception) {

                Console.error("$tag :: Failed clearing favorite settings on logout", e)
            }

            // Notify listeners so UI can unset chips
            listeners.forEach {
                val listener: CategoryListener = it

                listener.onFavoriteChanged(null)
            }

            Console.log("$tag :: Cleared all favorite data on logout")

        } catch (e: Exception) {

            Console.error("$tag :: Error clearing data on logout", e)
        }
    }

    /**
     * Returns the cached title when there is one. Otherwise it returns the saved favorite title
     * for the current language, which is not tied to this id, or "" on error.
     */
    fun getCategoryTitle(id: UUID?): String? {
        if (id == null) return null
        val title = findTitleById(id)
        if (!title.isNullOrEmpty()) return title
        // Fallback to saved title for current language
        return try {
            val lang = currentLanguage()
            val mem = SettingsManager.supply().getValue(favoriteTitleKey(lang), "")
            mem
        } catch (e: Exception) { "" }
    }

    fun hasCategory(id: UUID?): Boolean {
        if (id == null) return false
        return try {
            categories.any { it.id.toString().equals(id.toString(), ignoreCase = true) }
        } catch (e: Exception) { false }
    }

    val isReady: Boolean
        get() = ready.get()

    /**
     * Does nothing while OnboardingManager reports isLoading. In that case ready stays false until
     * a later call.
     */
    fun initializeIfNeeded() {
        if (!ready.get()) {
            try {
                if (OnboardingManager.supply().isLoading().not()) {
                    Console.log("$tag :: initializeIfNeeded -> fillFromOnboarding")
                    loadFromOnboarding()
                }
            } catch (_: Exception) { /* ignore */ }
        }
    }

    fun addListener(listener: CategoryListener) {
        listeners.add(listener)
        Console.log("$tag :: addListener :: ready=${ready.get()} fav=$favoriteId")
        // Replays current state to the new listener: categories only when ready, and the favorite
        // always, even when it is null.
        if (ready.get()) listener.onCategoriesLoaded(categories)
        listener.onFavoriteChanged(favoriteId)
    }
    fun removeListener(listener: CategoryListener) { listeners.remove(listener) }

    fun setFavorite(id: UUID?, source: String = "external") {
        // An unchanged id returns early, so nothing is persisted and no listener is notified.
        if (favoriteId == id) {
            Console.log("$tag :: Favorite unchanged :: id=$id :: source=$source")
            return
        }
        favoriteId = id
        Console.log("$tag :: Favorite set :: id=$id :: source=$source")
        try {
            val settings = SettingsManager.supply()
            val lang = currentLanguage()
            // Null is stored as "". resolveFavorite treats that as having no saved ID.
            settings.putValue(favoriteIdKey(lang), id?.toString() ?: "")
            // Try resolve title to persist BEFORE notifying to prevent flicker
            val title = findTitleById(id) ?: try {
                settings.getValue(favoriteTitleKey(lang), "")
            } catch (_: Exception) { "" }
            // Persist title for immediate name display
            settings.putValue(favoriteTitleKey(lang), title)
        } catch (_: Exception) {}
        listeners.forEach {
            val listener: CategoryListener = it

            listener.onFavoriteChanged(id)
        }
        if (id != null) {

            // The title lookup runs off the caller's thread. resolveTitle may call listeners again
            // from that thread.
            Thread { resolveTitle(id) }.start()
        }
    }

    // Key to persist a human-friendly title of the selected favorite category per language
    private fun favoriteTitleKey(lang: String): String = "favorite_category_title_$lang"

    /**
     * Picks the favorite for the current language in this order: saved name (case-insensitive), an
     * explicitly saved empty name, a saved ID that still exists in the categories, and then the
     * backend user favorite if there is no language change and that ID is in the categories. Any
     * other case ends in null. The zero UUID is also turned into null. It then clears the
     * language-change flag and calls setFavorite.
     */
    private fun resolveFavorite() {
        try {
            val lang = currentLanguage()
            Console.log("CATEGORY_DEBUG :: resolveAndEmitFavorite :: lang=$lang, cachedCategories.size=${categories.size}")

            val settings = SettingsManager.supply()
            var candidate: UUID? = null

            // Try to restore selection by category name (cross-language compatible)
            try {
                // This is a nullable Boolean (null when there are no player settings), hence the
                // comparison with true below.
                val hasNameKey = try {
                    settings.obtain()?.userValues?.containsKey("favorite_category_name_$lang")
                } catch (_: Exception) { false }
                val hasIdKey = try {
                    settings.obtain()?.userValues?.containsKey(favoriteIdKey(lang)) == true
                } catch (_: Exception) { false }
                val savedName = try {
                    settings.getValue("favorite_category_name_$lang", "")
                } catch (_: Exception) { "" }
                Console.log("CATEGORY_DEBUG :: resolveAndEmitFavorite :: savedName='$savedName', hasNameKey=$hasNameKey")
                if (savedName.isNotEmpty()) {
                    // Find category by name (case-insensitive)
                    val foundCategory = categories.find { category ->
                        category.name?.equals(savedName, ignoreCase = true) == true
                    }
                    Console.log("CATEGORY_DEBUG :: resolveAndEmitFavorite :: searching for '$savedName', found: ${foundCategory?.id}")
                    Console.log("CATEGORY_DEBUG :: resolveAndEmitFavorite :: available categories: ${categories.map { "${it.name}(${it.id})" }}")

                    if (foundCategory != null) {
                        candidate = foundCategory.id
                        Console.log("$tag :: Found category by saved name for lang $lang: $savedName -> ${foundCategory.id} (${foundCategory.title})")
                    } else {
                        Console.log("$tag :: Saved category name '$savedName' not found in current categories for lang: $lang")
                        candidate = null
                    }
                } else {

                    // savedName is always empty in this branch. The check only tells an existing
                    // empty key apart from a missing one.
                    if (hasNameKey == true && savedName.isEmpty()) {
                        // Explicit empty name => saved 'All categories' for this language
                        Console.log("$tag :: Found explicitly saved 'all categories' selection for lang: $lang")
                        Console.log("CATEGORY_DEBUG :: resolveAndEmitFavorite :: 'All categories' mode - returning null")
                        // The zero UUID keeps the backend favorite out; it is turned into null below.
                        candidate = UUID(0L, 0L)
                    } else {
                        // Fallback to old ID-based lookup if name is empty AND no explicit empty-name flag
                        val savedId = settings.getValue(favoriteIdKey(lang), "")

                        candidate = if (savedId.isNotEmpty()) {
                            // A malformed saved ID is treated as no saved ID.
                            try { UUID.fromString(savedId) } catch (_: Exception) { null }
                        } else null

                        if (candidate != null) {
                            val savedTitle = try {
                                settings.getValue(favoriteTitleKey(lang), "")
                            } catch (_: Exception) { "" }

                            // Convert both to lowercase for case-insensitive comparison
                            val candidateIdString = candidate!!.toString()
                            val foundCategory = categories.find { category ->
                                category.id.toString().equals(candidateIdString, ignoreCase = true)
                            }

                            // These branches differ only in logging. The candidate is kept
                            // whenever the category is found.
                            if (savedTitle.isNotEmpty() && foundCategory != null) {
                                Console.log("$tag :: Found valid per-language favorite by UUID: $candidate for lang: $lang")
                            } else if (foundCategory != null) {
                                Console.log("$tag :: Found per-language favorite ID but no title: $candidate for lang: $lang")
                            } else {
                                Console.log("$tag :: Per-language favorite not found in current categories: $candidate for lang: $lang (searched case-insensitive)")
                                Console.log("$tag :: Available categories: ${categories.map { "${it.id} (${it.title}) [${it.name}]" }}")
                                // A saved ID that is missing from the current language's
                                // categories is discarded.
                                candidate = null
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                candidate = null
            }

            // Only use backend/global favorite if:
            // 1. No per-language favorite was found AND
            // 2. This is likely initial app setup (not language change)
            var backendFavorite: UUID? = null
            if (candidate == null) {
                // Check if a language change is in progress
                val isLanguageChange = try {
                    settings.getValue("language_change_in_progress", false)
                } catch (_: Exception) { false }

                if (!isLanguageChange) {
                    val user = try { UserManager.supply().getUser("CategoriesProvider.resolve", true) } catch (_: Exception) { null }
                    backendFavorite = try {
                        user?.yunoFavoriteCategory?.let { UUID.fromString(it) }
                    } catch (_: Exception) { null }

                    if (backendFavorite != null) {
                        // Validate that backend favorite exists in current language categories
                        val backendIdString = backendFavorite.toString()
                        // Compared as strings ignoring case, as in hasCategory.
                        val foundInCurrentLang = categories.any { category ->
                            category.id.toString().equals(backendIdString, ignoreCase = true)
                        }
                        if (foundInCurrentLang) {
                            Console.log("$tag :: Using backend favorite for initial setup: $backendFavorite for lang: $lang")
                            candidate = backendFavorite
                        } else {
                            Console.log("$tag :: Backend favorite $backendFavorite not found in current categories for lang: $lang")
                        }
                    }
                } else {
                    Console.log("$tag :: Language change detected, not using backend favorite - maintaining separate per-language favorites")
                }
            }

            try {
                // Respect explicit 'All categories' selection (stored as zero UUID)
                val zeroId = UUID.fromString("00000000-0000-0000-0000-000000000000")
                if (candidate == zeroId) {
                    Console.log("$tag :: Restoring explicitly saved 'all categories' selection for lang: $lang")
                    candidate = null
                } else {
                    Console.log("$tag :: Using candidate: $candidate for lang: $lang")
                }
            } catch (_: Exception) { }

            // Always set the candidate as favorite (even if null = "all categories")
            // Mark language change as complete since we've processed it
            val isLanguageChange = try {
                settings.getValue("language_change_in_progress", false)
            } catch (_: Exception) { false }

            if (isLanguageChange) {
                try { markLanguageChangeComplete() } catch (_: Exception) { }
            }

            setFavorite(candidate, "resolve_lang_$lang")
        } catch (_: Exception) { }
    }

    // Resolve title for favorite id in background and persist it
    private fun resolveTitle(id: UUID?) {
        try {

            Console.log("$tag :: Resolve title background for id=$id")

            // Fetched from OnboardingManager rather than the cache, so a title can be found even
            // if the cached list does not contain this id.
            val cat = OnboardingManager.supply().getOnboardingCategory2(id ?: return, true)
            val title = cat.title ?: ""
            val name = cat.name ?: ""
            if (id != favoriteId) return
            if (title.isNotEmpty()) {
                try {
                    val settings = SettingsManager.supply()
                    val lang = currentLanguage()
                    settings.putValue(favoriteTitleKey(lang), title)
                } catch (_: Exception) {}
                Console.log("$tag :: Resolved title='$title' for id=$id")
                // Listeners get onFavoriteChanged with the same id a second time, and only when a
                // non-empty title was found, so they can show the title.
                listeners.forEach {
                    val listener: CategoryListener = it

                    listener.onFavoriteChanged(id)
                }
            }
            if (name.isNotEmpty()) {
                // Stored under the language-independent key, unlike the per-language keys.
                SettingsManager.supply().putValue(globalFavoriteNameKey, name)
            }
        } catch (_: Exception) { }
    }

    private val tag: String
        get() {
            return "CategoriesProvider"
        }
}
