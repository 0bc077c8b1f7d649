/*
 * Shows a popup about a promotion, with the new league's name and icon and the previous position.
 * newInstance puts the current league name and the last position into the fragment arguments.
 * onViewCreated reads them back, formats the message into the view found as subtitleView, and sets
 * the icon from the league key. The button closes the popup and asks MainActivity to dispatch its
 * pending fragments.
 */
package com.valrenix.screens.main.popup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.league2.LeagueTier
import quiz.QuizStringResources
import com.dalrovia.commons.activity.BaseFragment
import com.valrenix.design.ResourceIds
import com.valrenix.screens.main.MainActivity

class PopupLeaderboardPromoted : BaseFragment() {

    private var titleView: TextView? = null
    private var icon: ImageView? = null
    private var button: LinearLayout? = null

    override fun getTheme() = ResourceIds.ResourceIds.popupContainer

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val contentView = inflater.inflate(
            ResourceIds.StringIds.layoutLeaderboardPromoted,
            container,
            false
        )

        icon = contentView.findViewById(ResourceIds.ValueResources.icon)
        button = contentView.findViewById(ResourceIds.ValueResources.button)
        // titleView holds this layout's subtitle view; the formatted promotion message goes there,
        // and no separate title is set.
        titleView = contentView.findViewById(ResourceIds.ValueResources.subtitleView)

        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val currentLeague = arguments?.getString(currentLeagueNameKey, null)
        // getLong returns 0 when the key is missing, so a missing position shows as 0.
        val lastLeaguePosition = arguments?.getLong(lastLeaguePositionKey, 0L)

        currentLeague?.let {

            val leagueResId = LeagueTier.findResourceString(it)
            // A league key with no resource gives an empty display name instead of null, so the
            // message shows a blank league.
            val leagueDisplayName = leagueResId?.let { it1 -> getString(it1) } ?: ""

            // The format gets the position first and the league name second, and the string's
            // placeholders must follow that order. Example: position 3 in league "mars" formats
            // with 3 and the mars display name.
            titleView?.text = getString(
                QuizStringResources.QuizStringKeys.promotedMessage, lastLeaguePosition ?: 0L, leagueDisplayName
            )

            icon?.setImageResource(iconForLeague(it))
        }

        button?.setOnClickListener(::onButtonClick)
    }

    /**
     * Same exact-match mapping as the other league popups; keys with no match use the Venus
     * drawable.
     */
    private fun iconForLeague(league: String): Int {

        return when (league) {

            "milkyway" -> ResourceIds.DrawableResources.leagueMilkyway
            "uranus" -> ResourceIds.DrawableResources.leagueUranus
            "neptune" -> ResourceIds.DrawableResources.leagueNeptune
            "saturn" -> ResourceIds.DrawableResources.leagueSaturn
            "jupiter" -> ResourceIds.DrawableResources.leagueJupiter
            "mars" -> ResourceIds.DrawableResources.leagueMars
            "venus" -> ResourceIds.DrawableResources.leagueVenus
            "earth" -> ResourceIds.DrawableResources.leagueEarth
            "mercury" -> ResourceIds.DrawableResources.leagueMercury
            "yunoverse" -> ResourceIds.DrawableResources.leagueYunoverse

            else -> ResourceIds.DrawableResources.leagueVenus
        }
    }

    private fun onButtonClick(view: View) {

        dismiss()
        dispatchFragments()
    }

    private fun dispatchFragments() {

        (activity as MainActivity).dispatchPendingFragments()
    }

    companion object {

        /**
         * Argument key names; newInstance and onViewCreated must use the same constants.
         */
        private const val currentLeagueNameKey = "CURRENT_LEAGUE_NAME_KEY"
        private const val lastLeaguePositionKey = "LAST_LEAGUE_POSITION_KEY"

        /**
         * Takes the league the user is in now, not the one they left, which is what onViewCreated
         * reads.
         */
        fun newInstance(
            currentLeagueName: String,
            lastLeaguePosition: Long
        ): PopupLeaderboardPromoted {

            val fragment = PopupLeaderboardPromoted()

            val args = Bundle().apply {
                putString(currentLeagueNameKey, currentLeagueName)
                putLong(lastLeaguePositionKey, lastLeaguePosition)
            }

            fragment.arguments = args

            return fragment
        }
    }
}
