/*
 * Tells DiffUtil how two leaderboard lists line up. Players match by id and zone rows by their
 * isTopZone flag. A matched pair counts as unchanged only when every compared field is equal.
 * DiffUtil reads both sizes, then calls areItemsTheSame, and calls areContentsTheSame only for
 * pairs already matched.
 */
package leaderboard

import androidx.recyclerview.widget.DiffUtil

class ContactDiffCallback(
    private val oldItems: List<LeaderboardItem>,
    private val newItems: List<LeaderboardItem>
) : DiffUtil.Callback() {
    override fun getOldListSize() = oldItems.size
    override fun getNewListSize() = newItems.size

    override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val oldItem = oldItems[oldPosition]
        val newItem = newItems[newPosition]

        return when {
            oldItem is PlayerItem && newItem is PlayerItem -> {
                oldItem.id == newItem.id
            }

            // Zones carry no id, so any two zone rows with the same flag count as the same row.
            oldItem is ZoneItem && newItem is ZoneItem -> {
                oldItem.isTopZone == newItem.isTopZone
            }

            else -> false
        }
    }

    override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val oldItem = oldItems[oldPosition]
        val newItem = newItems[newPosition]

        return when {
            oldItem is PlayerItem && newItem is PlayerItem -> {
                // The id already matched in areItemsTheSame, so any change in these five fields
                // makes the row rebind.
                oldItem.rank == newItem.rank &&
                        oldItem.score == newItem.score &&
                        oldItem.name == newItem.name &&
                        oldItem.isCurrentUser == newItem.isCurrentUser &&
                        oldItem.details == newItem.details
            }

            // Once zones match, this flag is already equal, so a matched zone pair is always
            // unchanged.
            oldItem is ZoneItem && newItem is ZoneItem -> {
                oldItem.isTopZone == newItem.isTopZone
            }

            else -> false
        }
    }
}
