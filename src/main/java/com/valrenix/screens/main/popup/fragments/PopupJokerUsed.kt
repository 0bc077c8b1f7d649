/*
 * Shows a popup reporting that a streak joker was used, with a strip of seven day labels and
 * icons. onCreateView finds the title, message, button and the seven label and icon pairs.
 * onViewCreated sets the fixed texts and asks MainActivity for Progress; both the success and the
 * error path end in bindContent. bindContent turns the daily streaks into row models, styles the
 * strip through AsyncExecutor and wires the button, which closes the popup and has MainActivity
 * dispatch its pending fragments. If fewer than seven rows arrive, including when the fetch fails
 * and no Progress exists, styling stops and the popup closes itself.
 */
package com.valrenix.screens.main.popup.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.async.ResultHandler
import quiz.QuizStringResources
import com.dalrovia.commons.activity.BaseFragment
import com.dalrovia.commons.extensions.AsyncExecutor
import com.valrenix.api.models.content.DailyStreak
import com.valrenix.api.models.content.Progress
import com.valrenix.design.ResourceIds
import com.valrenix.design.StreakCalendarView
import com.valrenix.screens.main.MainActivity
import com.valrenix.screens.main.data.Weekday

class PopupJokerUsed : BaseFragment() {

    private var titleView: TextView? = null
    private var messageView: TextView? = null
    private var actionButton: LinearLayout? = null
    /**
     * Seven day labels in display order; label i is styled from rows[i], so the length of this
     * list sets how many rows applyRowStyles needs.
     */
    private var rankTexts: List<TextView>? = null
    /**
     * Icon for each day label, matched to rankTexts by index.
     */
    private var rankIcons: List<ImageView>? = null

    override fun getTheme() = ResourceIds.ResourceIds.popupContainer

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val contentView = inflater.inflate(
            ResourceIds.StringIds.layoutJokerUsed,
            container,
            false
        )

        titleView = contentView.findViewById(ResourceIds.ValueResources.titleView)
        messageView = contentView.findViewById(ResourceIds.ValueResources.messageView)

        // The views are listed in slot order, so the first streak day lands on rankText1, the
        // second on rankText2, and so on.
        rankTexts = listOf(
            contentView.findViewById(ResourceIds.ValueResources.rankText1),
            contentView.findViewById(ResourceIds.ValueResources.rankText2),
            contentView.findViewById(ResourceIds.ValueResources.rankText3),
            contentView.findViewById(ResourceIds.ValueResources.rankText4),
            contentView.findViewById(ResourceIds.ValueResources.rankText5),
            contentView.findViewById(ResourceIds.ValueResources.rankText6),
            contentView.findViewById(ResourceIds.ValueResources.rankText7)
        )

        rankIcons = listOf(
            contentView.findViewById(ResourceIds.ValueResources.rankIcon1),
            contentView.findViewById(ResourceIds.ValueResources.rankIcon2),
            contentView.findViewById(ResourceIds.ValueResources.rankIcon3),
            contentView.findViewById(ResourceIds.ValueResources.rankIcon4),
            contentView.findViewById(ResourceIds.ValueResources.rankIcon5),
            contentView.findViewById(ResourceIds.ValueResources.rankIcon6),
            contentView.findViewById(ResourceIds.ValueResources.rankIcon7)
        )

        actionButton = contentView.findViewById(ResourceIds.ValueResources.button)

        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        titleView?.text = getString(QuizStringResources.QuizStringKeys.jokerUsedTitle)
        messageView?.text = getString(QuizStringResources.QuizStringKeys.jokerUsedMessage)

        // Both outcomes reach bindContent, so the button gets a listener even when the fetch
        // fails; on error no Progress is passed and the strip gets no rows.
        val resultHandler = object : ResultHandler<Progress> {

            override fun onError(error: Throwable) {

                AsyncExecutor.logError(error)

                this@PopupJokerUsed.bindContent(view)
            }

            override fun onSuccess(value: Progress) {

                bindContent(view, value)
            }
        }

        // The string names the caller to fetchProgress; the handler above receives the result.
        MainActivity.fetchProgress("PopupJokerUsedDialog", resultHandler)
    }

    /**
     * Rows are queued for styling before the button listener is set, and both steps go through
     * AsyncExecutor.
     */
    private fun bindContent(view: View, progress: Progress? = null) {

        populateRows(view, progress)
        bindButton()
    }

    // Convert streak days to row models
    private fun toRows(streaks: List<DailyStreak>): List<StreakCalendarView.StreakDaily> {

        // Input order is kept, so the first streak entry feeds the first day slot.
        val rows = mutableListOf<StreakCalendarView.StreakDaily>()
        streaks.forEach { d ->

            val dayName = d.dayOfWeek ?: ""
            // A null dayOfWeek is turned into an empty string before Weekday.parseDay, and the
            // label shown is the string resource for the parsed day, not the raw value.
            rows.add(
                StreakCalendarView.StreakDaily(
                    date = d.date,
                    dayOfWeek = getString(Weekday.parseDay(dayName).getResourceKey()),
                    hasStreak = d.hasStreak,
                    jokerUsed = d.jokerUsed
                )
            )
        }

        return rows
    }

    private fun populateRows(view: View, progress: Progress?) {

        // A null Progress gives an empty row list, which makes applyRowStyles close the popup on
        // its first slot.
        val streaks = progress?.dailyStreaks ?: emptyList()
        val rows = toRows(streaks)
        val context = view.context

        updateRows(rows, context)
    }

    private fun bindButton() {

        // The listener is attached only from bindContent, so the button does nothing until the
        // progress request has answered.
        AsyncExecutor.execute { actionButton?.setOnClickListener(::onButtonClick) }
    }

    private fun updateRows(rows: List<StreakCalendarView.StreakDaily>, context: Context) {

        AsyncExecutor.execute { applyRowStyles(rows, context) }
    }

    /**
     * Styles each of the seven slots from the row with the same index; rows after the seventh are
     * ignored.
     */
    private fun applyRowStyles(rows: List<StreakCalendarView.StreakDaily>, context: Context) {

        rankTexts?.let {

            if (it.isNotEmpty()) {

                try {

                    for (i in it.indices) {

                        it[i].text = rows[i].dayOfWeek

                        // jokerUsed is checked before hasStreak, so a day with both flags shows
                        // the joker icon and color, and a null flag counts as false. Example:
                        // hasStreak true with jokerUsed null gives the streak style.
                        if (rows[i].jokerUsed == true) {

                            rankIcons?.get(i)?.setImageResource(ResourceIds.DrawableResources.jokerIcon)
                            it[i].setTextColor(context.getColor(ResourceIds.ColorResources.jokerColor))

                        } else if (rows[i].hasStreak == true) {

                            rankIcons?.get(i)?.setImageResource(ResourceIds.DrawableResources.streakIcon)
                            it[i].setTextColor(context.getColor(ResourceIds.ColorResources.streakColor))

                        } else {

                            // Days with neither flag set get the missed icon and color.
                            rankIcons?.get(i)?.setImageResource(ResourceIds.DrawableResources.missedIcon)
                            it[i].setTextColor(context.getColor(ResourceIds.ColorResources.missedColor))
                        }
                    }

                } catch (_: IndexOutOfBoundsException) {

                    // Fewer rows than day views: close the popup
                    dismiss()
                    // As on a button press, MainActivity is then asked to dispatch its pending
                    // fragments. Example: with five rows, slots 0 to 4 are styled, rows[5] throws,
                    // and the popup closes.
                    dispatchFragments()

                } catch (error: Throwable) {

                    // Any other failure is only logged; the strip stays partly styled and the
                    // popup stays open.
                    AsyncExecutor.logError(error)
                }
            }
        }
    }

    /**
     * The popup closes first, then MainActivity is told to show any pending fragments.
     */
    private fun onButtonClick(view: View) {

        dismiss()
        dispatchFragments()
    }

    /**
     * The fragment must be attached to a MainActivity; otherwise the cast throws.
     */
    private fun dispatchFragments() {

        (activity as MainActivity).dispatchPendingFragments()
    }
}
