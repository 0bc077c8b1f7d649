package com.valrenix.screens.onboarding

import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.animation.Animator
import android.os.Handler
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.account.User
import app.adapter.ImageCarouselAdapter
import app.async.ResultHandler
import app.models.auth.AccessToken
import app.onboarding.OnboardingScreen
import app.onboarding.OnboardingStory
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.dalrovia.analytics.AnalyticsSink
import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.onboarding.OnboardingManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class OnboardingActivity : OnboardingBaseActivity() {

    /**
     * Reports whether login gave a usable token by setting result, then counts the latch down once
     * on both the success and error paths, so a thread awaiting it is released either way.
     */
    private class LoginResultCallback(

        private val tag: String,
        private val startTime: Long,
        private val result: AtomicBoolean,
        private val latch: CountDownLatch,

        ) : ResultHandler<AccessToken> {

        override fun onSuccess(accessToken: AccessToken?) {

            // The flag is cleared only on success; after an error it keeps its value.
            BaseActivity.setFlag("onFirstCheckup", false)

            Console.log(

                "$tag Logged in :: Time = ${System.currentTimeMillis() - startTime} ms"
            )

            // A null or expired token counts as a failed login even though onSuccess was called.
            result.set(accessToken != null && accessToken.isNotExpired())

            latch.countDown()
        }

        override fun onError(error: Throwable) {

            result.set(false)

            Console.log(
                "$tag Login failed :: Time = ${System.currentTimeMillis() - startTime} ms"
            )

            latch.countDown()
        }
    }

    private class ErrorOnlyCallback : ResultHandler<User> {

        override fun onSuccess(user: User?) {

            // Do nothing
        }

        override fun onError(error: Throwable) {

            AsyncExecutor.recordException(error)
        }
    }

    private suspend fun firstRunCheckupCoroutine(tag: String) {

        val start = System.currentTimeMillis()

        // Polls every 50 ms for up to 1500 ms and stops early once loading has finished and topics
        // exist. On timeout it falls through without any error.
        while ((System.currentTimeMillis() - start) < 1500) {

            // An exception here reads as "not loading", so only the topics check holds the loop
            // back.
            val isLoading = try { OnboardingManager.getInstance().isLoading } catch (_: Throwable) { false }
            // An exception reads as "no topics", so polling goes on until the time limit.
            val hasTopics = try { OnboardingManager.getInstance().getCategoryItems(2).isNotEmpty() } catch (_: Throwable) { false }

            if (!isLoading && hasTopics) {

                Console.log("$tag Onboarding config and topics ready for logged-out user after ${System.currentTimeMillis() - start}ms")

                break
            }

            try {

                // Thread.sleep blocks rather than suspends, so this loop holds the thread running
                // it for up to about 1.5 s.
                Thread.sleep(50)

            } catch (_: Throwable) {
                // Ignore
            }
        }

        withContext(Dispatchers.Main) {

            // Nothing left to do on the main thread
        }
    }

    private suspend fun onboardingReadyCoroutine(tag: String) {

        val start = System.currentTimeMillis()

        while ((System.currentTimeMillis() - start) < 1500) {

            val isLoading = try { OnboardingManager.getInstance().isLoading } catch (_: Throwable) { false }
            val hasTopics = try { OnboardingManager.getInstance().getCategoryItems(2).isNotEmpty() } catch (_: Throwable) { false }

            if (!isLoading && hasTopics) {

                Console.log("$tag Onboarding config and topics ready after ${System.currentTimeMillis() - start}ms")

                break
            }

            try {

                Thread.sleep(50)

            } catch (_: Throwable) {
                // Ignore
            }
        }

        // recordStep runs on the main thread whether the data became ready or the wait timed out.
        withContext(Dispatchers.Main) { recordStep(tag) }
    }


    private class FirstFrameListener(

        private val group: ViewGroup,
        private val activity: OnboardingActivity

    ) : ViewTreeObserver.OnPreDrawListener {

        override fun onPreDraw(): Boolean {

            // Removes itself first so the body runs only for the first frame. Returning true lets
            // that frame draw.
            group.viewTreeObserver.removeOnPreDrawListener(this)

            if (!isReady.get()) {

                isReady.set(true)
            }

            Console.log("OnboardingActivity :: FIRST_FRAME_READY set in onPreDraw (content) :: releasing splash")

            // Make the activity transition instant
            try { activity.overridePendingTransition(0, 0) } catch (_: Throwable) {}

            return true
        }
    }

    private class AutoScrollRunnable(

        private val list1: RecyclerView?,
        private val list2: RecyclerView?,
        private val list3: RecyclerView?,
        private val manager: SnappingLinearLayoutManager,
        private val adapter: ImageCarouselAdapter,
        private val handler: Handler,

        ) : Runnable {

        override fun run() {

            // If any list is missing, the runnable returns without reposting, which ends the loop.
            if (list1 == null || list2 == null || list3 == null) return

            if (manager.C2() < adapter.itemCount - 1) {

                // All three lists move by the same amount so they stay in step. 2 px every 16 ms
                // is about 125 px per second.
                list1.scrollBy(2, 0)
                list2.scrollBy(2, 0)
                list3.scrollBy(2, 0)

                handler.postDelayed(this, 16)

            } else {

                list1.M1(0)
                list2.M1(0)
                list3.M1(0)

                // Posted with no delay, so scrolling resumes on the next loop pass.
                handler.post(this)
            }
        }
    }

    private class AnimationStateListener(

        private val tag: String,
        private val activity: OnboardingActivity,
        private val stories: List<OnboardingStory>,
        private val index: Int,
        private val titleView: TextView,
        private val progressIndicator: CircularProgressIndicator,
        private val imageView: ImageView,
        private val overlayView: ImageView,
        private val subtitleView: TextView,
        private val category: String,
        private val indicatorImage: ImageView,
        private val dotsLayout: LinearLayout,
        private val navLayout: LinearLayout,

        ) : Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator) {

            Console.log("$tag START")
        }

        override fun onAnimationCancel(animation: Animator) {

            // Cancel, end and repeat all refresh the same views with the same arguments, so the
            // screen reaches one state however the animation stops or loops.
            activity.updateProgressViews(

                stories,
                index,
                titleView,
                progressIndicator,
                imageView,
                overlayView,
                subtitleView,
                category,
                indicatorImage,
                dotsLayout,
                navLayout
            )

            Console.warning("$tag CANCELED")
        }

        override fun onAnimationEnd(animation: Animator) {

            activity.updateProgressViews(

                stories,
                index,
                titleView,
                progressIndicator,
                imageView,
                overlayView,
                subtitleView,
                category,
                indicatorImage,
                dotsLayout,
                navLayout
            )

            Console.log("$tag END")
        }

        override fun onAnimationRepeat(animation: Animator) {

            activity.updateProgressViews(

                stories,
                index,
                titleView,
                progressIndicator,
                imageView,
                overlayView,
                subtitleView,
                category,
                indicatorImage,
                dotsLayout,
                navLayout
            )

            Console.log("$tag RESTARTING")
        }
    }

    private class TopicTitleProvider(

        private val options: Set<OnboardingOption>,

        ) : AnalyticsSink<String> {

        override fun obtain(): String {

            return when (OnboardingBaseActivity.currentScreen()) {

                OnboardingScreen.V2HowOldAreYouScreen,
                OnboardingScreen.V2RateGeneralKnowledgeScreen,
                OnboardingScreen.V2ImproveGeneralKnowledgeGrouped -> {

                    // first() throws on an empty set, so options must hold at least one entry. A
                    // null id becomes an empty string.
                    options.first().id ?: ""

                }

                // This screen reports the title instead of the id. Any other screen reports an
                // empty string.
                OnboardingScreen.V2HowDidYouHearAboutYunoScreen -> options.first().title ?: ""

                else -> ""
            }
        }
    }
}
