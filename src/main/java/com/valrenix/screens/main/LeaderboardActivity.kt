/*
 * Shows the current user's league leaderboard as a list of players, with separator rows marking
 * the promotion and demotion zones. On creation it checks whether the leaderboards feature is both
 * supported and unlocked for the user. If it is, the locked panel is hidden and any cached league
 * is rendered at once. If not, the locked panel is shown with the feature's info text. Either way,
 * it then requests the current league from LeaderboardsManager and renders the result over
 * whatever is on screen. The hasCachedData flag links the two paths: a network error closes the
 * screen only when nothing was rendered from cache.
 */
package com.valrenix.screens.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.User
import app.async.ResultHandler
import app.league.CurrentLeague
import app.league2.LeagueTier
import app.resources8.ResourceIds
import com.google.android.material.tabs.TabLayout
import com.dalrovia.commons.extensions.isEmpty as T
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.onUiThread as c0
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.leaderboards.LeaderboardsManager
import com.valrenix.design.LeagueLayout
import com.valrenix.navigation.TabNavigator
import com.valrenix.screens.YunoActivity
import leaderboard.LeaderboardAdapter
import leaderboard.LeaderboardItem
import leaderboard.PlayerItem
import leaderboard.ZoneItem
import strings.QuizStringResources
import java.time.Duration
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

class LeaderboardActivity : HomeBaseActivity() {

    companion object {

        /**
         * Feature name matched case-insensitively against the supported and unlocked feature
         * lists, and matched exactly when looking up the locked-panel text.
         */
        const val leaderboardKey = "leaderboards"
    }

    /**
     * View with id leaderboard_locked. It is shown when the feature is locked and hidden when it
     * is unlocked.
     */
    private var loadingIndicator: LinearLayout? = null
    private var leagueLayout: LeagueLayout? = null

    /**
     * Set only by loadCachedData once a cached league is found. The network error handler reads it
     * to choose between closing the screen and keeping the cached view.
     */
    private var hasCachedData = false
    private var updatingFromNetwork = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(ResourceIds.Strings.activity_leaderboard)

        loadingIndicator = findViewById(ResourceIds.Id.leaderboard_locked)
        leagueLayout = findViewById(ResourceIds.Id.league_layout)

        // With no current user, the panels are left as they are and no cache is loaded, but the
        // network fetch below still runs.
        val user = YunoActivity.currentUser()

        Console.info("Leaderboard :: User = $user")

        user?.let { art ->

            if (isLeaderboardUnlocked(art)) {

                hideLoadingIndicator()
                loadCachedData()

            } else {

                showLoadingIndicator()
            }
        }

        (LeaderboardsManager.factory.obtain() as LeaderboardsManager)
            .fetchCurrentLeague(object : ResultHandler<CurrentLeague> {

                // A null league is ignored, so the cached or locked view stays. A non-null league
                // is rendered with reuseAdapter false, so a fresh adapter and layout manager
                // replace any cached list.
                override fun onSuccess(leaderboard: CurrentLeague?) {

                    Console.info("Leaderboard :: leaderboard $leaderboard")

                    leaderboard?.let {

                        updatingFromNetwork = true
                        showRefreshIndicator()
                        renderLeaderboard(leaderboard, false)
                        updatingFromNetwork = false
                        hideRefreshIndicator()
                    }
                }

                override fun onError(error: Throwable) {

                    Console.error(error)

                    // The screen is closed only when nothing came from cache, which includes the
                    // locked case because loadCachedData never ran there. With cached data shown,
                    // the error is only logged and the cached league stays visible.
                    if (!hasCachedData) {

                        this@LeaderboardActivity.c0 {

                            handleFatalError(this@LeaderboardActivity, error)
                        }

                    } else {

                        Console.info("Leaderboard :: Fresh data failed but cached data is available")
                    }
                }
            })
    }

    private fun showLoadingIndicator() {

        loadingIndicator?.visibility = View.VISIBLE

        // Uses the info text of the supported leaderboards feature. With no user or no matching
        // feature the text is null, which leaves the view empty.
        findViewById<TextView>(ResourceIds.Id.leaderboard_locked_text)?.text = getRefreshText()
    }

    private fun hideLoadingIndicator() {

        loadingIndicator?.visibility = View.GONE
    }

    /**
     * Both tier checks compare the raw league name with a LeagueTier display name, exactly and
     * case-sensitively. They suppress the promotion separator in the YUNOVERSE tier and the
     * demotion separator in the MERCURY tier.
     */
    private fun isYunoverseLeague(currentLeagueTier: String?): Boolean {
        return currentLeagueTier == LeagueTier.YUNOVERSE.displayName
    }

    private fun isMercuryLeague(currentLeagueTier: String?): Boolean {
        return currentLeagueTier == LeagueTier.MERCURY.displayName
    }

    private fun formatRemainingTime(startDate: String, endDate: String): String {

        Console.log("formatRemainingTime: '$startDate' - '$endDate'")

        return run {

            // Measures the span from start to end, not from now. When T holds for either string,
            // the result is an empty string.
            if (startDate.T() || endDate.T()) {

                ""

            } else {

                // Both strings must be ISO date-times carrying an offset or zone, or
                // ZonedDateTime.parse throws. Nothing here catches that exception.
                val fmt = DateTimeFormatter.ISO_DATE_TIME
                val start = ZonedDateTime.parse(startDate, fmt)
                val end = ZonedDateTime.parse(endDate, fmt)
                val duration = Duration.between(start, end)

                // Days counts whole days, and hours is what is left over within the last day. A
                // 2-day 5-hour span gives days 2 and the days text; a 20-hour span gives days 0
                // and the hours text with 20. The hours text is only used when days is 0.
                val days = duration.toDays()
                val hours = duration.toHours() % 24

                if (days > 0) {

                    getString(QuizStringResources.QuizStringKeys.days_remaining, days)

                } else {

                    getString(QuizStringResources.QuizStringKeys.hours_remaining, hours)
                }
            }
        }
    }

    /**
     * Used only when an existing LeaderboardAdapter is reused. If no row is flagged as the current
     * user, the scroll position is left unchanged.
     */
    private fun updateAdapterAndScroll(adapter: LeaderboardAdapter, items: List<LeaderboardItem>) {

        adapter.submitList(items)
        val position = items.indexOfFirst { if (it is PlayerItem) it.isCurrentUser else false }

        findViewById<RecyclerView>(ResourceIds.Id.leaderboard_list)?.let { listView ->

            if (position > -1) {

                listView.scrollToPosition(position)
            }
        }
    }

    /**
     * The feature must be both supported and unlocked. A null unlocked list or a null feature name
     * counts as no match.
     */
    private fun isLeaderboardUnlocked(art: User): Boolean {

        Console.log("Enabled :: Unlocked: ${art.unlockedFeatures}")
        Console.log("Enabled :: Unlocked key: $leaderboardKey")

        return isLeaderboardSupported(art) &&
                art.unlockedFeatures
                    ?.any { uft ->
                        uft.unlockedFeatureName?.lowercase() == leaderboardKey.lowercase()
                    }
                    ?: false
    }

    private fun isLeaderboardSupported(art: User): Boolean {

        Console.log("Enabled :: Supported: ${art.supportedFeatures}")
        Console.log("Enabled :: Supported key: $leaderboardKey")

        // A null supported list means the feature is not supported.
        return art.supportedFeatures
            ?.any { sft ->
                sft.supportedFeatureName?.lowercase() == leaderboardKey.lowercase()
            }
            ?: false
    }

    /**
     * Matches the feature name exactly, unlike the case-insensitive checks above. Returns null
     * when there is no user or no match.
     */
    private fun getRefreshText(): String? {

        return YunoActivity.currentUser()
            ?.supportedFeatures
            ?.find { sft -> sft.supportedFeatureName == leaderboardKey }
            ?.info
    }

    /**
     * Compares the player's UUID text with the current user's id, ignoring case. A null player id,
     * a missing user or a null user id gives false.
     */
    private fun isCurrentUser(userId: UUID?): Boolean {

        userId?.let { cur ->

            val currentUser = YunoActivity.currentUser()

            return cur.toString()
                .uppercase() == currentUser?.id
                ?.uppercase()
        }

        return false
    }

    private fun showRefreshIndicator() {

        Console.info("Leaderboard :: Showing refresh indicator")
    }

    private fun hideRefreshIndicator() {

        Console.info("Leaderboard :: Hiding refresh indicator")
    }

    /**
     * Records the error and closes the screen. It is called from the c0 block in the network error
     * handler.
     */
    private fun handleFatalError(activity: LeaderboardActivity, error: Throwable) {

        recordException(error)
        activity.finish()
    }

    /**
     * Builds the rows and updates every view inside a c0 block, for both the cached render and the
     * network render. With reuseAdapter true, an existing LeaderboardAdapter gets the new list.
     * With false, a new adapter and layout manager are always installed.
     */
    @SuppressLint("SetTextI18n")
    private fun renderLeaderboard(leaderboard: CurrentLeague, reuseAdapter: Boolean = false) {

        c0 {

            val promotionCount = leaderboard.promotionCount
            val startDateValue = leaderboard.startDate
            val endDateValue = leaderboard.endDate

            // Without a league name the tier falls back to the literal mercury. That value drives
            // the logo, the title and both separator checks.
            val tier = leaderboard.name ?: "mercury"

            // A null player list is treated as empty, which shows the empty layout instead of the
            // list.
            val players = leaderboard.players ?: listOf()
            val items = mutableListOf<LeaderboardItem>()

            // Promotion / Relegation
            val lastIndex = leaderboard.demotionCount?.let { players.size - it }

            // Info card
            findViewById<TextView>(ResourceIds.Id.promotion_text).text = getString(
                QuizStringResources.QuizStringKeys.promotion_info,
                promotionCount
            )

            // The time text is cleared when either date is missing.
            findViewById<TextView>(ResourceIds.Id.remaining_time)?.text =
                if (startDateValue != null && endDateValue != null) {

                    formatRemainingTime(startDateValue, endDateValue)

                } else {

                    null
                }

            // Uses the localized tier name when LeagueTier has a resource for it, otherwise the
            // raw tier, followed by the word League.
            LeagueTier.findResourceString(tier)
                ?.let { getString(it) }
                .let { name ->

                    findViewById<TextView>(ResourceIds.Id.league_name)?.text = "${name ?: tier} League"
                }

            // League logo
            leagueLayout?.setCurrentLeague(tier)

            // Rows keep the order of the players list, and each separator follows the player whose
            // rank matches its limit. Example: 30 players, promotionCount 10 and demotionCount 5
            // give lastIndex 25, so a top ZoneItem follows rank 10 and a bottom one follows rank
            // 25. If demotionCount is null, lastIndex is null and there is no bottom separator.
            players.forEach { player ->

                items += PlayerItem(
                    player.id,
                    player.rank,
                    player.points,
                    player.username,
                    isCurrentUser(player.userId),
                    player.profileImage
                )

                if (player.rank == promotionCount && !isYunoverseLeague(tier)) {

                    items += ZoneItem(top = true)
                }

                if (player.rank == lastIndex && !isMercuryLeague(tier)) {

                    items += ZoneItem(top = false)
                }
            }

            // List
            val listView: RecyclerView? =
                findViewById(
                    ResourceIds.Id.leaderboard_list
                )

            val emptyLayout: ConstraintLayout? =
                findViewById(
                    ResourceIds.Id.empty_layout
                )

            // Swaps visibility between the empty layout and the list, so only one of them shows.
            if (players.isEmpty()) {

                emptyLayout?.visibility = View.VISIBLE
                listView?.visibility = View.GONE

            } else {

                emptyLayout?.visibility = View.GONE
                listView?.visibility = View.VISIBLE

                listView
                    ?.let {

                        // Reuse applies only when the list already has an adapter. On the first
                        // cached render none is set yet, so the else branch builds one.
                        if (reuseAdapter && it.adapter != null) {

                            val existingAdapter = it.adapter as? LeaderboardAdapter

                            // An adapter of another type is replaced by a new LeaderboardAdapter
                            // with a fresh layout manager, the same as the non-reuse path.
                            if (null == existingAdapter) {

                                val adapter = LeaderboardAdapter(items)

                                LinearLayoutManager(this@LeaderboardActivity)
                                    .also { lm ->

                                        it.setLayoutManager(lm)
                                        it.adapter = adapter

                                        // A position of -1 means no player row is flagged as the
                                        // current user, so no scroll happens.
                                        val position: Int =
                                            items.indexOfFirst { item ->
                                                if (item is PlayerItem) {
                                                    item.isCurrentUser
                                                } else {
                                                    false
                                                }
                                            }

                                        if (position > -1) {

                                            it.scrollToPosition(position)
                                        }
                                    }

                            } else {

                                updateAdapterAndScroll(existingAdapter, items)
                            }

                        } else {

                            // Non-reuse path, taken by every network render: a new adapter and
                            // layout manager replace whatever the list held, and the list scrolls
                            // to the current user's row.
                            val adapter = LeaderboardAdapter(items)

                            LinearLayoutManager(this@LeaderboardActivity)
                                .also { lm ->

                                    it.setLayoutManager(lm)
                                    it.adapter = adapter

                                    val position: Int =
                                        items.indexOfFirst { item ->
                                            if (item is PlayerItem) {
                                                item.isCurrentUser
                                            } else {
                                                false
                                            }
                                        }

                                    if (position > -1) {

                                        it.scrollToPosition(position)
                                    }
                                }
                        }
                    }
            }
        }
    }


    /**
     * Reads the cached league directly and renders it with adapter reuse. hasCachedData is set
     * before the render request. Any exception is logged and leaves the flag false, so a later
     * network error still closes the screen.
     */
    private fun loadCachedData() {

        Console.info("Leaderboard :: Loading cached data")

        try {

            // Check if we have cached data
            val cachedLeaderboard =
                LeaderboardsManager.factory.obtain()
                    .getCurrentLeague2(true)

            cachedLeaderboard?.let { leagueLeaders ->

                Console.info("Leaderboard :: Found cached data, loading immediately")

                hasCachedData = true

                renderLeaderboard(leagueLeaders, true)

            } ?: run {

                Console.info("Leaderboard :: No cached data available")
            }

        } catch (e: Exception) {

            Console.error("Leaderboard :: Error loading cached data", e)
        }
    }

    override fun onResume() {

        super.onResume()

        // Re-applies tab navigation on each resume with index 4 as the active tab. The tab layout
        // must exist, because it is force-unwrapped.
        findViewById<TabLayout>(ResourceIds.Id.tab_layout)
            .let { layout ->

                TabNavigator
                    .setupTabNavigation(
                        activeTabIndex = 4,
                        layout!!,
                        this
                    )
            }
    }

    /**
     * Recreating the activity runs onCreate again, which repeats the feature check, the cache load
     * and the network fetch.
     */
    fun reloadContent() {

        recreate()
    }
}
