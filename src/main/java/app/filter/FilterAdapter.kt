/*
 * Shows the home filter rows from currentList and tracks one selected row: the selection is found
 * once when the adapter is built, then moved by taps, which redraw the old and new rows and pass
 * the new position to the click listener.
 */
package app.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.onboarding.OnboardingCategory
import com.bumptech.glide.Glide
import filteritem.FilterCategory

/**
 * The rows of the home filter: each category with its image and its (completed/total) count, and
 * a last row for the recommended feed. The row of the category filtered now starts selected.
 */
class FilterAdapter(
    private val filterCategory: OnboardingCategory?,
    private val clickListener: FilterItemClickListener,
    private val currentList: List<FilterCategory>
) : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {

    /**
     * Matches the current category by id, or the row with no overview when no category is
     * filtered; gives -1 when nothing matches, leaving no row selected.
     */
    private var selected = currentList.indexOfFirst {

        if (filterCategory == null) it.overview == null else it.overview?.id == filterCategory.id
    }

    class FilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val image: ImageView? = view.findViewById(R.id.categoryImage)
        val title: TextView? = view.findViewById(R.id.categoryTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_onboarding_category, parent, false)

        return FilterViewHolder(view)
    }

    override fun getItemCount(): Int = currentList.size

    /**
     * Every type inflates the same layout; the type only keeps recycled holders apart.
     */
    override fun getItemViewType(position: Int): Int = currentList[position].type

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {

        val item = currentList[position]
        val overview = item.overview
        val context = holder.itemView.context

        if (overview == null) {

            holder.title?.text = context.getString(localization.R.string.recommended)
            // Hidden here and made visible again below because holders are recycled between
            // recommended and category rows.
            holder.image?.visibility = View.GONE

        } else {

            val stats = item.stats

            // With stats (3, 10) the title reads "Name (3/10)".
            holder.title?.text = if (stats == null) overview.name else "${overview.name} (${stats.first}/${stats.second})"
            holder.image?.visibility = View.VISIBLE
            holder.image?.let { Glide.with(it).load(overview.image).into(it) }
        }

        holder.itemView.isSelected = position == selected

        holder.itemView.setOnClickListener {

            val clicked = holder.bindingAdapterPosition
            val previous = selected

            selected = clicked

            // Skips -1, which previous holds when nothing was selected before.
            listOf(previous, clicked).filter { it >= 0 }.forEach { notifyItemChanged(it) }

            clickListener.onItemClick(clicked)
        }
    }
}
