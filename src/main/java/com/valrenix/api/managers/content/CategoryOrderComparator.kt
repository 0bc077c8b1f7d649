package com.valrenix.api.managers.content

import home.HomeVariant

internal class CategoryOrderComparator : Comparator<HomeVariant> {

    override fun compare(
        variant1: HomeVariant,
        variant2: HomeVariant

    ): Int {

        // Ascending by order; compareValues sorts null orders before any value.
        return compareValues(variant1.order, variant2.order)
    }
}
