package com.dalrovia.commons.persistance

import java.util.UUID

/**
 * Conversions for values read back from stored JSON, where Gson gives plain strings.
 */
object Persistence {

    @JvmStatic
    fun toUuidList(values: List<String>): List<UUID> = values.map { UUID.fromString(it) }
}
