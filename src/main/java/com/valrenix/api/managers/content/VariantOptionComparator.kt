/*
 * Orders stories ascending by order, as used for each playlist's stories; a null order sorts
 * first.
 */
package com.valrenix.api.managers.content

import com.valrenix.api.models.content.Story

class VariantOptionComparator : Comparator<Story> {

    override fun compare(option1: Story, option2: Story): Int =
        compareValues(option1.order, option2.order)
}
