package com.valrenix.screens.main.adapter.home

/**
 * Type 1 is this item's view type in the home list and must stay distinct from the other HomeItem
 * types.
 */
class HeaderItem(
    override val id: Int,
    val subtitle: String?,
    val titleSection: String
) : HomeItem {
    override fun type(): Int {
        return 1
    }
}
