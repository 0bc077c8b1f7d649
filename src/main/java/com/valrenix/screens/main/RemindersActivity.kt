/*
 * Shows the user's notification reminders grouped by topic, with push and mail toggles for each
 * topic and a button that resets all of them to defaults. On create it copies the cached user's
 * communication preferences into a private list and renders that list. A toggle flips the flag on
 * the copied entry, redraws at once and sends the change through UserManager. When a request
 * finishes, the callback reloads the user off the UI thread, recopies the preferences and redraws
 * on the UI thread. The reset button is disabled while a reset runs and is enabled again at the
 * end of every list rebuild.
 */
package com.valrenix.screens.main

import app.account.CommunicationPreference
import app.account.NotificationPreference
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.async.Callback
import com.dalrovia.commons.extensions.logThrowable
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.runAsync
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.user.UserManager
import com.valrenix.screens.YunoActivity
import resources.R

class RemindersActivity : YunoActivity() {

    /**
     * The background reload in copyReminders writes this field and populateList reads it on the UI
     * thread. The reference is replaced as a whole, so Volatile makes the new list visible to the
     * UI thread.
     */
    @Volatile
    private var reminders: MutableList<CommunicationPreference> = mutableListOf()
    /**
     * Assigned in onCreate before the first refreshList. populateList and onResetClicked read it,
     * so neither may run before onCreate.
     */
    private lateinit var reset: View

    // Reloads the user and the list once a preferences request has finished
    private val requestCallback = object : Callback<Unit> {

        // A failed request also reloads, so the screen is rebuilt from the server's state rather
        // than the local toggle. The error itself is not logged here.
        override fun onError(error: Throwable) {

            runInBackground()
        }

        override fun onSuccess(value: Unit) {

            runInBackground()
        }

    }

    private val resetCallback = object : Callback<Unit> {

        override fun onError(error: Throwable) {

            refreshList()
        }

        override fun onSuccess(value: Unit) {

            refreshList()
        }

    }

    private fun onCloseClicked(activity: RemindersActivity, view: View) {

        activity.navigateBack()
    }

    /**
     * Disabling the button stops repeated taps while the request runs. It is enabled again only at
     * the end of the next populateList, which follows the reload started by requestCallback.
     */
    private fun onResetClicked(activity: RemindersActivity, view: View) {

        with(activity.reset) {

            isEnabled = false
        }

        activity.requestReset(activity.requestCallback)
    }

    /**
     * If the call throws before any callback can run, the catch starts the reload itself. That way
     * the list is still rebuilt and the reset button comes back.
     */
    private fun requestReset(callback: Callback<Unit>) {

        try {

            UserManager.supply().resetRemindersToDefault2(callback)

        } catch (e: Exception) {

            Console.log(e)
            runInBackground()
        }
    }

    /**
     * A non-null reminder is sent with requestCallback, whose reload later overwrites the
     * optimistic local change with the server's copy. A null reminder, or a call that throws, only
     * reloads.
     */
    private fun saveReminder(reminder: NotificationPreference?,) {

        reminder?.let {

            try {

                UserManager.supply().updateNotificationsPreference2(reminder, requestCallback)

            } catch (e: Exception) {

                Console.log(e)
                runInBackground()
            }
        }

        if (null == reminder) {

            runInBackground()
        }
    }

    /**
     * The first lambda handles errors and the second does the work. loadReminders does blocking
     * user fetches, so it runs off the UI thread, and any failure is only logged.
     */
    private fun runInBackground() {

        val activity = this

        runAsync({ err ->

            logError(err)

        }, {

            loadReminders(activity)
        })
    }

    private fun logError(err: Throwable) {

        logThrowable(err)
    }

    /**
     * A non-null user replaces the shared YunoActivity.user. A null result or an exception keeps
     * the previous user. The list is recopied and redrawn in every case, so the reset button is
     * re-enabled even after a failed fetch.
     */
    private fun loadReminders(activity: RemindersActivity) {

        try {

            val user = UserManager
                .supply()
                .getUser("RemindersActivity.doCompleted", false)

            user?.let {

                YunoActivity.user = it
            }

        } catch (e: Exception) {

            Console.log(e)
        }

        activity.copyReminders()
        activity.refreshList()
    }

    /**
     * Builds new NotificationPreference objects, so toggles mutate these copies rather than the
     * ones held by YunoActivity.user. A group with null info gets an empty list, and a null user
     * yields an empty screen.
     */
    private fun copyReminders() {

        val copied: MutableList<CommunicationPreference> = mutableListOf()

        YunoActivity.user?.communicationPreferences?.forEach {

            val preferences: MutableList<NotificationPreference> = mutableListOf()

            it.info?.forEach { pr ->

                val pref = NotificationPreference(
                    pr.pushEnabled,
                    pr.mailEnabled,
                    pr.topic,
                    pr.topicTitle
                )

                preferences.add(pref)
            }

            val communicationPreference = CommunicationPreference(it.group, preferences)

            copied.add(communicationPreference)
        }

        // Swaps the whole list in one assignment, so a concurrent populateList sees either the old
        // list or the new one, never a partial one.
        reminders = copied
    }

    /**
     * Can be called from the background reload, so the rebuild is posted to the UI thread. The
     * lint suppression covers the inflations with a null root.
     */
    @SuppressLint("InflateParams")
    private fun refreshList() {

        val activity = this

        onUiThread {

            populateList(activity)
        }
    }

    /**
     * Clears the container and rebuilds every group and card from scratch on each call, so no view
     * state survives between refreshes.
     */
    private fun populateList(activity: RemindersActivity) {

        val list: LinearLayout = activity.findViewById(R.id.reminders_layout)
        list.removeAllViews()

        val inflater: LayoutInflater = LayoutInflater.from(this)

        // Iterates a snapshot because copyReminders can replace the field on the
        // background thread while this runs.
        val reminders: MutableList<CommunicationPreference> = mutableListOf()
        reminders.addAll(activity.reminders)

        reminders.forEach { group ->

            val reminderLay: LinearLayout = inflater
                .inflate(R.layout.reminder_group_item, null) as LinearLayout
            val layParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            val groupTitle: TextView? = reminderLay.findViewById(R.id.header_title)
            groupTitle?.text = group.group

            // A group whose info is null shows only its header.
            group.info?.let { prefs ->

                prefs.forEach {

                    val reminder = it

                    val cardLay: LinearLayout = inflater
                        .inflate(R.layout.reminder_item, null) as LinearLayout

                    val title: TextView? = cardLay.findViewById(R.id.reminder_title)
                    title?.text = it.topicTitle

                    val buttonPush: ImageView? = cardLay.findViewById(R.id.push_button)

                    // The button is hidden first and shown only when pushEnabled is non-null. The
                    // listener captures the value at render time. For example, true shows the on
                    // icon, and a tap sets the flag to false, redraws with the off icon and saves.
                    buttonPush?.let {

                        it.setVisibility(View.GONE)

                        // The push button calls toggleSecondOption and the mail button calls
                        // toggleFirstOption.
                        reminder.pushEnabled?.let { pushEnabled ->

                            it.setOnClickListener { view ->

                                toggleSecondOption(reminder, pushEnabled, activity, view)
                            }

                            if (pushEnabled) {

                                it.setImageResource(R.drawable.ic_user_notifications_push_on)

                            } else {

                                it.setImageResource(R.drawable.ic_user_notifications_push_off)
                            }

                            it.setVisibility(View.VISIBLE)
                        }
                    }

                    val buttonEmail: ImageView? = cardLay.findViewById(R.id.mail_button)

                    buttonEmail?.let {

                        it.setVisibility(View.GONE)

                        reminder.mailEnabled?.let { mailEnabled ->

                            it.setOnClickListener { view ->

                                toggleFirstOption(reminder, mailEnabled, activity, view)
                            }

                            if (mailEnabled) {

                                it.setImageResource(R.drawable.ic_user_notifications_mail_on)

                            } else {

                                it.setImageResource(R.drawable.ic_user_notifications_mail_off)
                            }

                            it.setVisibility(View.VISIBLE)
                        }
                    }

                    reminderLay.addView(cardLay)
                }
            }

            list.addView(reminderLay, layParams)
        }

        // Re-enables reset after every rebuild, including those that follow failed requests.
        with(activity.reset) {

            isEnabled = true
        }
    }

    /**
     * Sets pushEnabled to the opposite of the rendered value. It redraws before saving so the icon
     * changes without waiting on the network; the request callback later reloads the real state.
     * The view argument is unused.
     */
    private fun toggleSecondOption(
        reminder: NotificationPreference,
        it: Boolean,
        activity: RemindersActivity,
        view: View
    ) {

        reminder.pushEnabled = !it
        activity.refreshList()
        activity.saveReminder(reminder)
    }

    /**
     * Same order as toggleSecondOption, applied to mailEnabled.
     */
    private fun toggleFirstOption(
        reminder: NotificationPreference,
        it: Boolean,
        activity: RemindersActivity,
        view: View
    ) {

        reminder.mailEnabled = !it
        activity.refreshList()
        activity.saveReminder(reminder)
    }

    /**
     * Renders from the cached user only; a fresh server load happens only after a toggle or reset
     * request. reset must be assigned before refreshList because populateList enables it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.reminders_screen_activity)

        val btnClose: LinearLayout = findViewById(R.id.reminders_close_holder)
        val activity = this
        btnClose.setOnClickListener { view -> onCloseClicked(activity, view) }
        reset = findViewById(R.id.rset_reminders)
        reset.setOnClickListener { view -> onResetClicked(activity, view) }
        copyReminders()
        refreshList()
    }
}
