/*
 * Draws a horizontal row of league icons in a fixed order and scrolls to the current league.
 * setCurrentLeague rebuilds the row from scratch: each league gets a wrapper and an image whose
 * drawable depends on whether the league comes before, at or after the current one. A scroll is
 * then posted so it runs once layout has given the children their positions. The constructor
 * starts the row at "earth".
 */
package com.valrenix.design

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout

class LeagueLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * This order decides which leagues count as passed, current and future. Each index here also
     * equals the child index in leaguesContainer, which scrollToChild relies on.
     */
    private val leagues = listOf(
        "mercury", "mars", "venus", "earth", "neptune",
        "uranus", "saturn", "jupiter", "milkyway", "yunoverse"
    )

    /**
     * This is -1 when the name given to setCurrentLeague is not in the list; every league is then
     * drawn as future and no scroll happens.
     */
    private var currentIndex = -1

    private var scrollView: HorizontalScrollView? = null

    companion object {

        // Scrolls so that the child at the given index ends up centered in the scroll view
        private fun scrollToChild(
            layout: LeagueLayout,
            index: Int
        ) {

            val leaguesLayout = layout.findViewById<LinearLayout>(R.id.leaguesContainer)

            // Indices outside the container's children, including -1, are ignored.
            if (index >= 0 && index < leaguesLayout.childCount) {

                val target = leaguesLayout.getChildAt(index)
                // A null scroll view counts as width 0. Example: with a 360 px view and a 120 px
                // icon whose left edge is at 600, the offset is 240 and the scroll target is 480.
                // That puts the icon's centre at 660, the middle of the visible range 480–840.
                val offset = (layout.scrollView?.width ?: 0) - target.width
                val scrollTo = target.left - offset / 2

                layout.scrollView?.smoothScrollTo(scrollTo, 0)
            }
        }
    }

    init {

        orientation = HORIZONTAL

        val layout = View.inflate(context, R.layout.league_layout, this)

        scrollView = layout.findViewById(R.id.horizontalScroll)

        setCurrentLeague("earth")
    }

    /**
     * Converts using the display density and truncates the result; 24 dp at density 2.75 gives 66
     * px.
     */
    private fun dpToPx(dp: Int): Int {

        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * An unknown name falls back to the Mercury drawable, here and in the other two lookups.
     */
    private fun getCurrentIcon(league: String): Int {

        return when (league) {

            "mercury" -> R.drawable.mercury_1

            "venus" -> R.drawable.venus_1

            "earth" -> R.drawable.earth_1

            "mars" -> R.drawable.mars_1

            "jupiter" -> R.drawable.jupiter_1

            "saturn" -> R.drawable.saturn_1

            "uranus" -> R.drawable.uranus_1

            "neptune" -> R.drawable.neptune_1

            "milkyway" -> R.drawable.milky_way_1

            "yunoverse" -> R.drawable.yunoverse_1

            else -> R.drawable.mercury_1
        }
    }

    private fun getPassedIcon(league: String): Int {

        return when (league) {

            "mercury" -> R.drawable.mercury_2

            "venus" -> R.drawable.venus_2

            "earth" -> R.drawable.earth_2

            "mars" -> R.drawable.mars_2

            "jupiter" -> R.drawable.jupiter_2

            "saturn" -> R.drawable.saturn_2

            "uranus" -> R.drawable.uranus_2

            "neptune" -> R.drawable.neptune_2

            "milkyway" -> R.drawable.milky_way_2

            "yunoverse" -> R.drawable.yunoverse_2

            else -> R.drawable.mercury_2
        }
    }

    private fun getFutureIcon(league: String): Int {

        return when (league) {

            "mercury" -> R.drawable.mercury_3

            "venus" -> R.drawable.venus_3

            "earth" -> R.drawable.earth_3

            "mars" -> R.drawable.mars_3

            "jupiter" -> R.drawable.jupiter_3

            "saturn" -> R.drawable.saturn_3

            "uranus" -> R.drawable.uranus_3

            "neptune" -> R.drawable.neptune_3

            "milkyway" -> R.drawable.milky_way_3

            "yunoverse" -> R.drawable.yunoverse_3

            else -> R.drawable.mercury_3
        }
    }

    private fun scrollToLeague(index: Int) {

        // The scroll is posted so it runs after the new children are measured and laid out. Run
        // directly, it would read positions and widths that layout has not yet set.
        scrollView?.post {

            scrollToChild(this, index)
        }
    }

    fun setCurrentLeague(currentLeague: String) {

        currentIndex = leagues.indexOf(currentLeague)

        val container = findViewById<LinearLayout>(R.id.leaguesContainer)
        // Clears the previous row so that repeated calls do not stack icons.
        container.removeAllViews()

        leagues.forEachIndexed { index, league ->

            val wrapper = FrameLayout(context).apply {

                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {

                    gravity = Gravity.CENTER_VERTICAL

                    // Icons overlap their left neighbour
                    if (index > 0) {

                        leftMargin = -dpToPx(24)
                    }
                }

                if (league == currentLeague) {

                    // Raises the current icon's wrapper so it draws above the neighbours that
                    // overlap it.
                    elevation = dpToPx(4).toFloat()
                }
            }

            val image = ImageView(context).apply {

                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {

                    gravity = Gravity.CENTER_VERTICAL
                }
            }

            // With "earth" current at index 3, mercury, mars and venus get passed icons, earth
            // gets its current icon and the six leagues after it get future icons.
            val drawableRes = when {

                index < currentIndex -> getPassedIcon(league)

                index == currentIndex -> getCurrentIcon(league)

                else -> getFutureIcon(league)
            }

            image.setImageResource(drawableRes)

            wrapper.addView(image)
            container.addView(wrapper)
        }

        scrollToLeague(currentIndex)
    }
}
