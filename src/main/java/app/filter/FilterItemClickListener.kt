package app.filter

/**
 * Told the adapter position of the filter row the user tapped.
 */
fun interface FilterItemClickListener {

    fun onItemClick(position: Int)
}
