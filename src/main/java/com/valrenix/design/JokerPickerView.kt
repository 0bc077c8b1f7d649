/*
 * Shows how many of two jokers are available, as a count label and two icons, with one icon turned
 * active for each joker counted.
 */
package com.valrenix.design

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.JvmOverloads

class JokerPickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val pickerIcons: MutableList<ImageView>
    private val countView: TextView

    init {

        val layout = LayoutInflater.from(context).inflate(R.layout.joker_picker, this, true)

        pickerIcons = mutableListOf(
            layout.findViewById(R.id.pickerIcon1),
            layout.findViewById(R.id.pickerIcon2)
        )

        countView = layout.findViewById(R.id.countView)
    }

    @SuppressLint("SetTextI18n")
    fun showCount(count: Int) {

        // The denominator is fixed at 2 to match the two icons. A count of 1 shows "1/2" with the
        // first icon active and the second inactive; a count above 2 still prints as given but can
        // light no more than both icons.
        countView.text = "${count}/2"

        for (i in pickerIcons.indices) {

            if (i < count) {

                pickerIcons[i].setImageResource(R.drawable.joker_active_3)

            } else {

                pickerIcons[i].setImageResource(R.drawable.joker_inactive_3)
            }
        }
    }
}
