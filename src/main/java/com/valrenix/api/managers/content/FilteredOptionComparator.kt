/*
 * Orders stories ascending by order; compareValues places a null order first.
 */
package com.valrenix.api.managers.content

import com.valrenix.api.models.content.Story

class FilteredOptionComparator : Comparator<Story> {

    override fun compare(option1: Story, option2: Story): Int =
        compareValues(option1.order, option2.order)
}
