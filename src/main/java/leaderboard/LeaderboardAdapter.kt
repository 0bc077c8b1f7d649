/*
 * Shows a mixed list of zone headers and player rows in a RecyclerView. getItemViewType maps each
 * item's class to a view type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder casts the item to pass it to that holder's bind. submitList swaps in a new list
 * and diffs it against the old one with ContactDiffCallback, so only changed rows are redrawn.
 * Player rows show medals for ranks 1 to 3, a rank background, initials, and a highlight for the
 * current user.
 */
package leaderboard

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.valrenix.design.R
import localization.R as StringsR

/**
 * Replaced only by submitList; getItemCount, getItemViewType and onBindViewHolder all read this
 * current list.
 */
class LeaderboardAdapter(private var items: List<LeaderboardItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * getItemViewType and onCreateViewHolder must agree on these values, or inflation throws.
         */
        private const val ZONE_VIEW_TYPE = 0
        private const val PLAYER_VIEW_TYPE = 1
    }

    class PlayerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("UseCompatLoadingForDrawables")
        fun bind(item: PlayerItem) {
            // The safe calls skip any view this layout lacks. A null score or name shows as empty
            // text.
            itemView.findViewById<TextView>(R.id.player_score)?.text = item.score?.toString() ?: ""
            itemView.findViewById<TextView>(R.id.player_name)?.text = item.name ?: ""
            // Colour and medal are reset on every bind because a recycled view may still carry a
            // top-three row's styling. Only ranks 1 to 3 override them below.
            itemView.findViewById<TextView>(R.id.player_rank)?.apply {
                text = item.rank?.toString() ?: ""
                setTextColor(itemView.context.getColor(R.color.rank_text))
            }
            itemView.findViewById<ImageView>(R.id.rank_medal)?.visibility = View.INVISIBLE

            // Rank is compared as a Long. A null rank, or any rank other than 1 to 3, keeps the
            // reset state: hidden medal and rank_text colour.
            if (item.rank == 1L) {
                itemView.findViewById<ImageView>(R.id.rank_medal)?.apply {
                    setImageDrawable(itemView.context.getDrawable(R.drawable.rank_medal_first))
                    visibility = View.VISIBLE
                }
                itemView.findViewById<TextView>(R.id.player_rank)?.apply {
                    text = "${item.rank}"
                    setTextColor(itemView.context.getColor(R.color.leaderboard_neutral))
                }
            } else if (item.rank == 2L) {
                itemView.findViewById<ImageView>(R.id.rank_medal)?.apply {
                    setImageDrawable(itemView.context.getDrawable(R.drawable.rank_medal_second))
                    visibility = View.VISIBLE
                }
                itemView.findViewById<TextView>(R.id.player_rank)?.apply {
                    text = "${item.rank}"
                    setTextColor(itemView.context.getColor(R.color.leaderboard_neutral))
                }
            } else if (item.rank == 3L) {
                itemView.findViewById<ImageView>(R.id.rank_medal)?.apply {
                    setImageDrawable(itemView.context.getDrawable(R.drawable.rank_medal_third))
                    visibility = View.VISIBLE
                }
                itemView.findViewById<TextView>(R.id.player_rank)?.apply {
                    text = "${item.rank}"
                    setTextColor(itemView.context.getColor(R.color.leaderboard_neutral))
                }
            }
            // The background is cleared first, so a null rank leaves no stale background from a
            // recycled row. A Long rank is narrowed with toInt.
            itemView.findViewById<RelativeLayout>(R.id.rank_container)
                ?.let { rankLayout ->
                    rankLayout.background = null
                    item.rank?.let { rank ->
                        applyRankBackground(rankLayout, rank.toInt())
                    }
                }
            // For example, "ada lovelace" gives "AL".
            itemView.findViewById<TextView>(R.id.player_initials)?.text =
                item.name?.let { capitalizeWords(it) } ?: ""
            // Both branches set a colour, so a recycled row never keeps the current-user
            // highlight.
            if (item.isCurrentUser) {
                itemView.findViewById<LinearLayout>(R.id.player_row)
                    ?.setBackgroundColor(itemView.context.getColor(R.color.leaderboard_highlight))
            } else {
                itemView.findViewById<LinearLayout>(R.id.player_row)
                    ?.setBackgroundColor(itemView.context.getColor(R.color.leaderboard_neutral))
            }
        }

        // Upper-cased first letters of the non-empty words, joined without separator.
        private fun capitalizeWords(s: String): String {
            // Splitting on single spaces turns runs of spaces into empty pieces, which the filter
            // drops. So "  ann  b " gives "AB".
            return s.split(" ")
                .filter { it.isNotEmpty() }
                .joinToString("") { word ->
                    word[0].uppercaseChar().toString()
                }
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        private fun applyRankBackground(rankLayout: RelativeLayout, rank: Int) {
            // Ranks 1 to 3 set their own background and return. Only other ranks yield a value
            // here.
            val drawable = when (rank) {
                1 -> return rankLayout.setBackground(rankLayout.context.getDrawable(R.drawable.rank_background_first))
                2 -> return rankLayout.setBackground(rankLayout.context.getDrawable(R.drawable.rank_background_second))
                3 -> return rankLayout.setBackground(rankLayout.context.getDrawable(R.drawable.rank_background_third))
                else -> {
                    // Ranks from 4 on cycle through these backgrounds; lower ranks get none.
                    val rankBackgrounds = listOf(
                        R.drawable.rank_background_cycle_1,
                        R.drawable.rank_background_cycle_2,
                        R.drawable.rank_background_cycle_3,
                        R.drawable.rank_background_cycle_4,
                        R.drawable.rank_background_cycle_5,
                        R.drawable.rank_background_cycle_6
                    )
                    // Rank 4 gives index 0 (cycle_1), rank 9 gives 5 (cycle_6), and rank 10 wraps
                    // back to 0. Rank 0 gives -4 % 6 = -4, which getOrNull turns into null.
                    val adjustedIndex = (rank - 4) % rankBackgrounds.size
                    rankBackgrounds.getOrNull(adjustedIndex) ?: return
                }
            }
            // Reached only for ranks 4 and up.
            rankLayout.background = rankLayout.context.getDrawable(drawable)
        }
    }

    class ZoneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("ResourceAsColor")
        fun bind(item: ZoneItem) {
            // Every branch sets both icons, the title text and its colour, so a recycled zone row
            // shows no trace of the other zone kind.
            if (item.isTopZone) {
                itemView.findViewById<ImageView>(R.id.zone_icon_start)
                    .setImageResource(R.drawable.zone_top_icon)
                itemView.findViewById<ImageView>(R.id.zone_icon_end)
                    .setImageResource(R.drawable.zone_top_icon)
                itemView.findViewById<TextView>(R.id.zone_title)?.apply {
                    text = itemView.context.getString(StringsR.string.leaderboard_zone_top)
                    setTextColor(itemView.context.getColor(R.color.zone_top_title))
                }
            } else {
                itemView.findViewById<ImageView>(R.id.zone_icon_start)
                    .setImageResource(R.drawable.zone_default_icon)
                itemView.findViewById<ImageView>(R.id.zone_icon_end)
                    .setImageResource(R.drawable.zone_default_icon)
                itemView.findViewById<TextView>(R.id.zone_title)?.apply {
                    text = itemView.context.getString(StringsR.string.leaderboard_zone_default)
                    setTextColor(itemView.context.getColor(R.color.zone_default_title))
                }
            }
        }
    }

    /**
     * The else branch is reached only if getItemViewType returns a value outside the two
     * constants.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ZONE_VIEW_TYPE -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_leaderboard_zone, parent, false)
                ZoneViewHolder(view)
            }

            PLAYER_VIEW_TYPE -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_leaderboard_player, parent, false)
                PlayerViewHolder(view)
            }

            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    /**
     * The casts rely on getItemViewType having given this position the holder class that matches
     * its item. A holder of any other class is left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ZoneViewHolder -> holder.bind(items[position] as ZoneItem)
            is PlayerViewHolder -> holder.bind(items[position] as PlayerItem)
        }
    }

    /**
     * Items that are neither ZoneItem nor PlayerItem throw here, during layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is ZoneItem -> ZONE_VIEW_TYPE
            is PlayerItem -> PLAYER_VIEW_TYPE
            else -> throw IllegalArgumentException("Invalid type of data $position")
        }
    }

    /**
     * The diff is computed synchronously on the calling thread. items must be swapped before
     * dispatchUpdatesTo, because the notifications it sends make RecyclerView read counts and bind
     * rows from the new list.
     */
    fun submitList(newItems: List<LeaderboardItem>) {
        val diffCallback = ContactDiffCallback(items, newItems)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        items = newItems
        diffResult.dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size
}
