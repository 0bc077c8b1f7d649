/*
 * Home list item of view type 1 with a title and optional subtitle; its id is the position passed
 * in.
 */
package com.valrenix.screens.main.adapter.home

class HeaderItem(
    private val position: Int,
    val subtitle: String?,
    val title: String
) : HomeItem {
    override fun getId(): Int = position

    override fun type(): Int {
        return 1
    }
}
