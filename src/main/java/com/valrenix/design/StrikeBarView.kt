/*
 * Shows a seven-day streak strip. Each day gets a label from its dayOfWeek, plus an icon and a
 * label colour chosen by its status. bindStrikeDays reads the list by position, pairing the first
 * item with dayIcon1 and dayLetter1, and so on.
 */
package com.valrenix.design

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalrovia.commons.logging.Console
import com.valrenix.design.StreakCalendarView.StreakDaily
import kotlin.jvm.JvmOverloads

class StrikeBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val dotIcons: MutableList<ImageView>

    private val dayLabels: MutableList<TextView>

    init {

        val root = LayoutInflater.from(context).inflate(R.layout.strike_bar, this, true)

        dotIcons = mutableListOf(
            root.findViewById(R.id.dayIcon1),
            root.findViewById(R.id.dayIcon2),
            root.findViewById(R.id.dayIcon3),
            root.findViewById(R.id.dayIcon4),
            root.findViewById(R.id.dayIcon5),
            root.findViewById(R.id.dayIcon6),
            root.findViewById(R.id.dayIcon7)
        )

        dayLabels = mutableListOf(
            root.findViewById(R.id.dayLetter1),
            root.findViewById(R.id.dayLetter2),
            root.findViewById(R.id.dayLetter3),
            root.findViewById(R.id.dayLetter4),
            root.findViewById(R.id.dayLetter5),
            root.findViewById(R.id.dayLetter6),
            root.findViewById(R.id.dayLetter7)
        )
    }

    /**
     * The list needs at least seven items. A shorter list throws at the first missing index, and
     * the exception is caught and logged; days already bound keep their new look and the rest stay
     * as they were. Items beyond the seventh are ignored.
     */
    fun bindStrikeDays(strikeDaysList: List<StreakDaily>) {

        try {

            for (i in dotIcons.indices) {

                dayLabels[i].text = strikeDaysList[i].dayOfWeek
                // jokerUsed is checked first, so a day that has both a joker and a streak shows
                // the joker. Comparing with true treats null as false.
                if (strikeDaysList[i].jokerUsed == true) {

                    dotIcons[i].setImageResource(R.drawable.joker_active_3)
                    dayLabels[i].setTextColor(context.getColor(R.color.colorYellow))

                } else if (strikeDaysList[i].hasStreak == true) {

                    dotIcons[i].setImageResource(R.drawable.tick)
                    dayLabels[i].setTextColor(context.getColor(R.color.colorWhite))

                } else {

                    // Days with neither flag set, including days where both flags are null, land
                    // here.
                    dotIcons[i].setImageResource(R.drawable.joker_inactive_3)
                    dayLabels[i].setTextColor(context.getColor(R.color.extreme_light_blue))
                }
            }

        } catch (e: IndexOutOfBoundsException) {

            Console.error(e)
        }
    }
}
