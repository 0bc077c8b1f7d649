/*
 * Shows a streak popup: a day count, a large number and a row of seven day slots, each with a
 * label and an icon. newInstance stores the count in the arguments. onCreateView caches the views
 * and sends users without an unexpired subscription to the subscription screen. onViewCreated
 * shows the count, then requests progress from MainActivity. Both the success and the error
 * callback go to populateDays, which maps the daily streaks, paints the slots on the main thread
 * and only then wires the action button.
 */
package com.valrenix.screens.main.popup.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.async.ResultHandler
import com.valrenix.api.managers.subscriptions.SubscriptionPlan
import com.dalrovia.commons.activity.BaseFragment
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.models.content.DailyStreak
import com.valrenix.api.models.content.Progress
import com.valrenix.design.OutlineTextView
import com.valrenix.design.R
import com.valrenix.design.StreakCalendarView
import com.valrenix.design.StreakCalendarView.StreakDaily
import com.valrenix.screens.main.MainActivity
import com.valrenix.screens.main.data.Weekday
import com.valrenix.screens.main.subscription.SubscriptionActivityV1

class PopupStreak : BaseFragment() {

    companion object {

        private const val STREAK_KEY = "STREAK_KEY"

        /**
         * Held in the companion, so all instances share it. Each newInstance call overwrites it
         * with the newest instance's hash code, and older instances then log under that tag.
         */
        private var logTag = "Popup streak ::"

        /**
         * Label i and icon i get the state of days[i]. A used joker wins over a streak, and a null
         * flag counts as false because of the == true checks. If days is shorter than seven,
         * days[index] throws once the list runs out. For three entries, slots 1 to 3 are painted,
         * index 3 throws, the error is logged and slots 4 to 7 keep their layout state. Entries
         * beyond seven are ignored.
         */
        private fun updateDayViews(
            instance: PopupStreak,
            days: List<StreakCalendarView.StreakDaily>,
            context: Context
        ) {

            try {

                instance.dayLabels?.forEachIndexed { index, label ->

                    label.text = days[index].dayOfWeek

                    if (days[index].jokerUsed == true) {

                        instance.dayIcons?.get(
                            index
                        )?.setImageResource(
                            R.drawable.streak_joker
                        )

                        label.setTextColor(
                            context.getColor(
                                R.color.streak_joker
                            )
                        )
                    } else if (days[index].hasStreak == true) {

                        instance.dayIcons?.get(
                            index
                        )?.setImageResource(
                            R.drawable.streak_done
                        )

                        label.setTextColor(
                            context.getColor(
                                R.color.streak_done
                            )
                        )
                    } else {

                        instance.dayIcons?.get(
                            index
                        )?.setImageResource(
                            R.drawable.streak_inactive
                        )

                        label.setTextColor(
                            context.getColor(
                                R.color.streak_inactive
                            )
                        )
                    }
                }
            } catch (e: Throwable) {

                AsyncExecutor.logError(
                    e
                )
            }
        }

        /**
         * A null Progress, as on the error path, becomes an empty list. No slot is painted, but
         * the action listener is still attached.
         */
        private fun populateDays(
            instance: PopupStreak,
            screen: View,
            content: Progress?
        ) {

            val streaks = content?.dailyStreaks ?: emptyList()
            val days = instance.toStreakDays(streaks)

            instance.applyDayStates(
                days,
                screen.context
            )

            // The listener is attached only after progress has arrived, so tapping the action
            // container before that does nothing.
            AsyncExecutor.runOnMainThread {

                attachClickListener(
                    instance
                )
            }
        }

        private fun attachClickListener(instance: PopupStreak) {

            instance
                .actionContainer
                ?.setOnClickListener {
                    openMain(
                        instance,
                        it
                    )
                }
        }

        /**
         * Requires a MainActivity host: the hard cast throws for any other activity or for a
         * detached fragment. The popup dismisses itself first, then calls dispatchPendingFragments
         * on the activity.
         */
        private fun openMain(instance: PopupStreak, it: View) {

            instance.dismiss()

            (instance.activity as MainActivity).dispatchPendingFragments()
        }

        /**
         * The count reaches the fragment only through the arguments bundle and is read back in
         * onViewCreated.
         */
        fun newInstance(streakCount: Int): PopupStreak {

            return PopupStreak()
                .apply {

                    this@Companion.logTag = "" +
                            "Popup streak" +
                            " :: " +
                            this.hashCode() +
                            " ::"

                    arguments = Bundle().apply {

                        putInt(
                            STREAK_KEY,
                            streakCount
                        )
                    }

                    Console.log("$logTag Instantiated")
                }
        }
    }

    /**
     * Stays 0 until onViewCreated reads it from the arguments.
     */
    var streakCount = 0
    private var streakCountView: TextView? = null
    private var actionContainer: LinearLayout? = null
    private var streakNumberView: OutlineTextView? = null
    /**
     * Parallel lists of seven views in slot order. Index i of dayLabels belongs to index i of
     * dayIcons.
     */
    private var dayLabels: List<TextView>? = null
    private var dayIcons: List<ImageView>? = null

    private fun applyDayStates(
        days: List<StreakDaily>,
        context: Context
    ) {

        AsyncExecutor.runOnMainThread {

            updateDayViews(
                this,
                days,
                context
            )
        }
    }

    /**
     * Keeps the order of the incoming streaks. A null dayOfWeek is passed to Weekday.parseDay as
     * "". The weekday resource is resolved with Fragment.getString, which needs the fragment to
     * still be attached when the progress callback runs.
     */
    private fun toStreakDays(streaks: List<DailyStreak>): List<StreakDaily> {

        val result = mutableListOf<StreakDaily>()

        streaks.forEach { streak ->

            result.add(
                StreakDaily(
                    streak.date,
                    getString(
                        Weekday.parseDay(
                            streak.dayOfWeek ?: ""
                        ).getResourceKey()
                    ),
                    streak.hasStreak,
                    streak.jokerUsed
                )
            )
        }

        return result
    }

    /**
     * Same popup_dialog style as the other popups.
     */
    override fun getTheme(): Int {

        return R.style.popup_dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        Console.log("$logTag On create view")

        return inflater.inflate(
            R.layout.popup_streak,
            container,
            false
        ).apply {

            streakCountView = this.findViewById(
                R.id.subtitle
            )

            streakNumberView = this.findViewById(
                R.id.streak_number
            )

            dayLabels = listOf(
                this.findViewById(
                    R.id.day_label_1
                ),
                this.findViewById(
                    R.id.day_label_2
                ),
                this.findViewById(
                    R.id.day_label_3
                ),
                this.findViewById(
                    R.id.day_label_4
                ),
                this.findViewById(
                    R.id.day_label_5
                ),
                this.findViewById(
                    R.id.day_label_6
                ),
                this.findViewById(
                    R.id.day_label_7
                )
            )

            dayIcons = listOf(
                this.findViewById(
                    R.id.day_icon_1
                ),
                this.findViewById(
                    R.id.day_icon_2
                ),
                this.findViewById(
                    R.id.day_icon_3
                ),
                this.findViewById(
                    R.id.day_icon_4
                ),
                this.findViewById(
                    R.id.day_icon_5
                ),
                this.findViewById(
                    R.id.day_icon_6
                ),
                this.findViewById(
                    R.id.day_icon_7
                )
            )

            actionContainer =
                this.findViewById(
                    R.id.action_container
                )

            // Log prefix for the subscription check, so its START line and outcome lines can be
            // matched up.
            val logTrail = "$logTag Subscriptions :: Screen :: Open from = 'Streak popup' ::"
            Console.log("$logTrail START")

            try {

                // True only when a user exists, has a subscription and isExpired() returns false.
                // No user, or no subscription, gives false.
                val subscribed = UserManager.getInstance().getUser(
                    "PopupStreak.onCreateView"
                )?.let { user ->

                    user.subscription != null && user.subscription?.isExpired() == false
                } ?: false

                Console.log("$logTrail Subscribed = $subscribed")

                // Users without an active subscription are sent to the subscription screen
                if (!subscribed) {

                    Console.log("$logTrail User is not subscribed")

                    // With no attached activity, nothing is started and the popup still opens.
                    activity?.let { appCompatActivity ->

                        appCompatActivity.startActivity(
                            Intent(
                                appCompatActivity,
                                SubscriptionActivityV1::class.java
                            ).apply {

                                // Brings an existing subscription activity in the task to the
                                // front rather than stacking a second one.
                                addFlags(
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                )

                                // The extras hide the close button, set the home flow origin,
                                // offer only the yearly plan type and mark the source as "popup".
                                putExtra(
                                    "SubscriptionActivities.close_button_visible",
                                    false
                                )

                                putExtra(
                                    "SubscriptionActivities.flow_origin",
                                    "SubscriptionActivities.flow_origin.home"
                                )

                                putExtra(
                                    "SubscriptionActivities.plans",
                                    listOf(
                                        SubscriptionPlan.YEARLY.type
                                    ).toTypedArray()
                                )

                                putExtra(
                                    "SubscriptionActivities.source",
                                    "popup"
                                )
                            }
                        )
                    }
                } else {

                    Console.log("$logTrail User is subscribed")
                }

            } catch (e: Exception) {

                // A failure in the user lookup or the launch is only logged, and the popup is
                // still inflated and returned.
                AsyncExecutor.logError(
                    e
                )
            }
        }
    }

    override fun onDestroy() {

        // Lifecycle logging only; no state is released here.
        Console.log("$logTag onDestroy")

        super.onDestroy()
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        Console.log("$logTag On view created")

        // getInt returns 0 for a missing key, and the elvis gives 0 when arguments is null.
        streakCount =
            arguments?.getInt(
                STREAK_KEY
            ) ?: 0

        // For a count of 5, the subtitle reads "5 " followed by the streak_days string.
        streakCountView?.text =
            "$streakCount ${getString(localization.R.string.streak_days)}"

        streakNumberView?.text = "$streakCount"

        // Both outcomes end in populateDays, so the action button is wired even when progress
        // cannot be loaded.
        MainActivity.getProgress(
            "PopupStreak",
            object : ResultHandler<Progress> {

                override fun onSuccess(result: Progress) {

                    populateDays(
                        this@PopupStreak,
                        view,
                        result
                    )
                }

                override fun onError(error: Throwable) {

                    AsyncExecutor.logError(
                        error
                    )

                    // Passing null renders no day states, but the popup can still be closed
                    // through the action container.
                    populateDays(
                        this@PopupStreak,
                        view,
                        null
                    )
                }
            }
        )
    }
}
