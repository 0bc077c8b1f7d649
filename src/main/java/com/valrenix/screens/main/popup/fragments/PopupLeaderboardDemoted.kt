/*
 * Shows a popup telling the user they dropped out of a league, naming that league and showing its
 * icon. newInstance stores the league name and a position in the fragment arguments. onCreateView
 * binds the views, and onViewCreated reads the name back to fill the title, message and icon. When
 * no name argument exists, nothing is filled in, but the button still gets its listener. Pressing
 * it closes the popup and lets MainActivity dispatch its pending fragments.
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

class PopupLeaderboardDemoted : BaseFragment() {

    private var titleView: TextView? = null
    private var icon: ImageView? = null
    private var button: LinearLayout? = null
    private var messageView: TextView? = null

    override fun getTheme() = ResourceIds.ResourceIds.popupContainer

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val contentView = inflater.inflate(
            ResourceIds.StringIds.layoutLeaderboardDemoted,
            container,
            false
        )

        titleView = contentView.findViewById(ResourceIds.ValueResources.titleView)
        icon = contentView.findViewById(ResourceIds.ValueResources.icon)
        button = contentView.findViewById(ResourceIds.ValueResources.button)
        messageView = contentView.findViewById(ResourceIds.ValueResources.subtitleView)

        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Arguments are set only through newInstance; a fragment built any other way has none and
        // keeps the layout's default texts.
        val lastLeague = arguments?.getString(lastLeagueNameKey, null)

        lastLeague?.let {

            // The display name comes from a string resource looked up by league key. When
            // LeagueTier has no match, name stays null and is still passed to the title format.
            val leagueResId = LeagueTier.findResourceString(it)
            val name: String? = leagueResId?.let { id -> getString(id) }

            titleView?.text = getString(QuizStringResources.QuizStringKeys.demotedTitle, name)
            messageView?.text = getString(QuizStringResources.QuizStringKeys.demotedMessage)

            // The icon is chosen from the raw league key, not from the translated name.
            icon?.setImageResource(iconForLeague(it))
        }

        button?.setOnClickListener(::onButtonClick)
    }

    /**
     * Maps lowercase league keys to drawables by exact match. Any other value, for example "Mars"
     * with a capital letter, falls back to the Venus drawable.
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
         * These keys link newInstance to onViewCreated; renaming one side alone leaves the popup
         * unfilled.
         */
        private const val lastLeagueNameKey = "LAST_LEAGUE_NAME_KEY"
        private const val lastLeaguePositionKey = "LAST_LEAGUE_POSITION_KEY"

        /**
         * Both values go into the arguments Bundle, which Android keeps when it recreates the
         * fragment.
         */
        fun newInstance(lastLeagueName: String, lastLeaguePosition: Long): PopupLeaderboardDemoted {

            val fragment = PopupLeaderboardDemoted()

            val args = Bundle().apply {
                putString(lastLeagueNameKey, lastLeagueName)
                putLong(lastLeaguePositionKey, lastLeaguePosition)
            }

            fragment.arguments = args

            return fragment
        }
    }
}
