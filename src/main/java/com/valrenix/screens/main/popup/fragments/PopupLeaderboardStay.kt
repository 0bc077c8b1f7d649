/*
 * Shows a popup saying the user stayed in their league, with the league's name and icon and their
 * final position. newInstance puts the league name and position into the fragment arguments.
 * onViewCreated reads both back, formats them into the view found as subtitleView, and picks an
 * icon from the league key. Pressing the button closes the popup and has MainActivity dispatch its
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

class PopupLeaderboardStay : BaseFragment() {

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
            ResourceIds.StringIds.layoutLeaderboardStay,
            container,
            false
        )

        icon = contentView.findViewById(ResourceIds.ValueResources.icon)
        button = contentView.findViewById(ResourceIds.ValueResources.button)
        titleView = contentView.findViewById(ResourceIds.ValueResources.subtitleView)

        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val lastLeague = arguments?.getString(lastLeagueNameKey, null)
        // Defaults to 0 when the key is missing; the result is null only when there are no
        // arguments.
        val lastLeaguePosition = arguments?.getLong(lastLeaguePositionKey, 0L)

        lastLeague?.let {

            val leagueResId = LeagueTier.findResourceString(it)
            // Stays null when LeagueTier has no resource for the key, and is passed to the format
            // unchanged.
            val leagueDisplayName = leagueResId?.let { it1 -> getString(it1) }

            // Here too the position comes before the league name, matching the order of the
            // stayMessage placeholders.
            titleView?.text = getString(
                QuizStringResources.QuizStringKeys.stayMessage, lastLeaguePosition, leagueDisplayName
            )

            icon?.setImageResource(iconForLeague(it))
        }

        button?.setOnClickListener(::onButtonClick)
    }

    /**
     * Unlike the promotion and demotion popups, a key with no match falls back to the Mercury
     * drawable here. Example: "pluto" shows leagueMercury.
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

            else -> ResourceIds.DrawableResources.leagueMercury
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
         * These keys link newInstance to onViewCreated and must stay equal on both sides.
         */
        private const val lastLeagueNameKey = "LAST_LEAGUE_NAME_KEY"
        private const val lastLeaguePositionKey = "LAST_LEAGUE_POSITION_KEY"

        /**
         * Both values go into the arguments Bundle, which Android keeps when it recreates the
         * fragment.
         */
        fun newInstance(lastLeagueName: String, lastLeaguePosition: Long): PopupLeaderboardStay {

            val fragment = PopupLeaderboardStay()

            val args = Bundle().apply {
                putString(lastLeagueNameKey, lastLeagueName)
                putLong(lastLeaguePositionKey, lastLeaguePosition)
            }

            fragment.arguments = args

            return fragment
        }
    }
}
