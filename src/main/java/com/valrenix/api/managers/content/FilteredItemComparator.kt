/*
 * Orders playlists ascending by order using compareValues, which places a null order first.
 */
package com.valrenix.api.managers.content

import com.valrenix.api.models.content.Playlist

class FilteredItemComparator : Comparator<Playlist> {

    override fun compare(item1: Playlist, item2: Playlist): Int =
        compareValues(item1.order, item2.order)
}
