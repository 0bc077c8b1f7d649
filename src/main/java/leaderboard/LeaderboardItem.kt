package leaderboard

import java.util.UUID

/**
 * A row of the league table: a player, or the line that marks the promotion (top) or demotion
 * zone.
 */
sealed class LeaderboardItem

data class PlayerItem(
    val id: UUID?,
    val rank: Long?,
    val score: Long?,
    val name: String?,
    val isCurrentUser: Boolean,
    val details: String?
) : LeaderboardItem()

data class ZoneItem(val top: Boolean) : LeaderboardItem() {

    val isTopZone: Boolean
        get() = top
}
