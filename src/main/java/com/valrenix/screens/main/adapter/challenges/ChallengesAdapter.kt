/*
 * Binds a flat list of challenge items into a RecyclerView with sticky section headers. The type
 * each item reports picks both layout and holder: types 0 and 1 become HeaderViewHolder over
 * item_challenge_header, and any other type becomes ChallengeViewHolder over item_challenge. The
 * sticky-header base asks getHeaderPositionForItem which row heads the current section, then
 * creates and binds that header through the same path as a type 0 row. setItems replaces the whole
 * list at once.
 */
package com.valrenix.screens.main.adapter.challenges

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.shuhart.stickyheader.StickyAdapter
import com.valrenix.design.R
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Rows of view type 0 or 1 are bound as headers and must be ChallengeEntry; every other type is
 * bound as a challenge row and must be VariantChallenge.
 */
class ChallengesAdapter(private val challengesClickListener: ChallengeClickListener) :
    StickyAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder>() {

    /**
     * Copy-on-write list, so each clear and addAll in setItems swaps in a new backing array
     * instead of changing the old one in place.
     */
    private var items = CopyOnWriteArrayList<ChallengeItem>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val type = items[position].type()

        if (type == 0 || type == 1) {

            (holder as HeaderViewHolder).bind(items[position] as ChallengeEntry)

        } else {

            (holder as ChallengeViewHolder).bind(items[position] as VariantChallenge)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        type: Int
    ): RecyclerView.ViewHolder {

        // headerView holds the challenge-row layout and itemView holds the header layout, and the
        // branches below inflate them in that sense.
        val headerView = R.layout.item_challenge
        val itemView = R.layout.item_challenge_header

        return when (type) {

            0 -> {

                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(itemView, parent, false)

                // The flag is true only for type 0, which is also the type
                // onCreateHeaderViewHolder requests for the floating header.
                HeaderViewHolder(view, true)
            }
            1 -> {

                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(itemView, parent, false)

                HeaderViewHolder(view, false)
            }
            else -> {

                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(headerView, parent, false)

                ChallengeViewHolder(view, challengesClickListener)
            }
        }
    }

    /**
     * The returned value is read as the adapter position of this row's header, so every item's id
     * must be the index of its section's header in items, and a header's id must be its own index.
     */
    override fun getHeaderPositionForItem(position: Int): Int {

        return items[position].id
    }

    /**
     * The position passed here must be a header row, because the item is cast to ChallengeEntry.
     */
    override fun onBindHeaderViewHolder(
        holder: RecyclerView.ViewHolder?,
        position: Int
    ) {

        (holder as HeaderViewHolder).bind(items[position] as ChallengeEntry)
    }

    /**
     * createViewHolder routes to onCreateViewHolder with type 0, so the floating header gets the
     * same layout and HeaderViewHolder(view, true) as a type 0 row.
     */
    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {

        return createViewHolder(parent, 0)
    }

    /**
     * The whole list is swapped, so no per-item change events are sent and every visible row is
     * rebound.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(variants: List<ChallengeItem>) {

        items.clear()
        items.addAll(variants)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {

        return items.size
    }

    /**
     * The id is the row index, so it follows position rather than item identity and changes
     * whenever items shift.
     */
    override fun getItemId(position: Int): Long {

        return position.toLong()
    }

    /**
     * This is the type that onCreateViewHolder receives and that onBindViewHolder compares against
     * 0 and 1.
     */
    override fun getItemViewType(position: Int): Int {

        return items[position].type()
    }

    class HeaderViewHolder(
        view: View,
        first: Boolean
    ) : RecyclerView.ViewHolder(view) {

        private val headerText: TextView = view.findViewById(R.id.challenge_header_title)

        fun bind(section: ChallengeEntry) {

            headerText.text = section.title
        }
    }

    class ChallengeViewHolder(
        private val view: View,
        private val challengeClickListener: ChallengeClickListener
    ) : RecyclerView.ViewHolder(view) {

        private val lockIcon: ImageView = view.findViewById(R.id.challenge_lock_icon)
        private val countText: TextView = view.findViewById(R.id.challenge_count)
        private val titleText: TextView = view.findViewById(R.id.challenge_title)
        private val descriptionText: TextView = view.findViewById(R.id.challenge_description)
        private val footerText: TextView = view.findViewById(R.id.challenge_footer)
        private val statusIcon: ImageView = view.findViewById(R.id.challenge_status_icon)
        private val scoreText: TextView = view.findViewById(R.id.challenge_score)
        private val imageView: ImageView = view.findViewById(R.id.challenge_image)

        private fun onClick(
            holder: ChallengeViewHolder,
            challenge: VariantChallenge,
            itemView: View?
        ) {

            holder.challengeClickListener.onChallengeClick(challenge)
        }

        /**
         * Holders are reused, so the status icon, lock visibility and image that the completed
         * branch changes are first reset to defaults here.
         */
        fun bind(section: VariantChallenge) {

            // A fresh listener on each bind makes a click report the challenge bound now, not one
            // from an earlier binding.
            view.setOnClickListener { itemView ->

                onClick(this, section, itemView)
            }

            statusIcon.setImageResource(R.drawable.ic_challenge_status)
            lockIcon.visibility = View.INVISIBLE

            // Clearing cancels any Glide request left from a previous binding, and the null
            // drawable keeps the old picture from showing when this challenge has no image.
            Glide.with(imageView.context).clear(imageView)
            imageView.setImageDrawable(null)

            section.challenge.image?.let { url ->

                Glide
                    .with(imageView.context)
                    .load(url)
                    .apply(
                        RequestOptions()
                        .transform(CircleCrop())
                    )
                    .transition(DrawableTransitionOptions.withCrossFade(200))
                    .into(imageView)
            }

            val levelNumber = section.challenge.levelNumber

            countText.text =
                countText.context
                    .getString(
                        strings.R.string.challenge_level,
                        levelNumber.toString()
                    )

            val category = section.challenge.categoryTitle

            descriptionText.text = category
            titleText.text = section.challenge.title
            footerText.text = section.challenge.slogan

            val completed = section.isCompleted()

            // A completed challenge shows a score of 0, and any other shows its knowledgePoints:
            // finished = true with 50 points shows "0", while finished false or null shows "50".
            if (completed) {

                scoreText.text = "0"

            } else {

                val coins = section.challenge.knowledgePoints

                scoreText.text = coins.toString()
            }

            // Only completed challenges switch icons and show the lock icon that the reset above
            // hid.
            if (completed) {

                statusIcon.setImageResource(
                    R.drawable.ic_challenge_status_completed
                )

                lockIcon.setImageResource(
                    R.drawable.ic_challenge_completed
                )

                lockIcon.visibility = View.VISIBLE
            }
        }
    }
}
