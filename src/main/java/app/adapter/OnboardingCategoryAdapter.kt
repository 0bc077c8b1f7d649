/*
 * Shows onboarding categories as a single-choice RecyclerView list. Each bound row gets a title,
 * an icon looked up by category name and loaded with Glide, and a click handler. The adapter
 * remembers the chosen category's UUID rather than its position. A click gives haptic feedback,
 * records the id, reports it to the listener and redraws every row so that the earlier choice
 * loses its tint.
 */
package app.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.onboarding.OnboardingCategory
import app.question.CategoryIcon
import app.ui.HapticFeedbackUtil
import com.bumptech.glide.Glide
import com.valrenix.design.ResourceIds
import java.util.UUID

class OnboardingCategoryAdapter(
    private val onboardingCategories: List<OnboardingCategory>,
    private val clickListener: IdentityListener
) : RecyclerView.Adapter<OnboardingCategoryAdapter.CategoryViewHolder>() {
    /**
     * Null until the first click, so all rows start white.
     */
    private var selectedId: UUID? = null

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view){
        /**
         * Each view is looked up once per holder and is nullable, so a layout lacking one makes
         * that setter do nothing.
         */
        private var titleView: TextView?
        private var iconView: ImageView?
        private var backgroundView: LinearLayout?

        init {
            titleView = view.findViewById(ResourceIds.ValueResources.categoryTitle)

            iconView = view.findViewById(ResourceIds.ValueResources.categoryImage)

            backgroundView = view.findViewById(ResourceIds.ValueResources.categoryContainer)

        }

        fun setTitle(title: String) {
            titleView?.text = title
        }

        fun setIcon(iconRes: Int) {
            iconView?.let {
                Glide.with(it)
                    .load(iconRes)
                    .into(it)
            }
        }

        fun setHighlighted(isHighlighted: Boolean) {
            // The chosen row gets the tint and all others are reset to white, which clears a tint
            // a recycled holder may still carry.
            val backgroundColor = if (isHighlighted) Color.parseColor("#3379DAC8")
            else Color.WHITE

            backgroundView?.setBackgroundColor(backgroundColor)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(ResourceIds.StringIds.onboardingCategoryItem, parent, false)

        return CategoryViewHolder(view)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val item = onboardingCategories[position]

        holder.setTitle(item.title)
        holder.setIcon(CategoryIcon.getIconRes(item.name))

        holder.itemView.setOnClickListener {
            HapticFeedbackUtil.clickFeedback(holder.itemView.context)
            selectedId = item.id
            clickListener.onIdentity(item.id)
            // A full refresh is needed because the previously selected row, at an unknown
            // position, must be rebound to lose its highlight.
            notifyDataSetChanged()
        }

        val isSelected = item.id == selectedId
        holder.setHighlighted(isSelected)
    }

    override fun getItemCount(): Int = onboardingCategories.size
}
