/*
 * Shows the user's name, avatar, knowledge points, streak days and up to five heart icons. The
 * screen is filled from cached data first, then from fresh loads. onCreate binds the views and
 * runs loadCachedData synchronously. It then observes the view model's progress and loading values
 * and starts a forced progress reload and a background user refresh. Every update path ends in
 * applyUserData, which builds a UserData snapshot and compares it with lastUserData so unchanged
 * data does not rebind the views.
 */
package com.valrenix.screens.main

import app.account.User
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.async.ResultHandler
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.tabs.TabLayout
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.user.UserRepository
import com.valrenix.api.models.content.Progress
import com.valrenix.design.ResourceIds as DesignResourceIds
import com.valrenix.navigation.TabNavigator
import com.valrenix.screens.YunoActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import resources.ResourceIds

/**
 * Activity for displaying and managing user profile information.
 */
class ProfileActivity : HomeBaseActivity() {

    /**
     * View references stay null until onCreate binds them, and each use goes through a safe call,
     * so a view that is not found is simply skipped.
     */
    private var nameText: TextView? = null
    private var knowledgePointsText: TextView? = null
    private var profileImageView: ImageView? = null
    /**
     * Holds heart_1 to heart_5 in order, because updateHeartIcons uses the list index to choose
     * filled or empty.
     */
    private var heartIcons: List<ImageView>? = null
    private var daysInStreakText: TextView? = null
    private var settingsButton: LinearLayout? = null

    private val viewModel: UserProgressViewModel by viewModels()
    /**
     * Set to true once loadCachedData has applied something. onProgressChanged finishes the
     * activity on failure only while this is still false.
     */
    private var cachedDataLoaded = false
    private var refreshing = false

    /**
     * Holds the values last written to the views. It is null until the first apply, so the first
     * comparison always reports a change.
     */
    private var lastUserData: UserData? = null

    // Data class to track user data changes
    private data class UserData(
        val name: String,
        val email: String,
        val profileImage: String?,
        val knowledgePoints: Long,
        val daysInStreak: Long,
        val heartsCount: Int
    )

    /**
     * Checks if user data has changed since last update
     */
    private fun hasUserDataChanged(newData: UserData): Boolean {

        /**
         * A null snapshot counts as changed. Otherwise any differing field does, for example
         * heartsCount 3 against 4 returns true.
         */
        val changed = lastUserData == null ||
                lastUserData?.name != newData.name ||
                lastUserData?.email != newData.email ||
                lastUserData?.profileImage != newData.profileImage ||
                lastUserData?.knowledgePoints != newData.knowledgePoints ||
                lastUserData?.daysInStreak != newData.daysInStreak ||
                lastUserData?.heartsCount != newData.heartsCount

        return changed
    }

    /**
     * Called when refreshing stops; currently only logs.
     */
    private fun hideRefreshIndicator() {

        Console.info("Profile :: Hiding refresh indicator")
    }

    /**
     * Loads cached data immediately when Profile activity opens
     */
    private fun loadCachedData() {

        Console.info("Profile :: Loading cached data")

        try {

            // This is a var because it may be replaced by the user held by the parent activity
            // when the repository cache is empty.
            var cachedUser = UserRepository.getCachedUser()
            val cachedProgress = UserRepository.getCachedOrStoredProgress(this)

            if (cachedUser == null) {

                Console.info("Profile :: No cached user in UserRepository, trying parent activity")

                // Try to get user from parent activity and populate UserRepository cache
                val parentUser = YunoActivity.getCurrentUser()

                if (parentUser != null) {

                    Console.info("Profile :: Populating UserRepository cache with user: ${parentUser.name}")
                    // Filling the repository cache lets later getCachedUser calls in the
                    // progress callbacks find this user.
                    UserRepository.populateUserCache(parentUser)
                    cachedUser = parentUser
                }
            }

            Console.info("Profile :: Cached user: ${cachedUser?.name}, Cached progress: ${cachedProgress != null}")

            // Either source is enough. A missing one leaves its own views untouched, because
            // applyUserData guards progress and user separately.
            if (cachedUser != null || cachedProgress != null) {

                Console.info("Profile :: Found cached data, loading immediately")
                // Set before applying, so a later failure in onProgressChanged does not close a
                // screen that already shows data.
                cachedDataLoaded = true

                // Load cached data immediately without any async operations
                val knowledgePoints = cachedProgress?.getHeartsCount() ?: 0L

                // Despite the variable's name, this is the heart count from getHeartsCount, and it
                // is 0 when there is no cached progress.
                Console.info("Profile :: Hearts count: $knowledgePoints")

                // Called directly rather than through updateProfileUi, because onCreate already
                // runs on the main thread. isCached forces the views to be written.
                applyUserData(
                    heartsCount = knowledgePoints,
                    progress = cachedProgress,
                    user = cachedUser,
                    isCached = true
                )

            } else {

                Console.info("Profile :: No cached data available")
            }

        } catch (e: Exception) {

            // Any failure is only logged. The layout keeps its defaults until the observers or
            // refreshUserData fill it.
            Console.error("Profile :: Error loading cached data", e)
        }
    }

    private fun onSettingsClicked(view: View) {

        // Disabled to stop repeated taps from opening several settings screens. onResume enables
        // it again.
        settingsButton?.isEnabled = false

        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    private fun onProgressChanged(progress: Progress?) {

        // Launched in a new main-dispatcher scope that is not tied to the activity lifecycle.
        CoroutineScope(Dispatchers.Main).launch {

            try {

                // This reads the repository cache, which loadCachedData may have filled from the
                // parent activity's user.
                val cachedUser = UserRepository.getCachedUser()
                val knowledgePoints = progress?.getHeartsCount() ?: 0L

                updateProfileUi(
                    heartsCount = knowledgePoints,
                    progress = progress,
                    user = cachedUser
                )

            } catch (e: Exception) {

                recordException(e)

                // The screen is closed only when no cached data was shown and it is not already
                // finishing.
                if (!cachedDataLoaded && !isFinishing) {

                    finish()
                }
            }
        }
    }

    private fun onRefreshingChanged(refreshing: Boolean) {

        this.refreshing = refreshing

        if (refreshing) {

            showRefreshIndicator()

        } else {

            hideRefreshIndicator()
        }
    }

    /**
     * Loads fresh user data in the background
     */
    private fun refreshUserData() {

        Console.info("Profile :: Refreshing user data in background")

        // Runs on the IO dispatcher inside lifecycleScope, so the work is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {

            try {

                val freshUser = UserRepository.getUser(true) // forceRefresh = true

                Console.info("Profile :: Fresh user data loaded: ${freshUser?.name}")

                // Switches to the main thread to read the view model's current progress and write
                // the views.
                withContext(Dispatchers.Main) {

                    val currentProgress = viewModel.currentProgress
                    // Hearts come from whatever progress the view model holds now, or 0 if it
                    // holds none.
                    val knowledgePoints = currentProgress?.getHeartsCount() ?: 0L

                    updateProfileUi(
                        heartsCount = knowledgePoints,
                        progress = currentProgress,
                        user = freshUser
                    )
                }

            } catch (e: Exception) {

                // Errors are only logged, and the screen keeps its previous values.
                Console.error("Profile :: Error refreshing user data", e)
            }
        }
    }

    private fun updateHeartIcons(filledHearts: Int) {

        // For example, filledHearts 3 fills icons 0 to 2 and empties 3 and 4. Zero or a negative
        // value empties all of them.
        heartIcons?.let { icons ->
            icons.forEachIndexed { index, imageView ->
                if (index < filledHearts) {
                    imageView.setImageResource(DesignResourceIds.drawable.heart_filled) // Filled heart
                } else {
                    imageView.setImageResource(DesignResourceIds.drawable.heart_empty) // Empty heart
                }
            }
        }
    }

    /**
     * Called when refreshing starts; currently only logs.
     */
    private fun showRefreshIndicator() {

        Console.info("Profile :: Showing refresh indicator")
    }

    private fun updateProfileUi(
        heartsCount: Long,
        progress: Progress?,
        user: User?,
        isCached: Boolean = false
    ) {

        // Routes through onUiThread before any view is touched, because callers may run on other
        // threads.
        onUiThread {

            applyUserData(
                heartsCount = heartsCount,
                progress = progress,
                user = user,
                isCached = isCached
            )
        }
    }

    private fun applyUserData(
        heartsCount: Long,
        progress: Progress?,
        user: User?,
        isCached: Boolean = false
    ) {

        // A missing user gives empty strings and a null image in the snapshot used for change
        // detection.
        val fullName = user?.name ?: ""
        val email = user?.email ?: ""
        val profileImage = user?.profileImage
        val knowledgePoints = progress?.knowledgePoints ?: 0L
        val daysInStreak = progress?.daysInStreak ?: 0L
        // Capped at five to match the five icons, so 7 becomes 5. Lower values pass through
        // unchanged.
        val hearts = heartsCount.toInt().coerceAtMost(5)

        val newUserData = UserData(
            name = fullName,
            email = email,
            profileImage = profileImage,
            knowledgePoints = knowledgePoints,
            daysInStreak = daysInStreak,
            heartsCount = hearts
        )

        // A cached load always writes the views. The logged hasChanged recomputes the same
        // comparison.
        if (isCached || hasUserDataChanged(newUserData)) {

            Console.info("Profile :: Updating UI - isCached: $isCached, hasChanged: ${hasUserDataChanged(newUserData)}")
            Console.info("Profile :: User name: '${newUserData.name}', Email: '${newUserData.email}'")

            // When progress is null, the hearts and counters keep their current text, even though
            // the snapshot records zeros.
            progress?.let {

                updateHeartIcons(hearts)
                knowledgePointsText?.text = it.knowledgePoints.toString()
                daysInStreakText?.text = it.daysInStreak.toString()
            }

            user?.let {

                // The image loads only when the user has a profile image. It is circle-cropped
                // with a 200 ms cross-fade, and a null image leaves the old picture in place.
                profileImageView?.let { imageView ->

                    it.profileImage?.let { profileImageUrl ->

                        Glide.with(imageView.context)
                            .load(profileImageUrl)
                            .apply(
                                RequestOptions()
                                    .transform(CircleCrop())
                            )
                            .transition(DrawableTransitionOptions.withCrossFade(200))
                            .into(imageView)
                    }
                }

                // Uses the name if it is non-empty, otherwise the email, otherwise an empty
                // string. So an empty name with an email set shows the email.
                val displayName = it.name?.takeIf { name -> name.isNotEmpty() } ?: it.email ?: ""
                Console.info("Profile :: Setting name to: '$displayName'")
                nameText?.text = displayName
            }

            // Saved only after the views are written, so a skipped update leaves the old snapshot
            // for the next comparison.
            lastUserData = newUserData
        } else {

            Console.info("Profile :: Skipping UI update - no changes detected")
        }
    }

    override fun onUserSubscribed() {

        super.onUserSubscribed()

        // On subscription, reloads the same data that onCreate starts loading: forced progress and
        // a fresh user.
        viewModel.loadProgress(forceUpdate = true)

        refreshUserData()
    }

    override fun onProgressLoaded(
        from: String,
        progress: Progress?
    ) {

        super.onProgressLoaded(from, progress)

        // Hearts are fetched asynchronously from the loaded progress. A null progress fetches
        // nothing, and onError ignores failures.
        progress?.fetchHearts(object : ResultHandler<Long> {

            override fun onSuccess(hearts: Long) {

                val count = hearts

                CoroutineScope(Dispatchers.Main).launch {

                    try {

                        val cachedUser = UserRepository.getCachedUser()

                        updateProfileUi(
                            heartsCount = count,
                            progress = progress,
                            user = cachedUser
                        )

                    } catch (e: Exception) {

                        recordException(e)

                        // Unlike onProgressChanged, this closes the screen on any failure, even
                        // when cached data is already shown.
                        if (!isFinishing) {

                            finish()
                        }
                    }
                }
            }

            override fun onError(error: Throwable) {}
        })
    }

    override fun onNavigateBack() {

        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(ResourceIds.layout.activity_profile)

        // The order of these five lookups sets which icon fills first.
        heartIcons = listOf(
            findViewById(DesignResourceIds.id.heart_1),
            findViewById(DesignResourceIds.id.heart_2),
            findViewById(DesignResourceIds.id.heart_3),
            findViewById(DesignResourceIds.id.heart_4),
            findViewById(DesignResourceIds.id.heart_5)
        )

        nameText = findViewById(ResourceIds.id.name_text)
        profileImageView = findViewById(ResourceIds.id.profile_image)
        knowledgePointsText = findViewById(ResourceIds.id.knowledge_points_text)
        settingsButton = findViewById(ResourceIds.id.settings_button)
        daysInStreakText = findViewById(ResourceIds.id.days_in_streak_text)

        settingsButton?.setOnClickListener { view -> onSettingsClicked(view) }

        // Load cached data immediately first, then set up observers for fresh data
        loadCachedData()

        // Observers are registered after the cached load, so fresh values pass through the change
        // check against what was already shown.
        viewModel.progress.observe(this) { progress ->

            onProgressChanged(progress = progress)
        }

        viewModel.loading.observe(this) { loading ->

            onRefreshingChanged(refreshing = loading)
        }

        // Start background data refresh from the beginning
        viewModel.loadProgress(forceUpdate = true)
        // Runs alongside the forced progress load. Whichever result arrives later updates the
        // views only if its snapshot differs.
        refreshUserData()
    }

    override fun onResume() {

        super.onResume()

        // Enabled again here after a return from settings, undoing the disable in
        // onSettingsClicked.
        settingsButton?.isEnabled = true
        // Tab navigation is set up again on every resume with this screen's tab layout.
        TabNavigator.setupTabNavigation(5, findViewById<TabLayout>(ResourceIds.id.tab_layout), this)
    }
}
