/*
 * Shows a five-heart rating. The constructor inflates five heart images, reads an initial rating
 * from the XML attribute (5 when it is absent) and paints each heart as whole or broken. setRating
 * later replaces the rating and repaints through the same updateHearts path.
 */
package com.valrenix.design

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.JvmOverloads

class HeartRatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Ordered heartImage1 to heartImage5, so a heart's list position is what gets compared with
     * the rating.
     */
    private val hearts: MutableList<ImageView>
    private var rating = 5
    private var defaultRating = 5

    init {

        val view = LayoutInflater.from(context).inflate(R.layout.heart_rating_bar, this, true)

        hearts = mutableListOf(
            view.findViewById(R.id.heartImage1),
            view.findViewById(R.id.heartImage2),
            view.findViewById(R.id.heartImage3),
            view.findViewById(R.id.heartImage4),
            view.findViewById(R.id.heartImage5)
        )

        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.hearts,
            0, 0
        ).apply {
            rating = getInteger(R.styleable.hearts_yuno_rating, defaultRating)
            updateHearts()
            recycle()
        }
    }

    private fun updateHearts() {

        for (i in hearts.indices) {

            // A rating of 3 gives whole hearts at indices 0–2 and broken ones at 3 and 4; a rating
            // of 0 or less breaks all five, and 5 or more fills all five.
            if (i < rating) {

                hearts[i].setImageResource(R.drawable.heart)

            } else {

                hearts[i].setImageResource(R.drawable.broken_heart)
            }
        }
    }

    fun setRating(rating: Int) {

        this.rating = rating

        updateHearts()
        invalidate()
        requestLayout()
    }
}
