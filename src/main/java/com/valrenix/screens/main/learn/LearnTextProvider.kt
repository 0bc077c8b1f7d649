/*
 * Maps quiz status and count numbers to localized labels, a hint string and a badge drawable, all
 * as stateless resource lookups.
 */
package com.valrenix.screens.main.learn

import android.content.Context
import com.valrenix.design.ResourceIds
import strings.QuizStringResources

object LearnTextProvider {

    /**
     * Only exactly 0 picks the zero label, so a negative status gets the other label.
     */
    fun getStatusLabel(ctx: Context, status: Int): String =

        if (status == 0)

            ctx.getString(QuizStringResources.QuizStringKeys.status_label_zero)

        else

            ctx.getString(QuizStringResources.QuizStringKeys.status_label_other)

    fun getCountLabel(ctx: Context, count: Int): String =

        ctx.getString(QuizStringResources.QuizStringKeys.count_label, count.toString())

    fun getHintText(ctx: Context): String =

        ctx.getString(QuizStringResources.QuizStringKeys.hint_text)

    /**
     * Only 0 through 9 inclusive picks the below-ten badge: 9 gets it, while 10 or -1 falls back
     * to the default badge.
     */
    fun getBadgeResId(status: Int): Int =

        if (status in 0..9)

            ResourceIds.DrawableResources.badge_below_ten

        else

            ResourceIds.DrawableResources.badge_default
}
