package com.dalrovia.commons.extensions

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.dalrovia.commons.application.BaseApplication

/*
Predicates: "empty" is null or of length 0, "blank" also counts whitespace only
 */

@JvmName("isEmptyOf")
fun CharSequence?.isEmpty(): Boolean = this == null || this.length == 0

fun isEmpty(s: CharSequence?): Boolean = s.isEmpty()

fun isNotEmpty(s: CharSequence?): Boolean = !s.isEmpty()

fun isNullOrEmpty(s: CharSequence?): Boolean = s.isEmpty()

fun isNotNullOrEmpty(s: CharSequence?): Boolean = !s.isEmpty()

fun isBlankOrEmpty(s: CharSequence?): Boolean = s == null || s.isBlank()

fun hasValue(s: CharSequence?): Boolean = !s.isEmpty()

@JvmName("isEmptyValueOf")
fun CharSequence?.isEmptyValue(): Boolean = isEmpty()

fun isEmptyValue(s: CharSequence?): Boolean = s.isEmpty()

fun CharSequence?.isEmptyString(): Boolean = isEmpty()

fun CharSequence?.isNotEmptyString(): Boolean = !isEmpty()

fun CharSequence?.hasContent(): Boolean = !isEmpty()

/**
 * A web address (http or https, or a bare host with a path).
 */
fun String?.isValidUrl(): Boolean = this != null && Patterns.WEB_URL.matcher(this).matches()

/**
 * An identifier must hold more than whitespace.
 */
fun validate(identifier: String): Boolean = identifier.isNotBlank()

/*
Values
 */

fun Long.secondsOfMilli(): Long = this / 1000L

/**
 * A hex colour with or without '#': RRGGBB is opaque, AARRGGBB keeps its alpha.
 */
fun String.tintColorArgb(): Int = Color.parseColor(if (startsWith("#")) this else "#$this")

fun String.parseTintColor(): Int = tintColorArgb()

/**
 * Colours every occurrence of each word (case-insensitive).
 */
fun String.highlight(@ColorRes color: Int, words: List<String>): CharSequence {

    val argb = ContextCompat.getColor(BaseApplication.takeContext(), color)
    val spannable = SpannableString(this)

    words.filter { it.isNotEmpty() }.forEach { word ->

        var start = indexOf(word, ignoreCase = true)

        while (start >= 0) {

            spannable.setSpan(
                ForegroundColorSpan(argb),
                start,
                start + word.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            start = indexOf(word, start + word.length, ignoreCase = true)
        }
    }

    return spannable
}

/**
 * Adds "Label: value" for a report, on a new line unless newLine is false; a missing value is
 * written as "-".
 */
fun StringBuilder.appendReportLine(
    @StringRes label: Int,
    value: String?,
    newLine: Boolean = true
): StringBuilder {

    if (newLine) append('\n')

    return append(BaseApplication.takeContext().getString(label)).append(": ").append(value ?: "-")
}

/**
 * Collections and arrays are written item by item, e.g. "[a, b]"; anything else by toString.
 */
fun Any?.toLogString(): String = when (this) {

    null -> "null"

    is Collection<*> -> joinToString(prefix = "[", postfix = "]") { it.toLogString() }

    is Array<*> -> joinToString(prefix = "[", postfix = "]") { it.toLogString() }

    is Map<*, *> -> entries.joinToString(prefix = "{", postfix = "}") {

        "${it.key.toLogString()}=${it.value.toLogString()}"
    }

    else -> toString()
}
