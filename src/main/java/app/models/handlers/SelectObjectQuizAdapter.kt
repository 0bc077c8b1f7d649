/*
 * Shows single-choice answers as cards with an optional caption and image, and reports each tap to
 * the listener before the reveal. A tap stores the item as selected and redraws. Turning
 * animationsEnabled on redraws in reveal mode: the selected card shows correct or wrong colors
 * with an animation, and after a wrong pick each correct answer is also marked. Every bind
 * rebuilds the card from the item and these two fields.
 */
package app.models.handlers

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.card.MaterialCardView
import com.valrenix.api.models.content.QuizQuestionAnswer
import com.valrenix.design.R

class SelectObjectQuizAdapter(

    private var items: List<QuizQuestionAnswer>,
    private val listener: ItemHandler

) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until the first tap; while null, no card is highlighted or revealed.
     */
    private var selected: QuizQuestionAnswer? = null

    /**
     * Acts as the reveal switch; while true, taps are ignored.
     */
    var animationsEnabled: Boolean = false

        @SuppressLint("NotifyDataSetChanged")
        set(value) {

            field = value

            notifyDataSetChanged()
        }

    private fun onItemClick(
        item: QuizQuestionAnswer,
        view: View
    ) {

        // Before the reveal the choice can change, and each tap calls listener.handle again and
        // moves the highlight.
        if (!animationsEnabled) {

            listener.handle(item)

            selected = item

            notifyDataSetChanged()
        }
    }

    @SuppressLint("NotifyDataSetChanged", "UseCompatLoadingForDrawables")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = items[position]

        (holder as SelectObjectViewHolder).apply {

            card.setOnClickListener {

                onItemClick(
                    item, view = it
                )
            }

            // The normal font is set first on every bind so a reused holder drops the selected
            // font.
            title.typeface = ResourcesCompat.getFont(holder.itemView.context, R.font.title_font)

            title.apply {

                text = item.text

                // The caption is hidden for null or empty text, leaving an image-only card.
                visibility = when {

                    !item.text.isNullOrEmpty() -> View.VISIBLE

                    else -> View.GONE
                }
            }

            // The density is truncated before scaling, so at density 2.5 the default stroke is 4
            // px and the selected one 8 px.
            val checkSize = holder.itemView.context.resources.displayMetrics.density.toInt() * 2

            card.setStrokeColor(holder.itemView.context.getColor(R.color.card_stroke))

            card.setStrokeWidth(checkSize)

            animation.visibility = View.GONE

            // Without a mediaUrl, load is called with null rather than skipped, so the image view
            // is still updated for items that have no media.
            item.mediaUrl?.let { b64Image ->

                image.apply {

                    load(b64Image) {

                        crossfade(true)
                    }
                }
            } ?: image.load(null as String?)

            selected?.let {

                val selectedSize = holder.itemView.context.resources.displayMetrics.density.toInt() * 4

                when {

                    selected == item -> {

                        title.typeface = ResourcesCompat.getFont(holder.itemView.context, R.font.title_font_selected)

                        card.setStrokeColor(holder.itemView.context.getColor(R.color.card_stroke_selected))
                        card.setStrokeWidth(selectedSize)

                        // In reveal mode the selected card keeps the wider stroke and selected
                        // font, but its color becomes answer_correct or answer_wrong.
                        if (animationsEnabled) {

                            animation.visibility = View.VISIBLE

                            if (item.isCorrect == true) {

                                card.setStrokeColor(holder.itemView.context.getColor(R.color.answer_correct))

                                animation.setAnimation(R.raw.anim_correct)

                                animation.playAnimation()

                            } else {

                                card.setStrokeColor(holder.itemView.context.getColor(R.color.answer_wrong))

                                animation.setAnimation(R.raw.anim_wrong)

                                animation.playAnimation()
                            }
                        }
                    }

                    // For other cards in reveal mode, if the pick was not correct, every item with
                    // isCorrect true gets the correct color, the wide stroke and the animation.
                    animationsEnabled -> {

                        // Process when the selected option is incorrect

                        if (selected?.isCorrect != true && item.isCorrect == true) {

                            card.setStrokeWidth(selectedSize)

                            card.setStrokeColor(holder.itemView.context.getColor(R.color.answer_correct))

                            animation.setAnimation(R.raw.anim_correct)

                            animation.visibility = View.VISIBLE

                            animation.playAnimation()
                        }
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =

        SelectObjectViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_select_object, parent, false
            )
        )

    override fun getItemCount() = items.size

    /**
     * All four views are declared non-null, so the item_select_object layout must contain each id.
     */
    class SelectObjectViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var card: MaterialCardView = view.findViewById<MaterialCardView>(R.id.card)

        var title: TextView = view.findViewById<TextView>(R.id.title)

        var image: ImageView = view.findViewById<ImageView>(R.id.image)

        var animation: LottieAnimationView = view.findViewById<LottieAnimationView>(R.id.animation)
    }
}
