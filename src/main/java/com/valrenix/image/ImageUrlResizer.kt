/*
 * Adds w and h query parameters from an ImageSize to an image URL, keeping any already present,
 * and returns the input unchanged when it is null, blank or the rebuild throws.
 */
package com.valrenix.image

import android.net.Uri

object ImageUrlResizer {

    fun withSize(s: String?, imageSize: ImageSize): String? {
        if (s.isNullOrBlank()) return s

        return runCatching {
            val uri = Uri.parse(s)
            val builder = uri.buildUpon()
            val params = uri.queryParameterNames

            if (!params.contains("w"))
                builder.appendQueryParameter("w", imageSize.width.toString())

            if (!params.contains("h"))
                builder.appendQueryParameter("h", imageSize.height.toString())

            builder.build().toString()
        }.getOrElse { s }
    }
}
