/*
 * Pairs each media kind with a numeric id and a string value, and looks kinds up by either one,
 * returning null when none matches.
 */
package com.valrenix.api.models.content

enum class MediaType(val id: Int, val value: String) {
    TEXT(0, ""),
    IMAGE(1, "image"),
    AUDIO(2, "audio");

    companion object {
        fun findById(id: Int): MediaType? = MediaType.values().find {
            it.id == id
        }

        fun findByValue(value: String): MediaType? = MediaType.values().find {
            it.value == value
        }

    }
}
