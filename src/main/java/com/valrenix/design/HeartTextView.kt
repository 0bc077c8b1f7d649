/*
 * Shows a text with an icon at its end, or an unlimited symbol in place of the text. Callers go
 * through update2, which stores the icon first so that either branch draws it at the end.
 */
package com.valrenix.design

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.dalrovia.commons.logging.Console
import kotlin.jvm.JvmOverloads

class HeartTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val textView: TextView

    /**
     * Kept between calls, but update2 overwrites it before either private setter runs, so both
     * setters draw the icon from the latest update2 call.
     */
    private var iconResId: Int = R.drawable.heart_mini

    init {

        val couponView = LayoutInflater.from(context).inflate(R.layout.heart_text, this, true)

        textView = couponView.findViewById(R.id.heartText)
    }

    private fun setText(text: String) {

        textView.text = text
        textView.setCompoundDrawablesWithIntrinsicBounds(
            0, 0, iconResId, 0
        )
    }

    private fun setUnlimited(from: String) {

        Console.log("Set unlimited icon :: From = $from")

        // The text is cleared and the unlimited drawable goes at the start, while the stored icon
        // stays at the end.
        textView.text = ""
        textView.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.unlimited_2_2, 0, iconResId, 0
        )
    }

    fun update2(from: String, isUnlimited: Boolean, text: String, iconResId: Int) {

        this.iconResId = iconResId

        if (isUnlimited) {

            setUnlimited("update(from='$from', unlimited=$isUnlimited)")

        } else {

            setText(text)
        }
    }
}
