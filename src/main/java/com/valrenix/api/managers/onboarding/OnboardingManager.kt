/*
 * Caches onboarding data fetched through OnboardingService in a stored OnboardingConfiguration and
 * computes per-category progress for the onboarding screens. loadData starts nine background
 * tasks, and each calls one service-backed getter. Every getter reads the current configuration,
 * or builds a new one when none is stored, copies its result into one field and saves the
 * configuration back. The loading flag is raised for that run, initialized is set when it ends,
 * and a ready broadcast follows. getCategoryProgress starts one task per category over
 * ContentManager data, waits on a latch, and merges the percentages into the configuration's
 * categoriesStats.
 */
package com.valrenix.api.managers.onboarding

import android.annotation.SuppressLint
import android.content.Intent
import app.async.ResultHandler
import app.context.ApplicationHolder
import app.factories.Loadable
import app.factories.ResettableInstance
import app.loading.Lifecycle
import app.loading.Milestone
import com.google.gson.stream.MalformedJsonException
import com.dalrovia.commons.extensions.execute
import com.dalrovia.commons.extensions.executeWithErrorHandler
import com.dalrovia.commons.extensions.isOnMainThread
import com.dalrovia.commons.extensions.report
import com.dalrovia.commons.lifecycle.exception.InitializingException
import com.dalrovia.commons.lifecycle.exception.NotInitializedException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.application.BaseApplication
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.models.content.Story
import com.valrenix.api.models.content.QuizStatus
import com.valrenix.api.services.onboarding.OnboardingService
import com.valrenix.core.settings.SettingsManager
import com.valrenix.screens.onboarding.OnboardingBaseActivity
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import app.onboarding.OnboardingCategory
import app.onboarding.OnboardingConfiguration
import app.onboarding.OnboardingHomepage
import app.onboarding.OnboardingStory
import app.onboarding.OnboardingTopic
import app.onboarding.UserProfile

/**
 * One shared instance is handed out through the companion's supply(), and reset() clears the
 * completed flag before delegating to the base reset.
 */
@SuppressLint("StaticFieldLeak")
class OnboardingManager private constructor() :
    ApplicationHolder<OnboardingConfiguration>(),
    OnboardingService.Actions,
    Milestone,
    Lifecycle,
    Loadable {

    /**
     * Per-category tallies that loadCategoryStats fills while getCategoryProgress waits.
     * nullStatusCount and statusFoundCount count story quizzes whose status was missing or found
     * in the status map.
     */
    private data class CategoryStatsData(
        var totalStories: Int = 0,
        var totalQuestions: Int = 0,
        var completedStories: Int = 0,
        var completedQuestions: Int = 0,
        var nullStatusCount: Int = 0,
        var statusFoundCount: Int = 0,
    )

    /**
     * supply() returns the manager built by create(). Every static check below reads state through
     * that instance or through the other managers' instances.
     */
    companion object : ResettableInstance<OnboardingManager>() {

        override fun create(vararg p: Any?): OnboardingManager = OnboardingManager()

        fun isCacheable(): Boolean = false

        fun isShared(): Boolean = true

        const val ONBOARDING_STEP_ONE = 1

        const val ACTION_ONBOARDING_READY = "OnboardingManager.Action.Onboarding.Ready"

        const val ONBOARDING_STEP_TWO = 2

        /**
         * The onboarding has two steps, so the count equals the last step number, 2.
         */
        const val ONBOARDING_STEP_COUNT = ONBOARDING_STEP_TWO

        /**
         * The manager has run its initialization, so the onboarding flow can move between screens.
         */
        fun isEnabled(): Boolean = supply().isInitialized()

        /**
         * A signed-in user with an unexpired token does not go through the onboarding questions.
         */
        fun isSkipped(): Boolean = try {

            // A missing token gives null, so the comparison yields false and the user is not
            // skipped.
            AccessTokenManager.supply().getIdentity().accessToken?.isNotExpired() == true

        } catch (e: Exception) {

            // Any failure while reading the identity, for example an uninitialized token manager,
            // counts as not skipped.
            false
        }

        /**
         * The onboarding ran past its last screen.
         */
        fun isCompleted(): Boolean = supply().completed.get()

        /**
         * Sets the same flag that isCompleted() reads; only reset() clears it again.
         */
        fun setCompleted() = supply().completed.set(true)

        /**
         * An onboarding screen is alive in this process.
         */
        fun isOnboarding(): Boolean = BaseApplication.getCreatedActivities().any {

            // isAssignableFrom also matches subclasses, so any activity derived from
            // OnboardingBaseActivity counts.
            OnboardingBaseActivity::class.java.isAssignableFrom(it)
        }

        /**
         * Nobody has signed in on this device yet, so the auth step offers sign-up first.
         */
        fun isRegistrationFlow(): Boolean = SettingsManager.supply().obtainData()?.hasUser != true

        /**
         * After a login, the onboarding goes on when the login came from an onboarding that has
         * not finished.
         */
        fun shouldShowOnboarding(): Boolean = isOnboarding() && !isCompleted()

        /**
         * The content is read before home opens when it has not been loaded yet.
         */
        fun shouldLoadQuiz(): Boolean = !ContentManager.supply().isLoaded()
    }

    /**
     * Holds the finished-onboarding state for this process. It is atomic because the companion's
     * checks may read it from any thread.
     */
    private val completed = AtomicBoolean()

    /**
     * Becomes true only at the end of loadData, even when the load timed out or failed. It is
     * volatile so that isInitialized() and the companion's isEnabled() see the write from the
     * loading thread.
     */
    @Volatile
    private var initialized = false

    private val tag: String = "onboarding"

    /**
     * True only while loadData is running. isIdle and isReadyNow are the inverse of this flag.
     */
    private val loading = AtomicBoolean()

    /**
     * Created once with the manager; getCategoryStats returns this same instance every time.
     */
    private val categoryStats = UserProfile()

    /**
     * Error callback for executeWithErrorHandler. It still counts the latch down so that
     * getCategoryProgress's await does not wait for a task that failed.
     */
    private fun onLoadError(latch: CountDownLatch, err: Throwable) {

        report(err)

        latch.countDown()
    }

    /**
     * Computes one category's stories percentage and questions percentage and writes them into
     * progressMap under the category id. The latch is counted down in finally, so the waiting
     * caller is released on success or failure.
     */
    private fun loadCategoryStats(
        category: OnboardingCategory,
        useCache: Boolean,
        progressMap: MutableMap<UUID, Pair<Int, Int>>,
        stats: MutableMap<String, CategoryStatsData>,
        categoryName: String,
        latch: CountDownLatch,
        manager: OnboardingManager,
        statusMap: Map<UUID, QuizStatus>?,
    ) {
        try {
            // The variants are read synchronously on this worker thread; useCache is passed
            // through to ContentManager.
            val variants =
                ContentManager.supply().getHomepageVariantFilteredSync(category.id, useCache)

            var totalStories = 0
            var completedStories = 0
            var totalQuestions = 0
            var completedQuestions = 0

            for (variant in variants) {
                val playlists = variant.playlists

                if (playlists != null) {

                    for (playlist in playlists) {

                        val quiz = playlist.quiz
                        if (quiz != null) {

                            // A missing question count counts as zero, so that quiz adds nothing
                            // to the total.
                            val questionCount = quiz.numberOfQuestions?.toInt() ?: 0
                            // A quiz without an id is treated as not completed.
                            val isCompleted = quiz.id?.let { ContentManager.supply().isStoryQuizCompleted(it) } ?: false

                            // A completed quiz counts all its questions as answered. Otherwise the
                            // answered count is asked for, and the quiz's total is added in both
                            // cases.
                            if (isCompleted) {
                                completedQuestions += questionCount
                            } else {
                                try {
                                    val answeredCount = ContentManager.supply().getAnsweredQuestionsCount(
                                        quiz.id,
                                        true
                                    )

                                    completedQuestions += answeredCount
                                } catch (e: Exception) {
                                    // When the answered count cannot be read, the quiz adds to the
                                    // total but not to the completed questions, which lowers the
                                    // percentage.
                                    report(e)
                                }
                            }

                            totalQuestions += questionCount
                        }

                        val stories = playlist.stories

                        if (stories != null) {

                            for (story in stories) {

                                totalStories++

                                if (manager.isStoryCompleted(story)) {
                                    completedStories++
                                }

                                val storyQuizQuestions =
                                    story.numberOfStoryQuizQuestions?.toInt() ?: 0

                                // Story quizzes are counted only when the story has an id and at
                                // least one question.
                                if (storyQuizQuestions > 0 && story.id != null) {

                                    val quizStatus =
                                        statusMap?.values?.find { it.storyId == story.id }

                                    // No status recorded means nothing answered yet: the story's
                                    // question count raises the total while the completed count
                                    // stays the same.
                                    if (quizStatus == null) {

                                        stats[categoryName]?.let { it.nullStatusCount++ }
                                        totalQuestions += storyQuizQuestions

                                    } else {

                                        stats[categoryName]?.let { it.statusFoundCount++ }
                                        val answeredQuestions = quizStatus.numberOfAnsweredQuestions ?: 0
                                        // With a status, the total comes from the status's own
                                        // question count rather than from the story's
                                        // numberOfStoryQuizQuestions.
                                        val totQuestions = quizStatus.numberOfQuestions ?: 0

                                        // When answered equals the total, the total is added,
                                        // which is the same number. For example, 5 of 5 adds 5, 3
                                        // of 5 adds 3, and 0 of 0 adds 0.
                                        if (answeredQuestions > 0 && totQuestions > 0 && answeredQuestions == totQuestions) {

                                            completedQuestions += totQuestions
                                        } else {

                                            completedQuestions += answeredQuestions
                                        }

                                        totalQuestions += totQuestions
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Integer percentage rounded down, for example 7 completed of 20 gives 700 / 20 = 35.
            // A category with no questions gives 0 instead of dividing by zero.
            val questionsProgress =
                if (totalQuestions > 0) (completedQuestions * 100) / totalQuestions else 0

            // Same rule for stories: 1 completed of 3 gives 100 / 3 = 33.
            val storiesProgress =
                if (totalStories > 0) (completedStories * 100) / totalStories else 0

            // The pair's first value is the stories progress and its second is the questions
            // progress, matching getCategoryProgress's contract.
            progressMap[category.id] =
                storiesProgress to questionsProgress

            // The tallies are copied only when getCategoryProgress registered an entry under this
            // name; otherwise the let and apply calls do nothing.
            stats[categoryName]?.apply {
                this@apply.totalStories = totalStories
                this@apply.totalQuestions = totalQuestions
                this@apply.completedStories = completedStories
                this@apply.completedQuestions = completedQuestions
            }

        } catch (e: Exception) {

            report(e)

        } finally {

            latch.countDown()
        }
    }

    /**
     * All three calls use step two. A failure in one skips the calls after it in this task, but
     * the latch is still counted down after the catch.
     */
    private fun loadFirstBatch(latch: CountDownLatch) {
        try {
            getCategoryTitles(ONBOARDING_STEP_TWO)
            getCategoryFeeds(ONBOARDING_STEP_TWO)
            getCategoryItems(ONBOARDING_STEP_TWO)
        } catch (e: Exception) {
            report(e)
        }

        latch.countDown()
    }

    /**
     * getOnboardingCategories2 already catches its own errors, so this catch only guards against
     * errors thrown outside it.
     */
    private fun loadCategories(latch: CountDownLatch) {
        try {
            getOnboardingCategories2()
        } catch (e: Exception) {
            report(e)
        }

        latch.countDown()
    }

    private fun syncPending(latch: CountDownLatch) {
        try {
            isFavoritesSaved()
        } catch (e: Exception) {
            report(e)
        }

        latch.countDown()
    }

    private fun loadStepFour(latch: CountDownLatch) {
        try {
            // Calls the member isCompleted(), not the companion's, so this fetches and stores
            // isCategoryChooserScreenEnabled.
            isCompleted()
        } catch (e: Exception) {
            report(e)
        }

        latch.countDown()
    }

    private fun loadStepFive(latch: CountDownLatch) {
        try {
            // Fetches the flag that isLoaded() stores as showTabsNotifications.
            isLoaded()
        } catch (e: Exception) {
            report(e)
        }

        latch.countDown()
    }

    private fun loadStepSix(latch: CountDownLatch) {
        try {
            getSettings2()
        } catch (e: Exception) {
            report(e)
        }

        latch.countDown()
    }

    private fun loadStepSeven(latch: CountDownLatch) {
        try {
            // Fetches the flag that isOnline() stores as newHomepage.
            isOnline()
        } catch (e: Exception) {
            report(e)
        }

        latch.countDown()
    }

    private fun loadStepEight(latch: CountDownLatch) {
        try {
            // Fetches the value that getLanguage() stores as the configuration's variant.
            getLanguage()
        } catch (e: Exception) {
            report(e)
        }

        latch.countDown()
    }

    private fun loadStepNine(latch: CountDownLatch) {
        try {
            // Fetches the names that getCategoryNames() stores as registrationTests.
            getCategoryNames()
        } catch (e: Exception) {
            report(e)
        }

        latch.countDown()
    }

    @Throws(InitializingException::class, NotInitializedException::class)
    override fun isCompleted(): Boolean {

        val app = application
        val current = configuration
        val service = OnboardingService.createApi(app) as OnboardingService.Actions

        val out = service.isCompleted()

        val conf = current ?: OnboardingConfiguration()
        conf.isCategoryChooserScreenEnabled = out

        saveConfiguration(conf)

        return out
    }

    @Throws(InitializingException::class, NotInitializedException::class)
    override fun getLanguage(): String {

        // The template contains a constant string, so this logs a fixed START marker.
        Console.log("Variant :: Get ::${" START"}")

        val app = application
        val current = configuration
        val service = OnboardingService.createApi(app) as OnboardingService.Actions

        val out = service.getLanguage()
        Console.log("Variant :: Get :: END: Value='$out'")

        val conf = current ?: OnboardingConfiguration()
        conf.variant = out

        saveConfiguration(conf)

        Console.log("Variant :: Get :: Configuration saved value='${conf.variant}'")

        return out
    }

    /**
     * Returns the shared UserProfile held by this manager; nothing shown here fills it.
     */
    fun getCategoryStats(): UserProfile {
        return categoryStats
    }

    /**
     * Per category id: stories progress and questions progress, both in percent.
     */
    fun getCategoryProgress(useCache: Boolean): Map<UUID, Pair<Int, Int>> {
        // Concurrent because each category task writes into this map from its own thread.
        var progressMap: MutableMap<UUID, Pair<Int, Int>> = ConcurrentHashMap()

        // Keyed by category name. Two categories with the same name share one entry, and the later
        // registration replaces the earlier one.
        val stats = mutableMapOf<String, CategoryStatsData>()

        var conf: OnboardingConfiguration? = null
        try {
            conf = configuration
            // When a configuration exists, progressMap starts as a concurrent copy of the
            // configuration's categoriesStats map. Task results are written into it, and entries
            // cached by earlier runs stay in the returned map.
            conf?.let { progressMap = ConcurrentHashMap(it.categoriesStats) }
        } catch (e: IllegalStateException) {
            Console.error(e)
        }

        try {
            // The category list is fetched again through the service on every call, and an empty
            // list comes back on failure.
            var onboardingCategories = getOnboardingCategories2()

            // The story quiz statuses are read once and shared by every category task.
            val statusMap = ContentManager.supply().getStoryQuizStatusesMap(useCache)

            // Categories that already have cached stats are skipped
            if (useCache && conf != null && !conf.categoriesStats.isNullOrEmpty()) {
                val cachedKeys = conf.categoriesStats.keys
                onboardingCategories = onboardingCategories.filter { it.id !in cachedKeys }
            }

            val tasks = onboardingCategories.size
            // One count per remaining category. With none left, the count is zero and await
            // returns at once.
            val latch = CountDownLatch(tasks)

            for (category in onboardingCategories) {

                val categoryName = category.name

                // Registered before the task starts so that loadCategoryStats finds an entry to
                // fill.
                stats[categoryName] = CategoryStatsData()

                try {
                    executeWithErrorHandler(
                        { err -> onLoadError(latch, err) },
                        {
                            loadCategoryStats(
                                category,
                                useCache,
                                progressMap,
                                stats,
                                categoryName,
                                latch,
                                this,
                                statusMap
                            )
                        }
                    )
                } catch (e: RejectedExecutionException) {
                    report(e)
                    // A task that was never accepted must still count down, or the await below
                    // would wait for it indefinitely.
                    latch.countDown()
                }
            }

            // Waits with no timeout until every category task has counted down.
            latch.await()

        } catch (e: IOException) {

            Console.error(e)

        } catch (e: IllegalStateException) {

            Console.error(e)
        }

        var totalNullCount = 0
        stats.values.forEach { totalNullCount += it.nullStatusCount }

        var totalFoundCount = 0
        stats.values.forEach { totalFoundCount += it.statusFoundCount }

        val totalCategories = stats.size
        val totalUniqueStories = progressMap.size

        // Results are stored only when a configuration existed at the start; without one, the map
        // is returned but not saved.
        conf?.let {

            // The map is saved as a separate copy, so later changes to the returned map do not
            // change the saved stats.
            val mapToSave = ConcurrentHashMap<UUID, Pair<Int, Int>>()

            mapToSave.putAll(progressMap)

            it.categoriesStats = mapToSave

            try {

                saveConfiguration(it)

            } catch (e: IllegalStateException) {

                Console.error(e)
            }
        }

        return progressMap
    }

    @Throws(IOException::class, MalformedJsonException::class, IllegalStateException::class)
    fun getOnboardingCategory2(categoryId: UUID, useCache: Boolean): OnboardingCategory {

        // Running on the main thread is only reported; the lookup still goes ahead.
        if (isOnMainThread()) {
            report(IllegalStateException("RUNNING ON MAIN THREAD :: getOnboardingCategory()"))
        }

        var onboardingCategories = getOnboardingCategories2()

        // An empty list with useCache set triggers a full loadData, which blocks for up to 60
        // seconds, and then a second fetch.
        if (onboardingCategories.isEmpty() && useCache) {
            loadData()
            onboardingCategories = getOnboardingCategories2()
        }

        // Ids are compared as lowercase strings, so a match does not depend on letter case. A
        // missing id throws IllegalArgumentException rather than returning null.
        return onboardingCategories.firstOrNull { it.id.toString().lowercase() == categoryId.toString().lowercase() }
            ?: throw IllegalArgumentException("Category with id $categoryId not found")
    }

    fun isStoryCompleted(
        story: Story,
        useCache: Boolean = true,
        preload: Boolean = false
    ): Boolean {

        val status =
            ContentManager.supply()
                .obtainStoryStatus(story.id, useCache, preload)

        // A missing status counts as not done.
        return status?.isDone ?: false
    }

    override fun getLogTag(): String = "OnboardingManager :: ${this.hashCode()} ::"

    override fun isInitialized(): Boolean = initialized

    override fun isLoading(): Boolean = loading.get()

    /**
     * Ready means not loading, so this is true before the first loadData as well as after it.
     */
    override fun isReadyNow(): Boolean = isIdle()

    override fun isIdle(): Boolean {

        return !isLoading()
    }

    override fun getCacheName(): String = tag

    @Throws(InitializingException::class, NotInitializedException::class)
    override fun isOnline(): Boolean {

        val app = application
        val current = configuration
        val service = OnboardingService.createApi(app) as OnboardingService.Actions

        val isEnabled = service.isOnline()

        val conf = current ?: OnboardingConfiguration()
        conf.newHomepage = isEnabled

        saveConfiguration(conf)

        return isEnabled
    }

    @Throws(InitializingException::class, NotInitializedException::class)
    override fun isFavoritesSaved(): Boolean {

        val app = application
        val current = configuration
        val service = OnboardingService.createApi(app) as OnboardingService.Actions

        val isEnabled = service.isFavoritesSaved()

        val conf = current ?: OnboardingConfiguration()
        conf.isPlayYourFirstStoryEnabled = isEnabled

        saveConfiguration(conf)

        return isEnabled
    }

    /**
     * Blocks the calling thread until all nine tasks finish or 60 seconds pass, then marks the
     * manager initialized and announces it.
     */
    override fun loadData() {

        val t = "${getLogTag()} Load ::"

        Console.log("$t START")
        try {

            loading.set(true)

            // The load tasks all write into one stored configuration
            if (configuration == null) {
                // Saved before the tasks start, so each task finds a stored configuration rather
                // than starting from a new one.
                saveConfiguration(OnboardingConfiguration())
            }

            // One count per load task started below
            val latch = CountDownLatch(9)

            execute { loadFirstBatch(latch) }
            execute { loadCategories(latch) }
            execute { syncPending(latch) }

            execute { loadStepFour(latch) }
            execute { loadStepFive(latch) }
            execute { loadStepSix(latch) }
            execute { loadStepSeven(latch) }
            execute { loadStepEight(latch) }
            execute { loadStepNine(latch) }

            // Returns false when the 60 seconds run out before all nine counts reach zero.
            val completed = latch.await(60L, TimeUnit.SECONDS)

            if (completed) {

                Console.log("$t SUCCESS")

            } else {

                // A timeout is only reported; execution goes on, and the manager is still marked
                // initialized below.
                report(TimeoutException("Timeout-ed while waiting for onboard manager to load data"))
            }

        } catch (e: Exception) {

            // Failures while starting the tasks are logged here, and the flags below are still
            // updated.
            Console.error(t, e)
        }

        Console.log("$t END")

        // initialized is set before loading is cleared, so a reader who sees loading as false
        // after this point also sees initialized as true.
        initialized = true
        loading.set(false)

        try {

            // Announces readiness with ACTION_ONBOARDING_READY after every load, whether it
            // succeeded or not. Any failure to send is ignored.
            this.application.sendBroadcast(
                Intent(ACTION_ONBOARDING_READY)
            )

        } catch (ignore: Exception) {

        }
    }

    @Throws(InitializingException::class, NotInitializedException::class)
    override fun getCategoryItems(version: Int): List<OnboardingTopic> {

        val app = application
        val current = configuration
        val service = OnboardingService.createApi(app) as OnboardingService.Actions

        val topics = service.getCategoryItems(version)
        val conf = current ?: OnboardingConfiguration()

        conf.topics.clear()
        conf.topics.addAll(topics)

        saveConfiguration(conf)

        return topics
    }

    /**
     * Forwards the selection to the service. On success it logs the action before calling back,
     * and errors are passed on unchanged.
     */
    override fun selectCategory(categoryId: UUID, callback: ResultHandler<Unit>) {

        val app = this.application
        val service = OnboardingService.createApi(app) as OnboardingService.Actions

        service.selectCategory(
            categoryId = categoryId,
            callback = object : ResultHandler<Unit> {
                override fun onError(error: Throwable) {
                    callback.onError(error)
                }

                override fun onSuccess(value: Unit) {
                    UserManager.supply().logAction(
                        action = "saveFavoriteCategory"
                    )
                    callback.onSuccess(value)
                }
            },
        )
    }

    @Throws(IOException::class, MalformedJsonException::class, IllegalStateException::class)
    override fun getOnboardingCategories2(): List<OnboardingCategory> {

        try {

            val app = application
            val current = configuration
            val service = OnboardingService.createApi(app) as OnboardingService.Actions

            val fromServer = service.getOnboardingCategories2()
            val conf = current ?: OnboardingConfiguration()

            conf.categories.clear()
            conf.categories.addAll(fromServer)

            saveConfiguration(conf)

            return fromServer

        } catch (e: Exception) {

            Console.error(e)
        }

        return emptyList()
    }

    /**
     * Same wrapping as selectCategory: success is logged as saveFavoriteCategories and then
     * forwarded.
     */
    override fun saveFavoriteCategories2(
        categoryIds: List<UUID>,
        callback: ResultHandler<Unit>
    ) {

        val app = this.application
        val service = OnboardingService.createApi(app) as OnboardingService.Actions

        service.saveFavoriteCategories2(
            categoryIds = categoryIds,
            callback = object : ResultHandler<Unit> {
                override fun onError(error: Throwable) {
                    callback.onError(error)
                }

                override fun onSuccess(value: Unit) {
                    UserManager.supply().logAction(
                        action = "saveFavoriteCategories"
                    )
                    callback.onSuccess(value)
                }
            },
        )
    }

    @Throws(InitializingException::class, NotInitializedException::class)
    override fun getSettings2(): OnboardingHomepage {

        val app = application
        val current = configuration
        val service = OnboardingService.createApi(app) as OnboardingService.Actions

        val secondScreen: OnboardingHomepage = service.getSettings2()

        val conf = current ?: OnboardingConfiguration()

        conf.homepage = secondScreen

        saveConfiguration(conf)

        return secondScreen
    }

    @Throws(InitializingException::class, NotInitializedException::class)
    override fun isLoaded(): Boolean {

        val app = application
        val current = configuration
        val service = OnboardingService.createApi(app) as OnboardingService.Actions

        val isEnabled = service.isLoaded()

        val conf = current ?: OnboardingConfiguration()
        conf.showTabsNotifications = isEnabled

        saveConfiguration(conf)

        return isEnabled
    }

    @Throws(InitializingException::class, NotInitializedException::class)
    override fun getCategoryNames(): List<String> {

        val app = application
        val current = configuration
        val service = OnboardingService.createApi(app) as OnboardingService.Actions

        val names = service.getCategoryNames()
        val conf = current ?: OnboardingConfiguration()
        // The names are stored in a copy-on-write list, while the service's own list is what gets
        // returned.
        val appended = CopyOnWriteArrayList<String>()

        appended.addAll(names)

        conf.registrationTests = appended

        saveConfiguration(conf)

        return names
    }

    @Throws(InitializingException::class, NotInitializedException::class)
    override fun getCategoryFeeds(version: Int): List<OnboardingStory> {

        val app = application
        val current = configuration
        val service = OnboardingService.createApi(app) as OnboardingService.Actions

        val feeds = service.getCategoryFeeds(version)
        val conf = current ?: OnboardingConfiguration()

        conf.stories.clear()
        conf.stories.addAll(feeds)

        saveConfiguration(conf)

        return feeds
    }

    /**
     * Success is logged under the action name resetFavoriteCategory before the callback is
     * invoked.
     */
    override fun saveFavoriteCategoriesAll(callback: ResultHandler<Unit>) {

        val app = this.application
        val service = OnboardingService.createApi(app) as OnboardingService.Actions

        service.saveFavoriteCategoriesAll(
            callback = object : ResultHandler<Unit> {
                override fun onError(error: Throwable) {
                    callback.onError(error)
                }

                override fun onSuccess(value: Unit) {
                    UserManager.supply().logAction(
                        action = "resetFavoriteCategory"
                    )
                    callback.onSuccess(value)
                }
            },
        )
    }


    @Throws(InitializingException::class, NotInitializedException::class)
    override fun getCategoryTitles(version: Int): List<String> {

        val app = application
        val current = configuration
        val service = OnboardingService.createApi(app) as OnboardingService.Actions

        val titles = service.getCategoryTitles(version)

        val conf = current ?: OnboardingConfiguration()

        conf.screens.clear()
        conf.screens.addAll(titles)

        saveConfiguration(conf)

        return titles
    }

    /**
     * Logs before delegating to the base class's lock.
     */
    override fun lock() {

        Console.log("${getLogTag()} Reset :: PRE-LOCK")

        super.lock()
    }

    override fun reset(): Boolean {

        Console.log("${getLogTag()} Reset :: PRE-START")

        // Cleared first so that a reset instance reports the onboarding as not completed; the base
        // class's result is returned unchanged.
        completed.set(false)

        return super.reset()
    }
}

/**
 * Records in the log a change the user made to their account data.
 */
private fun UserManager.logAction(action: String) {

    // Writes only a log line tagged with the UserManager instance's hash; no account data is
    // changed here.
    Console.log("UserManager :: ${hashCode()} :: Action :: $action")
}
