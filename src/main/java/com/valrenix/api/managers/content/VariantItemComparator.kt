/*
 * Orders playlists ascending by order, as used when sorting each variant's playlists; a null order
 * sorts first.
 */
package com.valrenix.api.managers.content

import com.valrenix.api.models.content.Playlist

class VariantItemComparator : Comparator<Playlist> {

    override fun compare(item1: Playlist, item2: Playlist): Int =
        compareValues(item1.order, item2.order)
}
