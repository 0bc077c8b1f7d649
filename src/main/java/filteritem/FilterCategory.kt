package filteritem

import home.HomeOverview

/**
 * A row of the home filter list: a category with its (completed, total) counts, or the row that
 * clears the choice.
 */
data class FilterCategory(
    val type: Int,
    val overview: HomeOverview?,
    val stats: Pair<Int, Int>?
)
