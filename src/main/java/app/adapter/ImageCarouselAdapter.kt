package app.adapter

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class ImageCarouselAdapter(
    private val imageResources: List<Int>, // List of drawable resource IDs
    private val imageWidth: Int // Fixed width of each image
) : RecyclerView.Adapter<ImageCarouselAdapter.ImageViewHolder>() {

    class ImageViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val imageView = ImageView(parent.context)
        /**
         * The width is used for both dimensions, so each image is square.
         */
        imageView.layoutParams = ViewGroup.LayoutParams(imageWidth, imageWidth)
        imageView.scaleType = ImageView.ScaleType.FIT_XY // Ensures consistent sizing
        return ImageViewHolder(imageView)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // Position wraps over the list. With 3 images, position 7 shows index 1. An empty list
        // makes the modulo throw ArithmeticException.
        val resourceId = imageResources[position % imageResources.size] // Wrap around the list
        holder.imageView.setImageResource(resourceId)
    }

    /**
     * Because of the wraparound, a small list still fills this count.
     */
    override fun getItemCount(): Int = Int.MAX_VALUE // Infinite scrolling

    // Space before first image
    class FirstItemSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left = spacing // Add extra space at the start
            }
        }
    }

    // Space after each image
    class EndSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // This also applies to the last visible item, with no check on position.
            outRect.right = spacing // Add extra space after the item
        }
    }
}
