package com.valrenix.api.managers.content

import home.HomeOverview

class HomeOverviewComparator : Comparator<HomeOverview> {

    /**
     * Ascending by order. compareValues puts null before any value.
     */
    override fun compare(o1: HomeOverview, o2: HomeOverview): Int =
        compareValues(o1.order, o2.order)
}
