/*
 * Shows daily mission tasks in a RecyclerView, one item_daily_mission row per task with a title,
 * an icon, a progress bar and a done/required text. bind maps the task's taskType through
 * MissionType to an icon and a colour resource. When the type is unknown it clears the icon and
 * uses the bar's original colour. submitTasks replaces the list and redraws all rows, and each
 * list swap and each bind is logged.
 */
package app.missions.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.missions.Task as Task2
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.dalrovia.commons.logging.Console
import com.valrenix.design.R
import missions.MissionType

class DailyMissionsAdapter(
    var items: List<Task2>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_daily_mission, parent, false
        )

        return DailyMissionViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder, position: Int
    ) {

        val item = items[position]

        Console.info("UpdateDailyMissions $position data ${item.toString()} ")

        (holder as DailyMissionViewHolder).bind(item)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun submitTasks(
        items: List<Task2>
    ) {

        Console.log("Set task items :: $items")

        this.items = items

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    class DailyMissionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private var titleText: TextView? = view.findViewById(R.id.mission_title)

        private var iconView: ImageView? = view.findViewById(R.id.mission_icon)

        private var progressBar: LinearProgressIndicator? = view.findViewById(R.id.mission_progress)

        private var progressText: TextView? = view.findViewById(R.id.mission_progress_text)

        /**
         * Read at construction, before any bind, so it keeps the layout's own colour; a recycled
         * holder whose new task has no mapped colour goes back to it instead of keeping the last
         * task's colour.
         */
        private val defaultIndicatorColor: IntArray? = progressBar?.indicatorColor

        private val rootView: View = view

        /**
         * If MissionType.fromType finds no type for the key, this returns null and bind clears the
         * icon and uses the bar's default colour.
         */
        private fun lookupIcon(
            taskType: String
        ) = MissionType.fromType(taskType)?.imageResource

        private fun lookupColor(
            taskType: String
        ) = MissionType.fromType(taskType)?.colorResource

        @SuppressLint("SetTextI18n")
        fun bind(
            task: Task2
        ) {

            titleText?.text = task.title

            val iconResource = lookupIcon(taskType = task.taskType)

            iconResource?.let { res ->

                iconView?.setImageResource(res)
            } ?: iconView?.setImageDrawable(null)

            // max is set before progress because ProgressBar clamps progress to the current max: a
            // row reused from a 2/5 task and bound to 8/10 would show 5 if progress were set
            // first.
            progressBar?.max = task.requiredItems.toInt()

            progressBar?.progress = task.completedItems.toInt()

            lookupColor(taskType = task.taskType)?.let { res ->

                progressBar?.setIndicatorColor(rootView.context.getColor(res))
            } ?: defaultIndicatorColor?.let { progressBar?.setIndicatorColor(*it) }

            // Uses the same toInt values as the bar, so 3 done of 5 required reads 3/5.
            progressText?.text = "${task.completedItems.toInt()}/${task.requiredItems.toInt()}"
        }
    }
}
