/*
 * Holds at most one home-screen payload in memory for whichever caller takes it first. store
 * replaces the held value (null empties it), consume hands it out and empties the slot in one
 * atomic step, and isFresh only reads it.
 */
package com.valrenix.screens.main.data

import com.dalrovia.commons.logging.Console
import com.valrenix.screens.main.adapter.home.HomeItem
import home.HomeVariant
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

object StartupHomeCache {
    data class HomePayload(
        val categoryId: UUID?,
        val variants: List<HomeVariant>,
        val displayItems: List<HomeItem>? = null,
        val currentStoryId: UUID? = null,
        val targetScrollPosition: Int? = null,
        val scrollOffset: Int = 0,
        val createdAt: Long = System.currentTimeMillis()
    )

    /**
     * Because consume uses getAndSet, two callers can never both receive the same payload.
     */
    private val cache = AtomicReference<HomePayload?>(null)

    fun store(payload: HomePayload?) {

        Console.log("StartupHomeCache :: STORE called - payload=${if (payload != null) "NOT NULL (variants=${payload.variants.size}, categoryId=${payload.categoryId}, currentStoryId=${payload.currentStoryId}, targetScrollPosition=${payload.targetScrollPosition}, scrollOffset=${payload.scrollOffset})" else "NULL"}")
        cache.set(payload)
        Console.log("StartupHomeCache :: STORE completed - cache now contains: ${if (cache.get() != null) "DATA" else "NULL"}")
    }

    fun consume(): HomePayload? {

        val value = cache.getAndSet(null)
        Console.log("StartupHomeCache :: CONSUME called - returning: ${
            if (value != null) 
                "NOT NULL (variants=${value.variants.size}, categoryId=${value.categoryId}, currentStoryId=${value.currentStoryId}, targetScrollPosition=${value.targetScrollPosition}, scrollOffset=${value.scrollOffset})" 
            else 
                "NULL"
        }")
        return value
    }

    fun clear() {

        Console.log("StartupHomeCache :: CLEAR called")
        cache.set(null)
    }

    fun isFresh(maxAgeMs: Long = 30_000L): Boolean {

        val payload = cache.get() ?: return false
        // Age counts from createdAt, which is fixed when the payload is built, not when it is
        // stored. With the default 30000 ms, a payload built at 1000 is fresh at 30999 and stale
        // at 31000.
        return System.currentTimeMillis() - payload.createdAt < maxAgeMs
    }
}
