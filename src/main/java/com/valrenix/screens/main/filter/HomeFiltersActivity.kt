/*
 * Shows the home categories as a selectable list and returns the chosen one to the calling
 * activity as a result. onCreate shows the loading view and calls loadData, which reads category
 * stats and fetches the favorite category if it is not yet known, then hands off to startDataLoad.
 * That renders at once from the companion's sharedCategories and, only when that list is empty,
 * fetches it on an IO coroutine and renders again. Each render rebuilds the adapter with a
 * CategoryClickListener that writes selectedCategory and userInteracted back into the activity,
 * and the apply button turns that selection into the result intent.
 */
package com.valrenix.screens.main.filter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.async.ResultHandler
import com.dalrovia.commons.extensions.onUiThread as c0
import com.dalrovia.commons.extensions.recordException as q0
import com.dalrovia.commons.extensions.execute as v
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.HomeRepository
import com.valrenix.screens.main.HomeBaseActivity
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import filteritem.FilterCategory
import app.filter.FilterAdapter
import app.filter.FilterItemClickListener
import home.HomeOverview
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.onboarding.OnboardingCategory

class HomeFiltersActivity : HomeBaseActivity() {

    private val logTag8: String = "HomeFiltersActivity ::"

    /**
     * Set from the selection at the first click, and again at each later click while it is still
     * null. finishWithResult compares it with the final selection to decide whether the caller
     * must reload.
     */
    private var originalCategory: HomeOverview? = null
    private var selectedCategory: HomeOverview? = null

    /**
     * Stays false until any list item is clicked. Both the apply button state and onApplyClicked
     * depend on it, so closing without a click returns no result.
     */
    private var userInteracted: Boolean = false

    private val isUserInteracted: Boolean
        get() = userInteracted

    private var closeButton: LinearLayout? = null
    private var applyButton: LinearLayout? = null
    private var titleView: TextView? = null

    private var loadingView: LinearLayout? = null

    /**
     * Once set by fetchFavoriteCategory, later calls to loadData skip that fetch. It is passed to
     * the adapter as filterCategory.
     */
    private var filterCategory: OnboardingCategory? = null
    private var categories: List<HomeOverview>? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_home_filters)

        closeButton = findViewById(R.id.close_button)
        loadingView = findViewById(R.id.loading_view)
        applyButton = findViewById(R.id.apply_button)
        titleView = findViewById(com.valrenix.design.R.id.title_text)

        closeButton?.setOnClickListener { view -> onBackClicked(this, view) }

        applyButton?.setOnClickListener { view -> onApplyClicked(this, view) }

        titleView?.text = getString(localization.R.string.filters)

        loadingView?.apply { visibility = View.VISIBLE }

        // onLoadError is supplied as the lambda that takes an error. It records the throwable with
        // q0 and then closes the screen.
        v({ err -> onLoadError(this, err) }) { loadData("mainTag onCreate :: Get data ::") }
    }

    override fun onResume() {

        super.onResume()

        // Re-applied on every resume so the button again matches userInteracted.
        updateApplyButton()
    }

    fun updateApplyButton() {

        applyButton?.apply {
            isEnabled = isUserInteracted
        }
    }

    private fun loadData(tag: String) {

        val categoriesStats = getOnboardingCategoriesStats(true, "HomeFiltersActivity.onCreate")

        c0(this) {

            if (filterCategory != null) {

                startDataLoad(categoriesStats, tag)
            }

            // When no favorite category is known yet, it is fetched first. A failed fetch still
            // continues the load, with filterCategory left null.
            if (filterCategory == null) {

                fetchFavoriteCategory(
                    object : ResultHandler<OnboardingCategory> {

                        override fun onError(error: Throwable) {

                            Console.error("$tag FAILED: ${error.message}")

                            startDataLoad(categoriesStats, tag)
                        }

                        override fun onSuccess(item: OnboardingCategory) {

                            this@HomeFiltersActivity.filterCategory = item

                            startDataLoad(categoriesStats, tag)
                        }
                    })
            }
        }
    }


    private fun startDataLoad(categoriesStats: Map<UUID, Pair<Int, Int>>, tag: String) {

        // Renders at once from whatever sharedCategories holds. When that list is empty, this
        // first render shows only the clear item.
        renderCategories(filterCategory, categoriesStats)

        Console.log(tag + " START")

        // sharedCategories lives in the companion object, so after one successful fetch, later
        // instances skip the network call and take the else branch.
        if (sharedCategories.isEmpty()) {

            CoroutineScope(Dispatchers.IO).launch {

                try {

                    val items = HomeRepository.fetchHomepageOverview()

                    c0(this@HomeFiltersActivity) {

                        loadingView?.apply { visibility = View.GONE }

                        Console.log(tag + " END")

                        // A null result keeps the old list, but the loading view is still hidden
                        // and the list is still rendered.
                        if (items != null) {

                            sharedCategories.clear()
                            sharedCategories.addAll(items)
                        }

                        renderCategories(filterCategory, categoriesStats)
                    }

                } catch (e: Exception) {
                    Console.error("$tag FAILED", e)

                    // On failure only the loading view is hidden. The earlier render, possibly
                    // holding just the clear item, stays on screen.
                    c0(this@HomeFiltersActivity) {
                        loadingView?.apply { visibility = View.GONE }
                    }
                }
            }

        } else {

            c0(this@HomeFiltersActivity) {
                // Hide the loading view
                loadingView?.apply { visibility = View.GONE }

                // Now render categories
                renderCategories(filterCategory, categoriesStats)
            }
        }
    }

    /**
     * Builds the adapter items from the categories and their statistics,
     * followed by the item that clears the selection.
     */
    private fun buildAdapterItems(
        categories: List<HomeOverview>,
        categoriesStats: Map<UUID, Pair<Int, Int>>,
    ): List<FilterCategory> {
        val items = mutableListOf<FilterCategory>()
        categories.forEach { category ->
            items.add(
                FilterCategory(
                    ITEM_TYPE_CATEGORY,
                    category,
                    categoriesStats[category.id]
                )
            )
        }
        // Add "Clear Selection" button as last item
        items.add(FilterCategory(ITEM_TYPE_CLEAR, null, null))

        return items
    }

    private fun renderCategories(
        category: OnboardingCategory?,
        categoriesStats: Map<UUID, Pair<Int, Int>>
    ) {

        // Each render builds a fresh adapter and listener over the same new item list, so click
        // positions always index the list the adapter shows.
        c0(this) { setupRecycler(this, categoriesStats, category) }

    }

    companion object HomeFiltersCompanion {

        const val EXTRA_CATEGORY_KEY = "CATEGORY_KEY"

        const val EXTRA_CATEGORY_TITLE_KEY = "CATEGORY_TITLE_KEY"

        const val EXTRA_CATEGORY_CHANGED = "CATEGORY_CHANGED"

        const val EXTRA_RELOAD_CURRENT_ITEM = "RELOAD_CURRENT_ITEM"

        const val EXTRA_RECOMMENDED_UUID = "RECOMMENDED_UUID"

        const val ITEM_TYPE_CATEGORY = 1

        const val ITEM_TYPE_CLEAR = 2

        val sharedCategories = CopyOnWriteArrayList<HomeOverview>()

        private fun onBackClicked(activity: HomeFiltersActivity, v: View) {

            activity.navigateBack()
        }

        private fun onApplyClicked(activity: HomeFiltersActivity, v: View) {

            // Does nothing before the first item click, matching the disabled button.
            if (activity.isUserInteracted) {

                if (activity.selectedCategory != null) {

                    val intent = Intent()

                    // The selected category's id goes out as a string, together with its name as
                    // the title.
                    intent.putExtra(EXTRA_CATEGORY_KEY, activity.selectedCategory?.id.toString())
                    intent.putExtra(EXTRA_CATEGORY_TITLE_KEY, activity.selectedCategory?.name)

                    finishWithResult(activity, intent)

                    return
                }

                // A null selection, from the clear item or an invalid position, is returned as the
                // recommended choice. The constant EXTRA_RECOMMENDED_UUID itself goes in as the
                // category value, with the localized recommended title.
                val intent = Intent()

                intent.putExtra(EXTRA_CATEGORY_KEY, EXTRA_RECOMMENDED_UUID)
                intent.putExtra(
                    EXTRA_CATEGORY_TITLE_KEY,
                    activity.getString(localization.R.string.recommended)
                )

                finishWithResult(activity, intent)
            }
        }

        private fun finishWithResult(activity: HomeFiltersActivity, intent: Intent) {

            val originalId = activity.originalCategory?.id

            // Clicking A then B sets the reload flag and resets HomeVariantsAdapter, because
            // originalCategory holds A. Clicking only A, or A twice, does not. If every click so
            // far was on the clear item, originalId is null and this is skipped.
            if (originalId != null && originalId != activity.selectedCategory?.id) {

                Console.log(
                    "${activity.logTag8} Category has changed from '${activity.originalCategory?.name}' to '${activity.selectedCategory?.name}'"
                )
                intent.putExtra(EXTRA_RELOAD_CURRENT_ITEM, true)
                HomeVariantsAdapter.resetState()
            }

            // Set on every applied result, whether or not the reload flag was added.
            intent.putExtra(EXTRA_CATEGORY_CHANGED, true)

            activity.setResult(Activity.RESULT_OK, intent)

            activity.finish()
        }

        private fun onLoadError(activity: HomeFiltersActivity, t: Throwable) {

            q0(t)

            c0(activity) { finishActivity(activity) }
        }

        private fun finishActivity(activity: HomeFiltersActivity) {

            activity.finish()
        }

        private fun setupRecycler(
            activity: HomeFiltersActivity,
            categoriesStats: Map<UUID, Pair<Int, Int>>,
            category: OnboardingCategory?
        ) {

            // categories refers to the shared list itself, so later changes to sharedCategories
            // show through it.
            activity.categories = sharedCategories

            val items = activity.buildAdapterItems(sharedCategories, categoriesStats)

            val adapter = FilterAdapter(
                filterCategory = category,
                clickListener = CategoryClickListener(activity, items), currentList = items
            )

            val layoutManager = LinearLayoutManager(activity)

            // If the recycler is missing from the layout, the adapter is built but never attached.
            // The apply button is still refreshed either way.
            activity.findViewById<RecyclerView>(R.id.categories_recycler)?.apply {

                this.layoutManager = layoutManager
                this.adapter = adapter
            }

            activity.updateApplyButton()
        }
    }

    class CategoryClickListener(

        private val activity: HomeFiltersActivity,
        private val adapterItems: List<FilterCategory>

    ) : FilterItemClickListener {

        override fun onItemClick(position: Int) {

            activity.userInteracted = true

            // NO_POSITION, the clear item and any out-of-range position all give null, which
            // onApplyClicked treats as recommended. With three categories, position 3 is the clear
            // item, and position 5 logs a warning.
            activity.selectedCategory = if (position == RecyclerView.NO_POSITION) {

                null

            } else if (position in adapterItems.indices) {

                val item = adapterItems[position]

                if (item.type == ITEM_TYPE_CLEAR) {

                    null

                } else {

                    item.overview
                }
            } else {
                Console.warning(
                    "HomeFiltersActivity :: onItemClick :: Invalid position=$position, adapterItems.size=${adapterItems.size}"
                )

                null
            }

            // Only the first non-null selection is kept as originalCategory.
            if (activity.originalCategory == null) {
                activity.originalCategory = activity.selectedCategory
            }
            activity.updateApplyButton()
        }
    }
}
