/*
 * Shows a list of Badge items in a RecyclerView, one item_badge row per badge, filling a title, a
 * subtitle, a count-and-label line and an icon loaded by Glide. The adapter holds the list and
 * creates only BadgeViewHolder rows, which bind fills field by field. submitBadges swaps the list
 * and redraws every row.
 */
package app.missions.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.missions.Badge
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.valrenix.design.R

class BadgesAdapter(var items: List<Badge>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_badge, parent, false
        )

        return BadgeViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder, position: Int
    ) {

        // position comes from the range getItemCount reports, so it stays inside items; the cast
        // below holds because onCreateViewHolder makes no other holder type.
        val item = items[position]

        (holder as BadgeViewHolder).bind(item)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun submitBadges(
        badges: List<Badge>
    ) {

        items = badges

        // With no diffing, this rebinds every visible row even when only one badge changed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    class BadgeViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Each view is looked up once per holder; an id missing from the layout leaves the field
         * null, and bind then skips that view.
         */
        private var titleText: TextView? = view.findViewById(R.id.badge_title)

        private var subtitleText: TextView? = view.findViewById(R.id.badge_subtitle)

        private var countText: TextView? = view.findViewById(R.id.badge_count)

        private var iconView: ImageView? = view.findViewById(R.id.badge_icon)

        private val rootView: View = view

        @SuppressLint("SetTextI18n")
        fun bind(
            badge: Badge
        ) {

            titleText?.text = badge.title

            subtitleText?.text = badge.subtitle

            // The count, as an Int, is joined with the label by a space.
            countText?.let { textView ->

                val countLabel = badge.count?.toInt()

                textView.text = StringBuilder().append(countLabel).append(" ").append(badge.label).toString()
            }

            iconView?.let {

                if (badge.iconUrl != null) {

                    Glide.with(it.context)
                        .load(badge.iconUrl)
                        .apply(
                            RequestOptions().centerCrop()
                        )
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .into(it)
                } else {

                    // Clearing cancels any load still running for this view, so a recycled row
                    // that earlier showed a badge with an icon does not receive that image when
                    // the old request finishes.
                    Glide.with(it.context).clear(it)

                    it.setImageDrawable(null)
                }
            }
        }
    }
}
