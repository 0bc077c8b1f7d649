package app.missions

import com.google.gson.annotations.SerializedName

/**
 * What AchievementsManager keeps between launches: the badges and the daily and monthly missions.
 */
data class AchievementsState(
    @SerializedName("badges") var badges: MutableList<Badge>? = mutableListOf(),
    @SerializedName("dailyMissions") var dailyMissions: Missions? = null,
    @SerializedName("monthlyMissions") var monthlyMissions: MonthlyMissions? = null
)
