/*
 * Renders a question's answers as list rows, turning each answer entry into a string resource and
 * optionally adding an icon and secondary text from parallel lists indexed by the same position.
 * setSelectedIndex stores the chosen row and triggers a redraw, and getView compares each position
 * with it to pick the background and font. Every branch sets visibility, background and typeface
 * explicitly, so a recycled row never keeps the look of the answer it showed before.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.question.QuestionType
import com.valrenix.design.ResourceIds

class AnswerAdapter(
    private val ctx: Context,
    private val item: QuestionType
) : BaseAdapter() {
    private fun hideImage(view: ImageView) {
        view.visibility = View.GONE
    }

    private fun hideText(view: TextView) {
        view.visibility = View.GONE
    }

    /**
     * -1 matches no position, so no row is highlighted until setSelectedIndex is called.
     */
    private var selectedIndex = -1

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return item.answers.size
    }

    override fun getItem(position: Int): Any {
        return item.answers.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses the recycled row when the list offers one and inflates a new one otherwise,
        // leaving attachment to the list.
        val view = convertView ?: LayoutInflater.from(ctx)
            .inflate(ResourceIds.StringIds.answerItem, parent, false)


        val imageView = view.findViewById<ImageView>(ResourceIds.ValueResources.answerIcon)
        val linearLayout = view.findViewById<LinearLayout>(ResourceIds.ValueResources.answerContainer)

        val textViewSecond = view.findViewById<TextView>((ResourceIds.ValueResources.answerSecondaryText))
        val textViewFirst = view.findViewById<TextView>((ResourceIds.ValueResources.answerText))

        // This is the plain text, but for DailyTarget the first four rows overwrite it with a
        // formatted string, so row 2 gets 30 as its argument; later rows keep this unformatted
        // text.
        textViewFirst.text = ctx.getString((item.answers.get(position) as Int))
        if (item == QuestionType.DailyTarget) {
            when (position){

                0 -> textViewFirst.text = ctx.getString((item.answers.get(position) as Int), 10)
                1 -> textViewFirst.text = ctx.getString((item.answers.get(position) as Int), 20)
                2 -> textViewFirst.text = ctx.getString((item.answers.get(position) as Int), 30)
                3 -> textViewFirst.text = ctx.getString((item.answers.get(position) as Int), 40)
            }
        }
        // An empty icon list hides every icon, while a null entry at this position hides only this
        // row's icon.
        if (!item.iconResources.isEmpty()) {
            (item.iconResources.get(position) as Int?)?.let {
                imageView.setImageResource(it)
                imageView.visibility = View.VISIBLE
            } ?: run {
                hideImage(imageView)
            }
        } else {
            imageView.visibility = View.GONE
        }


        // Follows the icon rule: the list is indexed by answer position, and a null entry hides
        // this row's secondary text.
        if (!item.answersSecondary.isEmpty()) {
            (item.answersSecondary.get(position) as Int?)?.let { textResId ->
                textViewSecond.text = ctx.getString(textResId)
                textViewSecond.visibility = View.VISIBLE
            } ?: run {
                hideText(textViewSecond)
            }
        } else {
            textViewSecond.visibility = View.GONE
        }

        when(position) {
            selectedIndex -> {
                when (position) {
                    // indexOf(first()) resolves to 0, so the top row gets the first-corner
                    // drawable and the row at size - 1 gets the last one; with a single answer,
                    // row 0 takes the first branch.
                    item.answers.indexOf(item.answers.first()) -> linearLayout.setBackgroundResource(
                        ResourceIds.DrawableResources.answerSelectedFirst)
                    item.answers.size - 1 -> linearLayout.setBackgroundResource(
                        ResourceIds.DrawableResources.answerSelectedLast)
                    else -> linearLayout.setBackgroundResource(ResourceIds.DrawableResources.answerSelected)
                }
                ResourcesCompat.getFont(ctx, ResourceIds.IdResources.selectedFont).let { typeface ->
                    textViewFirst.typeface = typeface
                    textViewSecond.typeface = typeface
                }
            }
            else -> {
                linearLayout.setBackgroundResource(ResourceIds.DrawableResources.answerUnselected)
                ResourcesCompat.getFont(ctx, ResourceIds.IdResources.regularFont).let {
                    textViewFirst.typeface = it
                    textViewSecond.typeface = it
                }
            }
        }

        return view
    }
}
