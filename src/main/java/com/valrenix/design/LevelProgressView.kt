/*
 * Shows a level summary: the raw points text, lines for the current level and for the points to
 * the next level built from string resources, and a progress indicator set from the given progress
 * and maximum.
 */
package com.valrenix.design

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlin.jvm.JvmOverloads

class LevelProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val pointsView: TextView
    private val levelView: TextView
    private val nextLevelView: TextView
    private val progressBar: LinearProgressIndicator

    init {

        val layout = LayoutInflater.from(context).inflate(R.layout.progresslay, this, true)

        progressBar = layout.findViewById(R.id.loginBar)
        pointsView = layout.findViewById(R.id.accPointsView)
        nextLevelView = layout.findViewById(R.id.nextLevelPoints)
        levelView = layout.findViewById(R.id.CurrentLevel)
    }

    /**
     * All text arrives already formatted as strings and is shown as given; only progress and
     * maxProgress are numbers.
     */
    fun showProgress(
        points: String,
        currentLevel: String,
        pointsToNextLevel: String,
        nextLevel: String,
        progress: Int,
        maxProgress: Int
    ) {
        pointsView.text = points

        levelView.text = context.getString(
            R.string.current_level, currentLevel
        )

        // The resource takes two arguments in order: first the points needed, then the name of the
        // next level.
        nextLevelView.text = context.getString(
            R.string.points_to_next_level, pointsToNextLevel, nextLevel
        )

        // The maximum goes first, otherwise the progress is clamped to the old maximum
        progressBar.max = maxProgress
        progressBar.progress = progress
    }
}
