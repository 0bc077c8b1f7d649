package com.valrenix.api.managers.content

import home.HomeVariant

class FilteredVariantComparator : Comparator<HomeVariant> {

    /**
     * Ascending by order. A null order sorts first under compareValues.
     */
    override fun compare(o1: HomeVariant, o2: HomeVariant): Int =
        compareValues(o1.order, o2.order)
}
