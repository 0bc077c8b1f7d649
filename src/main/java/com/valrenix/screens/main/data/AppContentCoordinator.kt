package com.valrenix.screens.main.data

import app.onboarding.OnboardingCategory
import com.dalrovia.commons.logging.Console
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Startup/refresh coordinator for content-loading flows.
 *
 * Responsibilities:
 * - Decide whether to show cached homepage first or force a fresh load.
 * - Wait for categories readiness (event-driven) before selecting category and loading homepage.
 *
 * Semantic operations go through Delegate.
 */
object AppContentCoordinator {

    /**
     * Operations the coordinator drives. The coordinator only decides their order and arguments.
     */
    interface Delegate {

        fun setCurrentCategory(categoryId: UUID?)
        fun setTitleFor(categoryId: UUID?)

        fun loadHomepage(forceFresh: Boolean)
        fun showCachedHomepageIfAny()
        fun fetchFavoriteId(callback: (UUID?) -> Unit)
    }

    /**
     * While true, further startOnAppLaunch or refresh calls return without doing anything. It is
     * set in startInternal and cleared once proceedWithResolution has called the delegate.
     */
    private val running = AtomicBoolean(false)

    fun startOnAppLaunch(delegate: Delegate) {

        Console.log("DEBUG_TEST :: AppContentCoordinator.startOnAppLaunch() - called")

        startInternal(false, delegate)
    }

    fun refresh(delegate: Delegate) {

        // This runs before the running check, so the selection is cleared even when the start
        // below is skipped. Delegate exceptions are swallowed so the reload still starts.
        try {
            // Reset to "all" during refresh; once categories are ready, the saved favorite is applied
            delegate.setCurrentCategory(null)

        } catch (e: Exception) {

            // Ignored
        }

        startInternal(true, delegate)
    }

    private fun startInternal(forceFreshContent: Boolean, delegate: Delegate) {

        Console.log("DEBUG_TEST :: AppContentCoordinator.startInternal() - forceFresh=$forceFreshContent")

        // Prevent overlapping runs; we will attach a single one-time listener if not ready.
        if (!running.compareAndSet(false, true)) {

            Console.log("AppContentCoordinator :: start skipped, already running")

            Console.log("DEBUG_TEST :: AppContentCoordinator.startInternal() - already running, skipping")

            return
        }

        Console.log("AppContentCoordinator :: START :: forceFresh=$forceFreshContent")

        Console.log("DEBUG_TEST :: AppContentCoordinator.startInternal() - STARTING with forceFresh=$forceFreshContent")

        Console.log("AppContentCoordinator :: Categories ready? ${CategoriesProvider.isReady}")

        // When categories are ready, resolution runs right away on the calling thread.
        if (CategoriesProvider.isReady) {

            // Categories are ready - get favorite synchronously and proceed
            onCategoriesReady(forceFreshContent, delegate)

        } else {

            // Categories not ready - initialize and wait
            CategoriesProvider.initializeIfNeeded()

            Console.log("AppContentCoordinator :: Waiting for CategoriesProvider.onReady ...")

            // Attach listener; flag stays set until we consume or make running=false
            val oneTimeListener = object :

                CategoriesProvider.CategoryListener {

                override fun onCategoriesLoaded(categories: List<OnboardingCategory>) {

                    Console.log("AppContentCoordinator :: onReady received :: size=${categories.size}")

                    // Removed first so later category loads do not start another resolution.
                    // running stays true until this fires.
                    CategoriesProvider.removeListener(this)

                    onCategoriesReady(forceFreshContent, delegate)
                }

                override fun onFavoriteChanged(uuid: UUID?) {

                    // Not needed here
                }
            }

            CategoriesProvider.addListener(oneTimeListener)
        }
    }

    private fun onCategoriesReady(forceFreshContent: Boolean, delegate: Delegate) {

        Console.log("AppContentCoordinator :: Categories ready :: forceFresh=$forceFreshContent")

        Console.log("DEBUG_TEST :: AppContentCoordinator.onCategoriesReady() - forceFresh=$forceFreshContent")

        // Read only after categories are ready, so the favorite reflects the loaded categories.
        val favoriteId = CategoriesProvider.getFavoriteId()

        Console.log("AppContentCoordinator :: Got favorite synchronously: $favoriteId")

        Console.log("CATEGORY_DEBUG :: AppContentCoordinator :: Got favorite synchronously: $favoriteId")

        proceedWithResolution(favoriteId, forceFreshContent, delegate)
    }

    private fun proceedWithResolution(
        favoriteId: UUID?,
        forceFreshContent: Boolean,
        delegate: Delegate
    ) {
        Console.log("AppContentCoordinator :: Proceeding with resolution - favoriteId=$favoriteId, forceFresh=$forceFreshContent")

        Console.log("CATEGORY_DEBUG :: AppContentCoordinator :: proceedWithResolution - favoriteId=$favoriteId")

        try {
            if (favoriteId == null) {
                // No favorite: use "All categories" mode (null means no category filter)
                Console.log("AppContentCoordinator :: Using 'all categories' mode")

                delegate.setCurrentCategory(null)
                delegate.setTitleFor(null)

                // Mark language change as complete for force-fresh loads
                if (forceFreshContent) {
                    CategoriesProvider.markLanguageChangeComplete()
                }

                // The cached page is shown before the load is requested. A forced refresh skips it.
                if (!forceFreshContent) {
                    delegate.showCachedHomepageIfAny()
                }

                delegate.loadHomepage(forceFreshContent)
                return
            }

            // Favorite exists: use it
            Console.log("AppContentCoordinator :: Using resolved category: $favoriteId")

            proceedWith2(favoriteId, forceFreshContent, delegate)

        } finally {
            // Reset running flag since execution is complete (though other callbacks may remain active)
            running.set(false)
        }
    }

    private fun proceedWith2(
        finalFavoriteId: UUID?,
        forceFreshContent: Boolean,
        delegate: Delegate
    ) {
        Console.log("AppContentCoordinator :: proceedWith() - favoriteId=$finalFavoriteId, forceFresh=$forceFreshContent")

        Console.log("DEBUG_TEST :: AppContentCoordinator.proceedWith() - favoriteId=$finalFavoriteId, forceFresh=$forceFreshContent")

        delegate.setCurrentCategory(finalFavoriteId)
        delegate.setTitleFor(finalFavoriteId)

        // Mark language change as complete for force-fresh loads
        if (forceFreshContent) {

            // The no-favorite path in proceedWithResolution marks the language change complete
            // in the same way.
            CategoriesProvider.markLanguageChangeComplete()
        }

        if (!forceFreshContent) {

            Console.log("AppContentCoordinator :: showCachedHomepageIfAny()")

            Console.log("DEBUG_TEST :: AppContentCoordinator.proceedWith() - calling delegate.showCachedHomepageIfAny()")

            delegate.showCachedHomepageIfAny()

            Console.log("AppContentCoordinator :: loadHomepage(forceFresh=false)")

            Console.log("DEBUG_TEST :: AppContentCoordinator.proceedWith() - calling delegate.loadHomepage(forceFresh=false)")

            delegate.loadHomepage(false)

        } else {

            Console.log("AppContentCoordinator :: loadHomepage(forceFresh=true)")

            Console.log("DEBUG_TEST :: AppContentCoordinator.proceedWith() - calling delegate.loadHomepage(forceFresh=true)")

            delegate.loadHomepage(true)
        }
    }
}
