/*
 * Orders stories ascending by order, with a null order sorting first.
 */
package com.valrenix.api.managers.content

import com.valrenix.api.models.content.Story

internal class ItemOrderComparator : Comparator<Story> {

    override fun compare(a: Story, b: Story): Int {

        return compareValues(a.order, b.order)
    }
}
