/*
 * Lists single-choice quiz answers as lettered cards; after one is tapped, it highlights that card
 * and can then reveal the right and wrong answers. A tap is accepted only while selectable is
 * false: it reports the answer to the ItemHandler listener, stores it as selectedItem and rebinds
 * every row. onBindViewHolder resets each card to the default look, then reads selectedItem and
 * selectable together. The chosen card is highlighted, and only when selectable is true are the
 * chosen card and the other correct answers coloured and animated. Setting selectable to true
 * therefore both blocks further taps and shows the outcome.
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
import com.valrenix.screens.main.data.Alphabet

class SelectableOrderItemsAdapter(
    private var items: List<QuizQuestionAnswer>,
    private val listener: ItemHandler
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until the first accepted tap. It is compared with each row's item using ==, so an
     * equals match counts as chosen.
     */
    private var selectedItem: QuizQuestionAnswer? = null
    /**
     * The setter rebinds all rows because this flag both gates taps in onItemClick and turns on
     * result colouring in onBindViewHolder.
     */
    var selectable = false
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    @SuppressLint("NotifyDataSetChanged", "UseCompatLoadingForDrawables")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val viewHolder = (holder as AnswerViewHolder)

        // The listener is set again on every bind, so a recycled card reports the item at its
        // current position.
        viewHolder.card.setOnClickListener { view -> onItemClick(item, view) }

        val typeface = ResourcesCompat.getFont(
            holder.itemView.context,
            R.font.answer_default
        )
        viewHolder.titleText.typeface = typeface

        // The label comes from Alphabet.toLetter applied to the 0-based position.
        viewHolder.positionText.text = Alphabet.toLetter(position)
        viewHolder.titleText.setText(item.text)

        // At density 2.75 the default stroke is 2 * 2 = 4 px, and the chosen card below gets 2 * 4
        // = 8 px.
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
        // Defaults are reset first because recycled holders may still show a previous row's
        // highlight or running animation.
        viewHolder.animationView.visibility = View.GONE

        // Once an answer has been chosen, reveal the correct one among the others
        if (selectedItem != null && selectable ) {

            // Only correct answers other than the chosen one are revealed here; the chosen row is
            // styled by the next block, whether it is right or wrong.
            if (item.isCorrect == true && selectedItem != item) {
                viewHolder.animationView.visibility = View.VISIBLE
                if (item.isCorrect == true) {
                    viewHolder.positionText.setTextColor(
                        holder.itemView.context.getColor(R.color.answer_position_highlighted)
                    )
                    viewHolder.card.strokeColor =
                        holder.itemView.context.getColor(R.color.answer_correct)
                    viewHolder.container.setBackgroundColor(
                        holder.itemView.context.getColor(R.color.answer_correct)
                    )
                    viewHolder.animationView.setAnimation(R.raw.answer_correct)
                    viewHolder.animationView.playAnimation()
                }
            }

        }
        // The chosen card always gets the highlighted font, stroke and colours. The correct or
        // wrong colours and the matching animation replace them only once selectable is true.
        if (selectedItem != null && selectedItem == item) {
            val typeface = ResourcesCompat.getFont(
                holder.itemView.context,
                R.font.answer_highlighted
            )

            viewHolder.titleText.typeface = typeface
            val pixel = holder.itemView.context.resources.displayMetrics.density.toInt()
            val targetPixel = pixel * 4
            viewHolder.card.strokeColor =
                holder.itemView.context.getColor(R.color.answer_highlighted)
            viewHolder.card.strokeWidth = targetPixel
            viewHolder.container.setBackgroundColor(
                holder.itemView.context.getColor(R.color.answer_highlighted)
            )
            viewHolder.positionText.setTextColor(
                holder.itemView.context.getColor(R.color.answer_position_highlighted)
            )
            if (selectable) {
                viewHolder.animationView.visibility = View.VISIBLE
                if (item.isCorrect == true) {
                    viewHolder.card.strokeColor =
                        holder.itemView.context.getColor(R.color.answer_correct)
                    viewHolder.container.setBackgroundColor(
                        holder.itemView.context.getColor(R.color.answer_correct)
                    )
                    viewHolder.animationView.setAnimation(R.raw.answer_correct)
                    viewHolder.animationView.playAnimation()
                } else {
                    viewHolder.card.strokeColor =
                        holder.itemView.context.getColor(R.color.answer_wrong)
                    viewHolder.container.setBackgroundColor(
                        holder.itemView.context.getColor(
                            R.color.answer_wrong
                        )
                    )
                    viewHolder.animationView.setAnimation(R.raw.answer_wrong)
                    viewHolder.animationView.playAnimation()
                }

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_selectable_answer, parent, false)
        return AnswerViewHolder(view)
    }

    /**
     * JvmName gives these methods JVM names that differ from the property's generated
     * getSelectable and setSelectable, so the signatures do not clash.
     */
    @JvmName("readSelectable")
    fun getSelectable(): Boolean = selectable

    @SuppressLint("NotifyDataSetChanged")
    @JvmName("writeSelectable")
    fun setSelectable(value: Boolean) {
        // Assigning the property runs its setter, which already rebinds all rows before the notify
        // below.
        selectable = value
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Taps are ignored once selectable is true, so the selection is frozen while results show.
     * Until then, each tap replaces selectedItem and calls listener.handle again.
     */
    private fun onItemClick(answer: QuizQuestionAnswer, view: View) {
        if (!selectable) {
            listener.handle(answer)
            selectedItem = answer
            notifyDataSetChanged()
        }
    }

    /**
     * Views are looked up once per inflated item_selectable_answer layout and reused on every
     * rebind.
     */
    class AnswerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var card: MaterialCardView = view.findViewById(R.id.answer_card)
        var positionText: TextView = view.findViewById(R.id.answer_position)
        var container: LinearLayout = view.findViewById(R.id.answer_container)
        var titleText: TextView = view.findViewById(R.id.answer_title)
        var animationView: LottieAnimationView = view.findViewById(R.id.answer_animation)
    }
}
