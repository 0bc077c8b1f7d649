package popups

import androidx.fragment.app.DialogFragment
import app.league.CurrentLeague
import com.dalrovia.commons.logging.Console
import com.valrenix.core.settings.SettingsManager
import com.valrenix.screens.main.popup.fragments.PopupLeaderboardDemoted
import com.valrenix.screens.main.popup.fragments.PopupLeaderboardPromoted
import com.valrenix.screens.main.popup.fragments.PopupLeaderboardStay

/**
 * The popup that tells how last week's league ended: promoted, demoted or stayed. It is made once
 * per league week, and only when the player was in a league last week.
 */
object PopupFactory {

    private const val LAST_LEAGUE_POPUP_KEY = "LAST_LEAGUE_POPUP_ID_KEY"

    fun create(league: CurrentLeague, currentScreen: Any?): DialogFragment? {

        val lastName = league.lastLeagueName
        val leagueId = league.id

        if (lastName.isNullOrEmpty() || leagueId.isNullOrEmpty()) {

            return null
        }

        val settings = SettingsManager.obtain()

        if (settings.getValue(LAST_LEAGUE_POPUP_KEY, "") == leagueId) {

            return null
        }

        val position = league.lastLeaguePosition ?: 0L

        val popup = when (league.playerProgress) {

            "promoted" -> PopupLeaderboardPromoted.newInstance(league.name.orEmpty(), position)
            "demoted" -> PopupLeaderboardDemoted.newInstance(lastName, position)
            "stay" -> PopupLeaderboardStay.newInstance(lastName, position)
            else -> return null
        }

        settings.putValue(LAST_LEAGUE_POPUP_KEY, leagueId)

        Console.log("League popup :: ${league.playerProgress} :: Screen = $currentScreen")

        return popup
    }
}
