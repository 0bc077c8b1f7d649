/*
 * Drives a matching quiz laid out in two columns: even positions form the left column and odd
 * positions the right. A tap stores the item as the left or right choice. Once both are set,
 * onItemClick judges the pair, records a timestamp in matchedTimes or failedTimes, appends correct
 * pairs to pairs and reports the outcome to the listener. onBindViewHolder reads those maps and
 * the current choices to color each card, so every state change ends with notifyDataSetChanged. A
 * delayed task clears failed marks a second later, which makes those items selectable again.
 */
package app.models.handlers

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import coil.load
import com.google.android.material.card.MaterialCardView
import com.dalrovia.commons.extensions.hasContent
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.MediaType
import com.valrenix.api.models.content.QuizQuestionAnswer
import com.valrenix.design.R as DesignR
import com.valrenix.player.view.MicroPlayerView
import unnamed.createItemPlaybackListener

/**
 * The adapter appends to pairs on each correct match, so a list passed in keeps its earlier pairs,
 * and the public property exposes the result.
 */
class PairsQuizAdapter(

    private var items: List<QuizQuestionAnswer>,
    private val listener: PairListener,
    var pairs: MutableList<Pair<QuizQuestionAnswer, QuizQuestionAnswer>>

) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Pending picks for the left and right columns. Both are reset to null as soon as a pair is
     * judged.
     */
    private var firstChoice: QuizQuestionAnswer? = null
    private var secondChoice: QuizQuestionAnswer? = null

    /**
     * Time in ms when an item was judged. The keys also act as sets, because canSelect rejects any
     * item found in either map. Failed entries are removed about one second later; matched entries
     * are never removed.
     */
    private var failedTimes = mutableMapOf<QuizQuestionAnswer, Long>()
    private var matchedTimes = mutableMapOf<QuizQuestionAnswer, Long>()

    /**
     * While true, taps are ignored. The setter redraws every card so the change shows at once.
     */
    var locked: Boolean = false

        @SuppressLint("NotifyDataSetChanged")
        set(value) {

            field = value

            notifyDataSetChanged()
        }

    private fun onItemClick(
        item: QuizQuestionAnswer,
        position: Int,
        holder: PairViewHolder,
        view: View
    ) {

        // Picking again on the same side replaces the earlier pick: tapping position 0 and then 2
        // leaves only position 2 as firstChoice.
        val isLeft = isLeftColumn(position)

        val canSelectItem = canSelect(item)

        if (!locked && canSelectItem) {

            if (isLeft) {

                firstChoice = item

            } else {

                secondChoice = item
            }

            val left = firstChoice
            val right = secondChoice

            if (left != null && right != null) {

                val pair = Pair(left, right)

                // A pair is correct only when the right order is exactly one more than the left,
                // with null counted as 0. Orders 3 and 4 match; 4 and 3, or 3 and 5, do not.
                val isPair = (pair.second.order ?: 0L) - (pair.first.order ?: 0L) == 1L

                if (isPair) {

                    matchedTimes[left] = System.currentTimeMillis()
                    matchedTimes[right] = System.currentTimeMillis()

                    pairs.add(pair)

                    Console.log("Item click :: SUCCESS: Pairs=${pairs.size}")

                } else {

                    failedTimes[left] = System.currentTimeMillis()
                    failedTimes[right] = System.currentTimeMillis()

                    Console.log("Item click :: FAILED")
                }

                Console.log("Item click :: Pairs :: ${pairs.size}")

                firstChoice = null       // Clean up
                secondChoice = null

                Console.log("Item click :: Cleaning up")

                // The third argument becomes true once every item has a matched entry, for example
                // with 8 items after the fourth correct pair.
                listener.notifyChange(
                    pair, isPair,
                    items.size == matchedTimes.size
                )

                // After 1000 ms the failed items are released and the list is redrawn. That redraw
                // also lets matched items whose timestamp is at least 1000 ms old switch from
                // answer_correct to pair_matched in onBindViewHolder.
                holder.card.postDelayed({

                    failedTimes.remove(left)
                    failedTimes.remove(right)

                    notifyDataSetChanged()

                }, 1000)
            }

            // Redraws the new selection highlight, or the match or failure colors set above.
            notifyDataSetChanged()
        }
    }

    /**
     * Zero-based positions 0, 2 and 4 give true and fall in the left column; odd positions are on
     * the right.
     */
    private fun isLeftColumn(position: Int) = (position + 1) % 2 == 1

    private fun canSelect(item: QuizQuestionAnswer): Boolean {

        val side = "Item click :: Not chosen :: Skipping ::"

        if (firstChoice == item) {

            Console.log("$side Left choice")

            return false

        }

        if (secondChoice == item) {

            Console.log("$side Right choice")

            return false
        }

        // Items already matched, or failed less than about a second ago, cannot be picked.
        return !(matchedTimes.keys.contains(item) || failedTimes.keys.contains(item))
    }

    override fun getItemViewType(position: Int): Int {

        // Falls back to 0 when the answer has no media type enum; onCreateViewHolder treats that
        // like any non-audio, non-image item.
        return items[position].getMediaTypeEnum()?.id ?: 0
    }

    @SuppressLint("UseCompatLoadingForDrawables", "NotifyDataSetChanged")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = items[position]

        (holder as PairViewHolder).apply {

            thumbnail?.apply {

                item.mediaUrl?.let { b64Image ->

                    load(b64Image) {

                        crossfade(true)
                    }

                }
            }

            if (!(item.mediaUrl ?: "").hasContent()) {

                title?.text = item.text
            }

            card.setOnClickListener {

                onItemClick(item, position, holder, it)
            }

            // The density is truncated before multiplying, so at density 2.75 checkSize is 4 px
            // and w6 is 12 px.
            val checkSize = holder.itemView.context.resources.displayMetrics.density.toInt() * 2
            val w6 = holder.itemView.context.resources.displayMetrics.density.toInt() * 6

            // Default stroke and text colors are reapplied on every bind because holders are
            // reused across items.
            card.apply {

                setStrokeColor(holder.itemView.context.getColor(DesignR.color.card_stroke))
                setStrokeWidth(checkSize)
            }

            title?.apply {

                setTextColor(holder.itemView.context.getColor(DesignR.color.card_text))
            }

            // Matched takes precedence over failed, which takes precedence over a pending
            // selection. A match shows answer_correct for its first second, then pair_matched.
            if (matchedTimes.keys.contains(item)) {

                if (System.currentTimeMillis() - (matchedTimes[item] ?: 0L) >= 1000) {

                    val color = holder.itemView.context.getColor(DesignR.color.pair_matched)

                    card.setStrokeColor(color)

                    title?.apply {

                        setTextColor(color)
                    }

                } else {

                    card.setStrokeColor(holder.itemView.context.getColor(DesignR.color.answer_correct))
                }

                card.setStrokeWidth(w6)

            } else if (failedTimes.keys.contains(item)) {

                card.setStrokeColor(holder.itemView.context.getColor(DesignR.color.answer_wrong))
                card.setStrokeWidth(w6)

            } else if (item == firstChoice || item == secondChoice) {

                card.setStrokeColor(holder.itemView.context.getColor(DesignR.color.card_stroke_selected))
                card.setStrokeWidth(w6)
            }

            player?.revealView()

            player?.context?.let { context ->

                val result = item.createItemPlaybackListener(context)

                player?.playItem(result)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =

        LayoutInflater.from(parent.context).let { inflater ->

            when {

                // Picks the layout by view type. The audio, image and plain layouts differ in
                // which of thumbnail, title and player they contain.
                viewType == MediaType.AUDIO.id -> inflater.inflate(R.layout.item_pair_quiz_audio, parent, false)

                viewType == MediaType.IMAGE.id -> inflater.inflate(R.layout.item_pair_quiz_image, parent, false)

                else -> inflater.inflate(R.layout.item_pair_quiz, parent, false)
            }
        }.let { view -> PairViewHolder(view) }

    override fun getItemCount() = items.size

    /**
     * Only card is non-null; thumbnail, title and player are nullable because not every layout has
     * them.
     */
    class PairViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var thumbnail: ImageView? = view.findViewById<ImageView?>(R.id.thumbnail)

        var title: TextView? = view.findViewById<TextView?>(R.id.title)

        var card: MaterialCardView = view.findViewById<MaterialCardView>(DesignR.id.card)

        var player: MicroPlayerView? = view.findViewById(R.id.player)
    }
}
