/*
 * Card that switches between two states. The rating state shows the heart bar, a message and a
 * button wired to the caller's listener. The unlimited state hides the bar and the button and
 * shows the unlimited text view with a different message. Each of showRating and setUnlimited sets
 * the visibility of the bar, the unlimited view and the button itself, so the two can be called in
 * any order.
 */
package com.valrenix.design

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.JvmOverloads

class HeartsCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val messageView: TextView

    private val ratingBar: HeartRatingBar

    private val getUnlimitedButton: Button

    private val unlimitedView: HeartTextView

    init {

        val layout = LayoutInflater.from(context).inflate(R.layout.hearts_card, this, true)

        unlimitedView = layout.findViewById(R.id.unlimitedView)
        getUnlimitedButton = layout.findViewById(R.id.getUnlimitedButton)
        ratingBar = layout.findViewById(R.id.ratingBar)
        messageView = layout.findViewById(R.id.message)

        getUnlimitedButton.text = context.getString(
            R.string.get_unlimited
        )
    }

    fun showRating(
        rating: Int, onGetUnlimited: OnClickListener
    ) {

        ratingBar.visibility = View.VISIBLE
        ratingBar.setRating(rating)

        unlimitedView.visibility = View.GONE

        messageView.setText(
            R.string.for_better_engaging_and_user_experience
        )

        getUnlimitedButton.visibility = View.VISIBLE
        // This replaces any earlier listener. setUnlimited hides the button but leaves this
        // listener attached.
        getUnlimitedButton.setOnClickListener(onGetUnlimited)
    }

    fun setUnlimited(from: String) {

        ratingBar.visibility = View.GONE

        // The origin label wraps the caller's own label, so the log line that the text view writes
        // shows which call chain reached it.
        unlimitedView.update2(
            from = "HeartsBalloonView.setUnlimited(from='$from')",
            isUnlimited = true, text = "",
            R.drawable.wrongheart_disabled_1
        )

        unlimitedView.visibility = View.VISIBLE

        messageView.setText(
            R.string.walk_freely_through_knowledge
        )

        getUnlimitedButton.visibility = View.GONE
    }
}
