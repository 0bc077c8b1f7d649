/*
 * Wraps a list of HomeOverview items for Jackson and Gson. The map constructor first sets an empty
 * list through the no-argument form, then replaces it with one HomeOverview per map in the "items"
 * entry.
 */
package com.valrenix.api.models.content

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import home.HomeOverview
import java.util.concurrent.CopyOnWriteArrayList

data class HomeOverviews(
    @JsonProperty("items")
    @SerializedName("items")
    var items: CopyOnWriteArrayList<HomeOverview>? = null
) {
    constructor() : this(CopyOnWriteArrayList())

    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : this() {
        // A missing "items" key or a non-list value throws at the cast. An empty list gives an
        // empty items list.
        items = fromMaps(
            what = treeMap["items"] as ArrayList<LinkedTreeMap<String, Any>>
        )
    }

    companion object {
        fun fromMaps(what: ArrayList<LinkedTreeMap<String, Any>>): CopyOnWriteArrayList<HomeOverview> {
            val ret = CopyOnWriteArrayList<HomeOverview>()
            for (entry in what) {
                ret.add(HomeOverview(entry))
            }
            return ret
        }
    }
}
