/*
 * Shows quiz answers as numbered cards that the user reorders, and colours each card right or
 * wrong once results are turned on. The caller moves rows with moveItem, which reorders the
 * backing list in place and signals the move, and isInOrder and getItems read that same list.
 * setShowResults sets the showResults flag and rebinds every row, so onBindViewHolder switches
 * between the default styling and the result styling. applyDefaultStyle and applyHighlightStyle
 * restyle a single holder directly, without touching the list or the flag.
 */
package app.models.handlers

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.card.MaterialCardView
import com.valrenix.api.models.content.QuizQuestionAnswer
import com.valrenix.design.R
import java.util.Collections

class OrderItemsQuizAdapter(
    private var items: List<QuizQuestionAnswer>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read by onBindViewHolder on each bind; setShowResults changes it and rebinds all rows so the
     * new value shows at once.
     */
    private var showResults = false

    @SuppressLint("NotifyDataSetChanged", "UseCompatLoadingForDrawables", "SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The cast holds because onCreateViewHolder only creates AnswerViewHolder.
        val viewHolder = (holder as AnswerViewHolder)

        val typeface = ResourcesCompat.getFont(
            holder.itemView.context,
            R.font.answer_default
        )
        viewHolder.titleText.typeface = typeface

        // The label is the 1-based current slot, so it follows the row's place rather than the
        // answer's order value.
        viewHolder.positionText.text = (position + 1).toString()
        viewHolder.titleText.text = item.text

        // Density is truncated before doubling: at 2.75 the stroke is 2 * 2 = 4 px, and any
        // density below 1.0 gives 0.
        val pixel = holder.itemView.context.resources.displayMetrics.density.toInt()
        val standardPixel = pixel * 2
        viewHolder.card.strokeColor =
            holder.itemView.context.getColor(R.color.answer_stroke_default)
        viewHolder.card.strokeWidth = standardPixel
        viewHolder.container.setBackgroundColor(
            holder.itemView.context.getColor(R.color.answer_background_default)
        )
        viewHolder.positionText.setTextColor(
            holder.itemView.context.getColor(R.color.answer_position_default)
        )
        // Every default is reset before the result branch because holders are recycled and may
        // still carry an earlier row's colours or animation.
        viewHolder.animationView.visibility = View.GONE

        // Results override the defaults with the highlighted font and position colour, a 4x stroke
        // and a visible animation view, then apply the correct or wrong colours from the check
        // below.
        if (showResults) {

            val typeface = ResourcesCompat.getFont(
                holder.itemView.context,
                R.font.answer_highlighted
            )
            viewHolder.titleText.typeface = typeface
            val pixel = holder.itemView.context.resources.displayMetrics.density.toInt()
            val targetPixel = pixel * 4
            viewHolder.card.strokeWidth = targetPixel
            viewHolder.positionText.setTextColor(
                holder.itemView.context.getColor(R.color.answer_position_highlighted)
            )
            viewHolder.animationView.visibility = View.VISIBLE
            // An item is right only if it sits at its expected (1-based) position
            if (item.isCorrect == true && (item.order ?: 0L) == (position + 1).toLong()) {
                viewHolder.card.strokeColor =
                    holder.itemView.context.getColor(R.color.answer_correct)
                viewHolder.container.setBackgroundColor(
                    holder.itemView.context.getColor(R.color.answer_correct)
                )
            } else {
                viewHolder.card.strokeColor =
                    holder.itemView.context.getColor(R.color.answer_wrong)
                viewHolder.container.setBackgroundColor(
                    holder.itemView.context.getColor(
                        R.color.answer_wrong
                    )
                )
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_order_answer, parent, false)
        return AnswerViewHolder(view)
    }

    override fun getItemCount(): Int = items.size


    class AnswerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var card: MaterialCardView = view.findViewById(R.id.answer_card)
        var positionText: TextView = view.findViewById(R.id.answer_position)
        var container: LinearLayout = view.findViewById(R.id.answer_container)
        var titleText: TextView = view.findViewById(R.id.answer_title)
        var animationView: LottieAnimationView = view.findViewById(R.id.answer_animation)
    }

    /**
     * Moves the item one slot at a time with adjacent swaps, so the rows in between keep their
     * relative order: moving 0 to 2 on [A, B, C] gives [B, A, C], then [B, C, A]. When both
     * positions are equal, neither loop body runs, but the move is still notified.
     */
    fun moveItem(fromPos: Int, toPos: Int) {
        if (fromPos < toPos) {
            for (i in fromPos until toPos) {
                Collections.swap(items, i, i + 1)
            }
        } else {
            for (i in fromPos downTo toPos + 1) {
                Collections.swap(items, i, i - 1)
            }
        }
        notifyItemMoved(fromPos, toPos)
    }



    /**
     * Applies the same default look as onBindViewHolder to one holder without rebinding it; a
     * holder that is not an AnswerViewHolder makes the cast throw ClassCastException.
     */
    fun applyDefaultStyle(viewHolder: RecyclerView.ViewHolder) {
        viewHolder as AnswerViewHolder
        val typeface = ResourcesCompat.getFont(viewHolder.itemView.context, R.font.answer_default)
        viewHolder.titleText.typeface = typeface
        val pixel = viewHolder.itemView.context.resources.displayMetrics.density.toInt()
        val standardPixel = pixel * 2
        viewHolder.card.strokeColor = viewHolder.itemView.context.getColor(R.color.answer_stroke_default)
        viewHolder.card.strokeWidth = standardPixel
        viewHolder.container.setBackgroundColor(viewHolder.itemView.context.getColor(R.color.answer_background_default))
        viewHolder.positionText.setTextColor(viewHolder.itemView.context.getColor(R.color.answer_position_default))
        viewHolder.animationView.visibility = View.GONE
    }

    /**
     * A missing order counts as 0, which never equals index + 1, so any null order makes the
     * result false. Orders [2, 1, 3] fail at index 0, and an empty list returns true.
     */
    fun isInOrder(): Boolean {
        var isInOrder = true
        items.forEachIndexed { index, item ->
            if ((item.order ?: 0L) != (index + 1).toLong()) {
                isInOrder = false
            }
        }
        return isInOrder
    }

    /**
     * Uses the result branch's font, 4x stroke and position colour, but the highlighted card
     * colours instead of correct or wrong, and leaves the animation view's visibility unchanged.
     */
    fun applyHighlightStyle(holder: RecyclerView.ViewHolder?) {
        
        holder as AnswerViewHolder
        val typeface = ResourcesCompat.getFont(
            holder.itemView.context,
            R.font.answer_highlighted
        )
        holder.titleText.typeface = typeface
        val pixel = holder.itemView.context.resources.displayMetrics.density.toInt()
        val standardPixel = pixel * 4
        holder.card.strokeColor =
            holder.itemView.context.getColor(R.color.answer_highlighted)
        holder.card.strokeWidth = standardPixel
        holder.container.setBackgroundColor(
            holder.itemView.context.getColor(R.color.answer_highlighted)
        )
        holder.positionText.setTextColor(
            holder.itemView.context.getColor(R.color.answer_position_highlighted)
        )
    }

    /**
     * Returns the adapter's own list, so it reflects every moveItem reorder.
     */
    fun getItems(): List<QuizQuestionAnswer> {
        return items
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setShowResults(value: Boolean) {
        showResults = value
        notifyDataSetChanged()
    }

    fun getShowResults(): Boolean = showResults
}
