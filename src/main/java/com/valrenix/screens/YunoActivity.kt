package com.valrenix.screens

import app.account.User
import app.async.ResultHandler
import app.models.auth.AccessToken
import com.dalrovia.analytics.AnalyticsSink
import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.CurrentItem
import com.valrenix.api.managers.user.UserRepository
import com.valrenix.api.models.content.Progress
import home.HomeOverview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class YunoActivity : OverviewActivity() {

    companion object {

        /**
         * Held in the companion, so every YunoActivity instance shares the last item set by
         * CurrentItemCallback.
         */
        var currentItem: CurrentItem? = null

        // Provides the given pair of strings on demand
        fun stringPairSink(first: String, second: String): AnalyticsSink<Pair<String, String>> {

            // The two strings are captured when the sink is made; every obtain() returns a new
            // Pair with those same values.
            return object : AnalyticsSink<Pair<String, String>> {

                override fun obtain(): Pair<String, String> {

                    return Pair(first, second)
                }
            }
        }
    }

    private fun getProgressFromRepository(callback: (Progress?) -> Unit) {

        // The callback runs on an IO thread, not the UI thread.
        CoroutineScope(Dispatchers.IO).launch {

            try {

                val progress = UserRepository.getUserProgress()

                callback(progress)

            } catch (e: Exception) {

                recordException(e)

                callback(null)
            }
        }
    }

    private fun getUserFromRepository(callback: (User?) -> Unit) {

        // As with progress, the callback runs off the UI thread and gets null on failure.
        CoroutineScope(Dispatchers.IO).launch {

            try {

                val user = UserRepository.getUser()

                callback(user)

            } catch (e: Exception) {

                recordException(e)

                callback(null)
            }
        }
    }
}

private class PrefetchCallback(
    private val tag: String,
    private val startTime: Long
) : ResultHandler<CurrentItem> {

    override fun onSuccess(data: CurrentItem) {

        // Elapsed time is measured from startTime; a start of 1000 and a current time of 1250 logs
        // 250ms.
        Console.log("$tag PREFETCH :: [1/5] ✓ Current item cached: $data (${System.currentTimeMillis() - startTime}ms)")
    }

    override fun onError(error: Throwable) {

        Console.error("$tag PREFETCH :: [1/5] Failed", error)
    }
}

private class RegisterGoogleCallback(
    private val tag: String,
    private val activity: YunoActivity
) : ResultHandler<AccessToken?> {

    override fun onSuccess(data: AccessToken?) {

        // The flag is cleared before the post-registration steps run, which push the token.
        BaseActivity.setFlag("registerWithGoogle", false)

        Console.log("$tag COMPLETED")

        activity.executePostRegistrationSteps(pushToken = true)
    }

    override fun onError(error: Throwable) {

        Console.error("$tag ERROR")

        activity.handleRegistrationError(error)
    }
}

private class CurrentItemCallback(
    private val tag: String,
    private val callback: ResultHandler<Boolean>?,
    private val activity: YunoActivity
) : ResultHandler<com.valrenix.api.managers.content.CurrentItem> {

    override fun onSuccess(data: com.valrenix.api.managers.content.CurrentItem) {

        // The shared item is stored before the caller is notified, so the caller can already read
        // it.
        YunoActivity.currentItem = data
        Console.log("$tag Obtained :: Current item = '${YunoActivity.currentItem}'")
        Console.log("CURRENT_ITEM_DEBUG :: Current item SET :: storyId=${data.storyId}, playlistQuiz=${data.playlistQuiz?.id}")
        callback?.onSuccess(true)

        // onCurrentItemLoaded runs on the UI thread, after callback?.onSuccess has returned on the
        // calling thread.
        activity.onUiThread {

            runCurrentItemOnUi(activity)
        }
    }

    override fun onError(error: Throwable) {

        Console.error("$tag ERROR: ${error.message}")
        Console.error("CURRENT_ITEM_DEBUG :: loadCurrentItem FAILED :: error=${error.message}", error)
        callback?.onError(error)
    }

    private fun runCurrentItemOnUi(activity: YunoActivity) {

        Console.log("CURRENT_ITEM_DEBUG :: Calling onCurrentItemLoaded on UI thread")
        activity.onCurrentItemLoaded()
        Console.log("CURRENT_ITEM_DEBUG :: onCurrentItemLoaded completed")
    }
}

private class FcmRegistrationCallback(
    private val verbose: Boolean,
    private val tag: String,
    private val startTime: Long
) : ResultHandler<Unit?> {

    override fun onSuccess(data: Unit?) {

        Console.log("FCM registration success")

        if (verbose) {

            Console.log("$tag FCM registration success :: ${YunoActivity.formatElapsedTime(startTime)}")
        }
    }

    override fun onError(error: Throwable) {

        // Errors are only recorded and are not passed on.
        recordException(error)
    }
}

private class ProgressCallback(
    private val tag: String,
    private val activity: YunoActivity,
    private val runnable: Runnable,
    private val counter: java.util.concurrent.atomic.AtomicInteger,
    private val stepRef: kotlin.jvm.internal.Ref.IntRef
) : ResultHandler<Progress?> {

    /**
     * Every path ends in exactly one onLoadStepDone call, so the shared counter still advances
     * when progress is missing or fails.
     */
    override fun onSuccess(data: Progress?) {

        val progress = data

        if (progress == null) {

            Console.warning("$tag NO PROGRESSES")
            activity.onLoadStepDone(runnable, counter, stepRef)
        }

        if (progress != null) {

            Console.log("$tag Found progress: $progress")

            // With progress present, the step completes only after onProgressesAvailable has run
            // on the UI thread.
            activity.onUiThread {

                applyProgressAndRefresh(activity, progress, runnable, counter, stepRef)
            }
        }
    }

    override fun onError(error: Throwable) {

        activity.onLoadStepDone(runnable, counter, stepRef)
    }

    private fun applyProgressAndRefresh(
        activity: YunoActivity,
        progress: Progress,
        runnable: Runnable,
        counter: java.util.concurrent.atomic.AtomicInteger,
        stepRef: kotlin.jvm.internal.Ref.IntRef
    ) {

        activity.onProgressesAvailable(progress)
        activity.onLoadStepDone(runnable, counter, stepRef)
    }
}

private class HomepageOverviewCallback(
    private val activity: YunoActivity,
    private val runnable: Runnable,
    private val counter: java.util.concurrent.atomic.AtomicInteger,
    private val stepRef: kotlin.jvm.internal.Ref.IntRef
) : ResultHandler<List<HomeOverview>?> {

    override fun onSuccess(data: List<HomeOverview>?) {

        Console.log("${activity.dataLogTag} Get homepage overview :: END")
        activity.onLoadStepDone(runnable, counter, stepRef)
    }

    override fun onError(error: Throwable) {

        Console.error("${activity.dataLogTag} Get homepage overview :: FAILED: ${error.message}")
        Console.error(error)
        // The step completes on error too, so a failed overview does not stall the rest of
        // loading.
        activity.onLoadStepDone(runnable, counter, stepRef)
    }
}
