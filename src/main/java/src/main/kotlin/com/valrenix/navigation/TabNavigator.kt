package com.valrenix.navigation

import android.content.Context
import com.google.android.material.tabs.TabLayout
import com.dalrovia.commons.logging.Console
import com.valrenix.screens.main.MainActivity

/**
 * Connects a TabLayout to AppNavigator. Positions 0 to 5 map to main, achievements, challenges,
 * learn, leaderboard and profile.
 */
object TabNavigator {
    
    /**
     * TabSelectionListener handles navigation when tab items are clicked.
     * It performs the navigation action using AppNavigator.
     * 
     * @param activeTabIndex The index of the currently active tab in the navigation bar
     * @param context The activity context for creating intents and transitions
     */
    class TabSelectionListener(
        private val activeTabIndex: Int,
        private val context: Context
    ) : TabLayout.OnTabSelectedListener {

        companion object {

            private const val EXP_COVER = "Showing cover started"

            private const val ERROR_ACTION = "ShowCover error: "

            private const val LOG_DEBUG_TAG = "YUNO_TAB_DEBUG ::"
            private const val ACTION_TAB_SELECTED = "Tab navigation :: Tab selected ::"

            private fun logDebug(label: String, msg: String) {

                Console.log("$LOG_DEBUG_TAG $label $msg")
            }

            /**
             * The bare return only leaves this helper, so every call site follows it with its own
             * return.
             */
            private fun logAndReturn(label: String, msg: String) {

                logDebug(label, msg)
                return
            }

            /**
             * Runs from the showCover completion callback, so navigation waits for the cover to
             * finish.
             */
            private fun showCoverAndNavigate(
                label: String,
                tab: TabLayout.Tab?,
                listener: TabSelectionListener,
                context: Context
            ) {

                logDebug(label, "Showing cover completed")
                navigateToTab(label, tab, listener, context)
            }

            private fun navigateToTab(
                label: String,
                tab: TabLayout.Tab?,
                listener: TabSelectionListener,
                context: Context
            ) {

                // Exceptions from any AppNavigator call are logged here. That includes
                // navigateToMain, which has no catch of its own.
                try {

                    logDebug(label, "Navigate to ${tab?.position}")

                    if (tab == null) {

                        logAndReturn(label, "Tab is null during navigation")
                        return
                    }

                    // Positions outside 0..5 are rejected before the when. The else branch below
                    // is reached only if this range and the cases stop matching.
                    if (tab.position < 0 || tab.position >= 6) {

                        logAndReturn(label, "Invalid tab position: ${tab.position}")
                        return
                    }

                    when (tab.position) {
                        
                        0 -> {

                            AppNavigator.navigateToMain(context)
                        }
                        
                        1 -> {

                            AppNavigator.navigateToAchievements(context)
                        }
                        
                        2 -> {

                            AppNavigator.navigateToChallenges(context)
                        }
                        
                        3 -> {

                            AppNavigator.navigateToLearn(context)
                        }
                        
                        4 -> {

                            AppNavigator.navigateToLeaderboard(context)
                        }
                        
                        5 -> {

                            AppNavigator.navigateToProfile(context)
                        }

                        else -> {

                            logDebug(label, "Unexpected tab position: ${tab.position}")
                        }
                    }

                } catch (e: Exception) {

                    Console.error(e, "$LOG_DEBUG_TAG $label Navigation error: ${e.message}")
                }

            }
        }

        /**
         * Handles tab selection events and performs corresponding navigation actions.
         * Each tab triggers the appropriate navigation method from AppNavigator.
         * 
         * @param tab The selected tab information
         */
        override fun onTabSelected(tab: TabLayout.Tab?) {
            
            val logTitle = ACTION_TAB_SELECTED

            try {

                logDebug(logTitle, "START - activeTabIndex=$activeTabIndex, selectedTab=${tab?.position}, ctxType=${context::class.simpleName}")
                
                // Prevent re-selecting the same tab if already on that screen
                if (context is MainActivity && tab != null && tab.position == 0) {
                    
                    // Tapping Home while on MainActivity does nothing.
                    logAndReturn(logTitle, "Already on MainActivity and Home tab selected - no action needed")
                    return
                }

                // Show cover first, then navigate once it completes
                if (activeTabIndex == 0 && context is MainActivity && tab != null && tab.position == 0) {
                    
                    logDebug(logTitle, EXP_COVER)

                    // If showCover throws, navigation still happens directly, so the tap is not
                    // lost.
                    try {

                        context.showCover {

                            showCoverAndNavigate(logTitle, tab, this, context)
                        }

                        // This stops the direct navigation at the end of onTabSelected from
                        // running a second time once the cover callback navigates.
                        return

                    } catch (e: Exception) {

                        val logE = "$logTitle $ERROR_ACTION${e.message}"

                        Console.error(e, "$LOG_DEBUG_TAG $logE")

                        navigateToTab(logTitle, tab, this, context)
                        return
                        
                    }
                }

                // Navigate without showing the cover
                logDebug(logTitle, "Showing cover skipped")
                navigateToTab(logTitle, tab, this, context)

            } catch (e: Exception) {
                
                Console.error(e, "$LOG_DEBUG_TAG $logTitle Fatal tab selection error: ${e.message}")
            }
        }
        
        /**
         * Handles tab unselection events. No action needed.
         * 
         * @param tab The unselected tab information
         */
        override fun onTabUnselected(tab: TabLayout.Tab?) {
            // No action needed when a tab is unselected
        }
        
        /**
         * Handles tab reselection events. No action needed.
         * 
         * @param tab The reselected tab information
         */
        override fun onTabReselected(tab: TabLayout.Tab?) {
            // No action needed when a tab is reselected
        }
    }
    
    /**
     * Sets up tab navigation for a TabLayout.
     * Features:
     * - Marks the specified tab as active
     * - Attaches listener that performs navigation when tabs are clicked
     * 
     * @param activeTabIndex Index of the currently active tab
     * @param tabLayout The TabLayout containing all navigation tabs
     * @param ctx Context for creating intents and handling transitions
     */
    fun setupTabNavigation(
        activeTabIndex: Int, 
        tabLayout: TabLayout, 
        ctx: Context) {
        
        // An out-of-range activeTabIndex gives a null tab from getTabAt.
        tabLayout.selectTab(tabLayout.getTabAt(activeTabIndex))
        // The listener is added after selectTab, so marking the active tab does not trigger
        // navigation. It keeps ctx for as long as it stays attached.
        tabLayout.addOnTabSelectedListener(TabSelectionListener(activeTabIndex, ctx))
    }
}
