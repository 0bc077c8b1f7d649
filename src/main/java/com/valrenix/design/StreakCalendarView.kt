/*
 * Shows a streak summary by inflating a layout into this LinearLayout, keeping references to three
 * of its child views and forwarding data to them through bind. The inflate and lookups in init
 * must finish before bind runs, because bind writes straight to those references. StreakDaily is a
 * record with nullable fields that Gson and Jackson can both map from the same JSON keys.
 */
package com.valrenix.design

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

/**
 * Custom view: streak count + strike bar + joker picker.
 */
class StreakCalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private val jokerPicker: JokerPickerView
    private val strikeBar: StrikeBarView
    private val dayLabel: TextView

    init {
        // Passing this with attachToRoot true makes the layout's views children of this view, so
        // the findViewById lookups below search the inflated tree.
        val view = LayoutInflater.from(context).inflate(R.layout.view_streak_calendar, this, true)
        jokerPicker = view.findViewById(R.id.joker_picker)
        strikeBar = view.findViewById(R.id.strike_bar)
        dayLabel = view.findViewById(R.id.streak_count_label)
    }

    fun bind(streakCount: Long, strikeDaysList: List<StreakDaily>, jokerCount: Int) {
        dayLabel.text = streakCount.toString()
        strikeBar.bindStrikeDays(strikeDaysList)
        jokerPicker.showCount(jokerCount)
    }

    data class StreakDaily @JsonCreator constructor(
        @SerializedName("date")
        @JsonProperty("date")
        var date: String? = null,
        @SerializedName("dayOfWeek")
        @JsonProperty("dayOfWeek")
        var dayOfWeek: String? = null,
        @SerializedName("hasStreak")
        @JsonProperty("hasStreak")
        var hasStreak: Boolean? = null,
        @SerializedName("jokerUsed")
        @JsonProperty("jokerUsed")
        var jokerUsed: Boolean? = null
    )
}
