/*
 * Shows the achievements screen, made up of badges, daily missions and the monthly mission.
 * onCreate first binds whatever AchievementsManager returns from its getDailyMissions2,
 * getMonthlyMissions2 and getBadges2 calls. It then registers three ResultHandler callbacks whose
 * fetch results rebind the same views. Each list's adapter is created on its first bind and
 * afterwards receives new data through submitBadges or submitTasks. Binding hides the matching
 * placeholder card and shows the content, and all binding is routed through runOnMain.
 */
package com.valrenix.screens.main

import app.missions.adapter.BadgesAdapter
import app.missions.adapter.DailyMissionsAdapter
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.async.ResultHandler
import coil.Coil
import coil.request.ImageRequest
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.tabs.TabLayout
import com.dalrovia.commons.extensions.runOnMain
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.achievements.AchievementsManager
import com.valrenix.navigation.TabNavigator
import com.valrenix.screens.YunoActivity
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import missions.Month
import app.missions.Badge
import app.missions.Missions
import app.missions.MonthlyMissions

class AchievementsActivity : YunoActivity() {

    /**
     * Both adapters stay null until the first data arrives. The bind helpers test for null to
     * choose between setting up the RecyclerView and submitting new items.
     */
    private var missionList: RecyclerView? = null
    private var missionAdapter: BadgesAdapter? = null

    private var dailyMissionList: RecyclerView? = null
    private var dailyMissionAdapter: DailyMissionsAdapter? = null

    /**
     * Finds the last day of the given month and year by moving today into that month and taking
     * its lengthOfMonth. Example: today is 10 March 2024, month 3, year 2024, which gives 31 March
     * and so 21 days. For an earlier month today is after its end, so the result is 0; on the last
     * day itself the result is also 0.
     */
    private fun daysUntilMonthEnd(month: Int, year: Int): Long {

        val today = LocalDate.now()

        val lastDayOfMonth = today
            .withMonth(month)
            .withYear(year)
            .withDayOfMonth(today.withMonth(month).withYear(year).lengthOfMonth())

        return if (today.isAfter(lastDayOfMonth)) {

            0 // already past month end
        } else {

            ChronoUnit.DAYS.between(today, lastDayOfMonth)
        }
    }

    override fun handleBackNavigation() {

        navigateBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_achievements)

        missionList = findViewById(R.id.badges_recycler)
        dailyMissionList = findViewById(R.id.daily_missions_recycler)

        (AchievementsManager.FACTORY.supply().getDailyMissions2(true))?.let {

            // Daily missions bind only when their tasks are non-null and non-empty. The monthly
            // mission below binds whenever it is non-null, and badges bind only when the list is
            // non-empty; otherwise nothing is bound at this point.
            val tasks = it.tasks

            tasks?.let { list ->

                if (list.isNotEmpty()) {

                    showDailyMissions(it)
                }
            }
        }

        (AchievementsManager.FACTORY.supply().getMonthlyMissions2(true))?.let { showMission(it) }

        (AchievementsManager.FACTORY.supply().getBadges2(true)).let {

            if (it.isNotEmpty()) {

                showMissions(missions = it.toList())
            }
        }

        // The three callback fields are property initialisers, set while the activity is
        // constructed and before onCreate, so they already exist when the fetches are registered
        // here.
        registerDailyMissionsListener()

        registerMissionListener()

        registerMissionListListener()
    }

    override fun onResume() {

        super.onResume()

        TabNavigator.setupTabNavigation(1, findViewById<TabLayout>(R.id.tab_layout), this)
    }

    /**
     * Errors from all three fetches are only logged and leave the current views as they are.
     * Successful results follow the same emptiness rules as the initial reads in onCreate.
     */
    private val missionListCallback: ResultHandler<List<Badge>> = object : ResultHandler<List<Badge>> {

        override fun onError(error: Throwable) {

            Console.error(error)
        }

        override fun onSuccess(result: List<Badge>?) {

            result?.let {

                if (it.isNotEmpty()) {

                    showMissions(result)
                }
            }
        }
    }

    private val dailyMissionsCallback: ResultHandler<Missions> = object : ResultHandler<Missions> {

        override fun onError(error: Throwable) {

            Console.error(error)
        }

        override fun onSuccess(mission: Missions?) {

            mission?.let {

                if (!it.tasks.isNullOrEmpty()) {

                    showDailyMissions(it)
                }
            }
        }
    }

    private val missionCallback: ResultHandler<MonthlyMissions> = object : ResultHandler<MonthlyMissions> {

        override fun onError(error: Throwable) {

            Console.error(error)
        }

        override fun onSuccess(result: MonthlyMissions?) {

            result?.let {

                showMission(result)
            }
        }
    }

    private fun registerMissionListListener() {

        (AchievementsManager.FACTORY.supply().fetchBadges(missionListCallback))
    }

    private fun registerDailyMissionsListener() {

        (AchievementsManager.FACTORY.supply().fetchDailyMissions(dailyMissionsCallback))
    }

    private fun registerMissionListener() {

        (AchievementsManager.FACTORY.supply().fetchMonthlyMissions(missionCallback))
    }

    private fun showMissions(missions: List<Badge>) {

        val activity = this

        runOnMain { activity.missionAdapter.bindMissions(missions, activity) }
    }

    /**
     * The nullable receiver is missionAdapter as read when the call runs. When it is null, this
     * builds the adapter and a vertical LinearLayoutManager; missionAdapter here means the
     * activity's field, which is assigned before being attached to missionList.
     */
    private fun BadgesAdapter?.bindMissions(missions: List<Badge>, activity: AchievementsActivity) {

        if (this == null) {

            missionAdapter = BadgesAdapter(missions)

            val missionLayoutManager = LinearLayoutManager(activity)

            missionList?.let {

                it.layoutManager = missionLayoutManager

                it.adapter = missionAdapter
            }

        } else {

            submitBadges(missions)
        }

        // Runs after both branches, so every bind hides the badges placeholder and shows the list.
        activity.findViewById<MaterialCardView>(R.id.badges_placeholder)?.visibility = View.GONE

        activity.missionList?.visibility = View.VISIBLE
    }

    private fun showDailyMissions(missions: Missions) {

        "Daily missions :: Update :: $missions".let {

            Console.log("$it START: $missions")

            runOnMain {

                dailyMissionAdapter.bindDailyMissions(missions, this)
            }
        }
    }

    private fun DailyMissionsAdapter?.bindDailyMissions(
        missions: Missions,
        activity: AchievementsActivity
    ) {

        // Null tasks skip binding, but the daily missions card is still made visible; both callers
        // pass only missions whose tasks are non-empty.
        missions.tasks?.let {

            if (this == null) {

                dailyMissionAdapter = DailyMissionsAdapter(it)

                val dailyMissionsLayoutManager =
                    LinearLayoutManager(activity)

                dailyMissionList?.let { list ->

                    list.layoutManager = dailyMissionsLayoutManager
                    list.adapter = dailyMissionAdapter
                }

            } else {

                submitTasks(it)
            }

        }

        activity.findViewById<MaterialCardView>(R.id.daily_missions_card)?.visibility = View.VISIBLE
    }

    /**
     * Public entry point that routes binding through runOnMain; both the initial read in onCreate
     * and missionCallback use it.
     */
    @SuppressLint("SetTextI18n")
    fun showMission(mission: MonthlyMissions) {

        val activity = this

        runOnMain {

            activity.bindMission(mission)
        }
    }

    private fun bindMission(mission: MonthlyMissions) {

        // The month number selects a string resource through Month.resourceForMonth, and the year
        // follows after a space, so month 3 and year 2024 show that resource's text followed by
        // 2024.
        findViewById<TextView>(R.id.monthly_mission_date).text =
            "${
                mission.month?.let {
                    Month.resourceForMonth(it.toInt())?.let { toInt -> getString(toInt) }
                }
            } ${mission.year}"

        mission.subtitle?.let {

            findViewById<TextView>(R.id.monthly_mission_subtitle)?.text = it
        }

        // mYear holds the month and mMonth holds the year; passed in that order to
        // daysUntilMonthEnd, they arrive as its month and year arguments. A missing value becomes
        // 0.
        val mYear = mission.month?.toLong() ?: 0L
        val mMonth = mission.year?.toLong() ?: 0L

        findViewById<TextView>(R.id.monthly_mission_days_left)?.let {

            it.text = getString(localization.R.string.days_left, daysUntilMonthEnd(mYear.toInt(), mMonth.toInt()))
        }

        findViewById<TextView>(R.id.monthly_mission_title)?.let {

            it.text = mission.title
        }

        findViewById<ImageView>(R.id.monthly_mission_image)?.let { view ->

            val url = mission.imageUrl

            // Get an ImageLoader
            val imageLoader = Coil.imageLoader(view.context)

            // Build the request
            val request = ImageRequest.Builder(view.context)

                .data(url) // Load image URL

                .target(view) // Set target ImageView

                .crossfade(true)

                .build()

            // Load the image
            imageLoader.enqueue(request)
        }

        findViewById<TextView>(R.id.monthly_mission_goal)?.let {
            it.text = getString(localization.R.string.mission_goal, mission.goal)
        }

        findViewById<TextView>(R.id.monthly_mission_progress_text)?.let {
            // Shows the raw progress over the goal, for example 3/10.
            it.text = "${mission.progress}/${mission.goal}"
        }

        findViewById<LinearProgressIndicator>(R.id.monthly_mission_progress)?.let {

            // A missing progress or goal shows as 0 on the bar. The max comes first, as the bar
            // clamps the progress to the max it has.
            it.max = mission.goal?.toInt() ?: 0

            it.progress = mission.progress?.toInt() ?: 0
        }

        // Each bind hides the monthly placeholder and shows the mission card again, so a later
        // fetch result simply rewrites the same fields.
        findViewById<MaterialCardView>(R.id.monthly_mission_placeholder)?.let {
            it.visibility = View.GONE
        }

        findViewById<MaterialCardView>(R.id.monthly_mission_card)?.apply {
            visibility = View.VISIBLE
        }
    }
}
