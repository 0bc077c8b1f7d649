package com.valrenix.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.screens.main.AchievementsActivity
import com.valrenix.screens.main.ChallengesActivity
import com.valrenix.screens.main.LeaderboardActivity
import com.valrenix.screens.main.LearnActivity
import com.valrenix.screens.main.MainActivity
import com.valrenix.screens.main.ProfileActivity
import com.valrenix.screens.onboarding.OnboardingBaseActivity

/**
 * Screen switching for the main tabs. Each navigateTo method starts the target screen and then
 * finishes the caller. Other activities are told to close over LocalBroadcastManager, whose
 * broadcasts stay inside this process.
 */
object AppNavigator {
    
    /**
     * Broadcast the "ACTION_FINISH" action through the [LocalBroadcastManager].
     *
     * @param context The context used to create the LocalBroadcastManager instance
     */
    private fun broadcastFinish(context: Context) {
        val intent = Intent("ACTION_FINISH")
        // Goes to receivers registered for "ACTION_FINISH". The regular tab navigation sends it
        // after every screen change, except when the caller is MainActivity.
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
    }
    
    /**
     * Broadcast the "ACTION_FINISH.ALL" action through the [LocalBroadcastManager].
     *
     * @param context The context used to create the LocalBroadcastManager instance
     */
    private fun broadcastFinishAll(context: Context) {
        // Separate from ACTION_FINISH. It is sent only from navigateToMain with
        // exitAndBroadcastOnRun, after MainActivity starts in a cleared task.
        val intent = Intent("ACTION_FINISH.ALL")
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
    }
    
    /**
     * Create a base activity intent with REORDER_TO_FRONT flag for navigation.
     * This function creates an intent to the specified activity and sets the
     * FLAG_ACTIVITY_REORDER_TO_FRONT flag so that an activity already in the
     * back stack is brought to the front.
     *
     * @param context The context used to create the intent
     * @param c The activity class to create an intent for
     * @return An Intent object configured for navigation to the specified activity
     */
    private fun buildActivityIntent(context: Context, c: Class<*>): Intent {

        // Callers need an Activity context. Starting this intent from a non-Activity context
        // without FLAG_ACTIVITY_NEW_TASK throws. Here that exception ends in the navigateTo catch,
        // so the screen does not change.
        return Intent(context, c).apply {

            // Bring an existing instance of the activity to the front instead of stacking a new one

            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
    }
    
    /**
     * Reset the static [OnboardingBaseActivity.Companion.firstScreen] state used by [OnboardingManager].
     *
     * In addition, call [OnboardingManager.obtain].[OnboardingManager.reset].
     */
    private fun resetOnboardingState() {

        // Acts only when a first screen is recorded, so repeated calls do not reset
        // OnboardingManager again.
        if (OnboardingBaseActivity.firstScreen != null) {

            Console.log("Onboarding :: Current screen: None")

            val nullScreenClass: Class<out OnboardingBaseActivity>? = null

            // Reset onboarding status

            OnboardingBaseActivity.firstScreen = nullScreenClass
            // Runs on AsyncExecutor from navigateToMain, so it may finish after the new screen has
            // already started.
            OnboardingManager.obtain().reset()
        }
    }

    /**
     * Start the specified [intent] and then broadcast a global "finish all" signal.
     */
    private fun startAndBroadcastFinish(context: Context, intent: Intent) {

        // Start first, then broadcast. The activities told to finish never close before their
        // replacement has been requested.
        context.startActivity(intent)
        
        // After starting the new activity, broadcast a **global** finish signal
        broadcastFinishAll(context)
    }
    
    /**
     * Disable activity transition animations for seamless navigation between activities.
     * This is called after each navigation to ensure smooth transitions.
     *
     * @param context The context to check if it's an Activity
     */
    private fun disableTransition(context: Context) {
        // overridePendingTransition exists only on Activity, so other contexts skip it silently.
        // It is called after both startActivity and finish() because each queues its own
        // transition.
        if (context is Activity) {
            context.overridePendingTransition(0, 0)
        }
    }
    
    /**
     * Navigate to achievements activity from any context.
     * Handles context cleanup and broadcast messaging.
     * 
     * @param ctx Context to navigate from
     */
    fun navigateToAchievements(ctx: Context) {
        try {
            // The whole sequence sits in try. Any failure is logged and the call returns without
            // navigating.
            ctx.startActivity(buildActivityIntent(ctx, AchievementsActivity::class.java))
            disableTransition(ctx)
            
            // MainActivity is never finished here. Other BaseActivity callers are finished, unless
            // they are already finishing or destroyed.
            if (ctx is BaseActivity) {
                if (!ctx.isFinishing && !ctx.isDestroyed && ctx !is MainActivity) {
                    ctx.finish()
                }
            }
            
            // Send broadcast message to all receivers to finish
            if (ctx !is MainActivity) {
                broadcastFinish(ctx)
            }
            
            // Covers the transition queued by finish() above.
            disableTransition(ctx)
            
        } catch (e: Exception) {
            Console.error("Error navigating to achievements activity", e)
        }
    }
    
    /**
     * Navigate to challenges activity from any context.
     * Handles context cleanup and broadcast messaging.
     * 
     * @param ctx Context to navigate from
     */
    fun navigateToChallenges(ctx: Context) {
        try {
            // Same sequence as navigateToAchievements, including keeping MainActivity alive.
            ctx.startActivity(buildActivityIntent(ctx, ChallengesActivity::class.java))
            disableTransition(ctx)
            
            if (ctx is BaseActivity) {
                if (!ctx.isFinishing && !ctx.isDestroyed && ctx !is MainActivity) {
                    ctx.finish()
                }
            }
            
            // Send broadcast message to all receivers to finish
            if (ctx !is MainActivity) {
                broadcastFinish(ctx)
            }
            
            disableTransition(ctx)
            
        } catch (e: Exception) {
            Console.error("Error navigating to challenges activity", e)
        }
    }
    
    /**
     * Navigate to leaderboard activity from any context.
     * Handles context cleanup and broadcast messaging.
     * 
     * @param ctx Context to navigate from
     */
    fun navigateToLeaderboard(ctx: Context) {
        try {
            // Same sequence as navigateToAchievements, including keeping MainActivity alive.
            ctx.startActivity(buildActivityIntent(ctx, LeaderboardActivity::class.java))
            disableTransition(ctx)
            
            if (ctx is BaseActivity) {
                if (!ctx.isFinishing && !ctx.isDestroyed && ctx !is MainActivity) {
                    ctx.finish()
                }
            }
            
            // Send broadcast message to all receivers to finish
            if (ctx !is MainActivity) {
                broadcastFinish(ctx)
            }
            
            disableTransition(ctx)
            
        } catch (e: Exception) {
            Console.error("Error navigating to leaderboard activity", e)
        }
    }
    
    /**
     * Navigate to learn activity from any context.
     * Handles context cleanup and broadcast messaging.
     * 
     * @param ctx Context to navigate from
     */
    fun navigateToLearn(ctx: Context) {
        try {
            // Same sequence as navigateToAchievements, including keeping MainActivity alive.
            ctx.startActivity(buildActivityIntent(ctx, LearnActivity::class.java))
            disableTransition(ctx)
            
            if (ctx is BaseActivity) {
                if (!ctx.isFinishing && !ctx.isDestroyed && ctx !is MainActivity) {
                    ctx.finish()
                }
            }
            
            // Send broadcast message to all receivers to finish
            if (ctx !is MainActivity) {
                broadcastFinish(ctx)
            }
            
            disableTransition(ctx)
            
        } catch (e: Exception) {
            Console.error("Error navigating to learn activity", e)
        }
    }
    
    /**
     * Navigate to main activity from any context.
     * Handles context cleanup and broadcast messaging.
     * 
     * @param ctx Context to navigate from
     * @param exitAndBroadcastOnRun Whether to start MainActivity in a fresh task and broadcast finish to all activities
     */
    fun navigateToMain(ctx: Context, exitAndBroadcastOnRun: Boolean = false) {

        // The onboarding reset is not awaited, so navigation continues at once. Unlike the other
        // navigateTo methods, this one has no try/catch, and exceptions reach the caller.
        AsyncExecutor.execute { resetOnboardingState() }

        Console.log("MAIN_ACT :: Navigate to Main (1)")

        if (exitAndBroadcastOnRun) {

            // NEW_TASK is set, so this path works from any context. It does not use
            // REORDER_TO_FRONT.
            val mainActivityIntent = Intent(ctx, MainActivity::class.java).apply {

                // Start MainActivity as the root of a fresh, cleared task
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }

            // ctx is captured and used 100 ms later, after this method has returned.
            AsyncExecutor.executeDelayed({

                startAndBroadcastFinish(ctx, mainActivityIntent)

            }, 100) // Delay of 100ms

        } else {

            // Regular navigation within the current task
            ctx.startActivity(buildActivityIntent(ctx, MainActivity::class.java))
            disableTransition(ctx)

            // As with the tab screens, a MainActivity caller is not finished here.
            if (ctx is BaseActivity) {

                if (!ctx.isFinishing && !ctx.isDestroyed && ctx !is MainActivity) {

                    ctx.finish()
                }
            }

            // Broadcast a finish action to other activities
            broadcastFinish(ctx)
            disableTransition(ctx)
        }
    }
    
    /**
     * Navigate to profile activity from any context.
     * Handles context cleanup and broadcast messaging.
     * 
     * @param ctx Context to navigate from
     */
    fun navigateToProfile(ctx: Context) {
        try {
            // Same sequence as navigateToAchievements, including keeping MainActivity alive.
            ctx.startActivity(buildActivityIntent(ctx, ProfileActivity::class.java))
            disableTransition(ctx)
            
            if (ctx is BaseActivity) {
                if (!ctx.isFinishing && !ctx.isDestroyed && ctx !is MainActivity) {
                    ctx.finish()
                }
            }
            
            // Send broadcast message to all receivers to finish
            if (ctx !is MainActivity) {
                broadcastFinish(ctx)
            }
            
            disableTransition(ctx)
            
        } catch (e: Exception) {
            Console.error("Error navigating to profile activity", e)
        }
    }
}
