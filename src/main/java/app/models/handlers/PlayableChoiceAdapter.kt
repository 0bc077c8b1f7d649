/*
 * Shows single-choice answers, each with a player, and reports every tap to the listener until the
 * answers are revealed. onItemClick stores the tapped item as selected and redraws. Setting
 * animationsEnabled to true then redraws in reveal mode: the selected card turns correct or wrong
 * with a matching animation. After a wrong pick, each correct answer is highlighted too.
 * releasePlayers closes the players of the attached rows.
 */
package app.models.handlers

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.card.MaterialCardView
import com.valrenix.api.models.content.QuizQuestionAnswer
import com.valrenix.design.R as DesignR
import com.valrenix.player.view.MicroPlayerView
import unnamed.createItemPlaybackListener

class PlayableChoiceAdapter(

    private var items: List<QuizQuestionAnswer>,
    private val listener: ItemHandler

) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Last tapped answer. It is null until the first tap, and while null no card is highlighted.
     */
    private var selected: QuizQuestionAnswer? = null

    /**
     * Doubles as the reveal flag: while true, taps are ignored and onBindViewHolder shows results.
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

        // Taps before the reveal may change the choice, and each one calls listener.handle again.
        if (!animationsEnabled) {

            listener.handle(item)

            selected = item

            notifyDataSetChanged()
        }
    }

    @SuppressLint("NotifyDataSetChanged", "UseCompatLoadingForDrawables")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = items[position]

        (holder as PlayableViewHolder).apply {

            card.setOnClickListener {

                onItemClick(item, it)
            }

            // Each bind starts from the default stroke and a hidden animation, since holders are
            // reused. At density 3 the default width is 6 px and the selected width 12 px.
            val checkSize = holder.itemView.context.resources.displayMetrics.density.toInt() * 2

            card.setStrokeColor(holder.itemView.context.getColor(DesignR.color.card_stroke))

            card.setStrokeWidth(checkSize)

            animation.visibility = View.GONE

            selected?.let {

                val selectedSize = holder.itemView.context.resources.displayMetrics.density.toInt() * 4

                when {

                    selected == item -> {

                        card.setStrokeColor(holder.itemView.context.getColor(DesignR.color.card_stroke_selected))

                        card.setStrokeWidth(selectedSize)

                        // In reveal mode the selected color is replaced by answer_correct or
                        // answer_wrong, while the wider stroke stays.
                        if (animationsEnabled) {

                            animation.visibility = View.VISIBLE

                            if (item.isCorrect == true) {

                                card.setStrokeColor(holder.itemView.context.getColor(DesignR.color.answer_correct))

                                animation.setAnimation(DesignR.raw.anim_correct)

                                animation.playAnimation()

                            } else {

                                card.setStrokeColor(holder.itemView.context.getColor(DesignR.color.answer_wrong))

                                animation.setAnimation(DesignR.raw.anim_wrong)

                                animation.playAnimation()
                            }
                        }
                    }

                    // Reached only for unselected cards. When the pick was wrong or has no
                    // isCorrect value, any item with isCorrect true is shown as the right answer.
                    animationsEnabled -> {

                        // Process when the selected option is incorrect

                        if (selected?.isCorrect != true && item.isCorrect == true) {

                            card.setStrokeWidth(selectedSize)
                            card.setStrokeColor(holder.itemView.context.getColor(DesignR.color.answer_correct))

                            animation.setAnimation(DesignR.raw.anim_correct)

                            animation.visibility = View.VISIBLE

                            animation.playAnimation()
                        }
                    }
                }
            }

            // Each bind passes the player a playback listener built from the current row's item.
            player.revealView()

            item.createItemPlaybackListener(player.context).apply player@{

                player.playItem(this@player)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =

        LayoutInflater.from(parent.context)

            .inflate(R.layout.item_playable_choice, parent, false)

            .let { view -> PlayableViewHolder(view) }

    override fun getItemCount() = items.size

    /**
     * Only rows currently attached as children are reached; holders that are detached or in the
     * recycled pool are not closed here.
     */
    fun releasePlayers(recyclerView: RecyclerView) {

        for (i in 0 until recyclerView.childCount) {

            (recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) as? PlayableViewHolder)?.player?.close()
        }
    }

    class PlayableViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var card: MaterialCardView = view.findViewById<MaterialCardView>(DesignR.id.card)

        var player: MicroPlayerView = view.findViewById(R.id.player)

        var animation: LottieAnimationView = view.findViewById<LottieAnimationView>(DesignR.id.animation)
    }
}
