package com.valrenix.api.managers.content

import home.HomeVariant

class HomeVariantComparator : Comparator<HomeVariant> {

    /**
     * Ascending by order2. A null order2 sorts first under compareValues.
     */
    override fun compare(o1: HomeVariant, o2: HomeVariant): Int =
        compareValues(o1.order2, o2.order2)
}
