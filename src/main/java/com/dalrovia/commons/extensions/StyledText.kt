package com.dalrovia.commons.extensions

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.google.gson.internal.LinkedTreeMap

/**
 * A title made of parts, each with its own colour and weight.
 */
interface StyledText {

    fun toCharSequence(): CharSequence
}

/**
 * A styled title as Gson reads it from JSON: either {"text": "..."} or
 * {"parts": [{"text": "...", "color": "#RRGGBB", "bold": true}, ...]}; a part without colour or
 * weight is plain.
 */
class LinkedTreeMapWrapper(private val map: LinkedTreeMap<String, Any>) : StyledText {

    override fun toCharSequence(): CharSequence {

        val parts = map["parts"] as? List<*> ?: return map["text"]?.toString() ?: ""

        val builder = SpannableStringBuilder()

        parts.filterIsInstance<Map<*, *>>().forEach { part ->

            val start = builder.length

            builder.append(part["text"]?.toString() ?: "")

            (part["color"] as? String)?.let {

                builder.setSpan(
                    ForegroundColorSpan(Color.parseColor(if (it.startsWith("#")) it else "#$it")),
                    start,
                    builder.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            if (part["bold"] == true) {

                builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        return builder
    }

    override fun toString(): String = toCharSequence().toString()
}
