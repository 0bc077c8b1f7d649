/*
 * Orders playlists ascending by order, with a null order sorting first.
 */
package com.valrenix.api.managers.content

import com.valrenix.api.models.content.Playlist

internal class VariantOrderComparator : Comparator<Playlist> {

    override fun compare(a: Playlist, b: Playlist): Int {

        return compareValues(a.order, b.order)
    }
}
