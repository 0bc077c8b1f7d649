/*
 * Runs the settings screen. On every resume it rebinds views to the cached user and wires their
 * clicks to companion handlers, which take the activity as an argument and reach back into its
 * private fields. Longer flows are chained through ResultHandler callbacks. A language change
 * stops and clears playback, switches the locale, resets managers and returns to the main screen.
 * Logout resets app state and restarts onboarding in a fresh task, and feedback and bug reports
 * gather progress and listened-story counts before opening a mail app. These flows share one
 * progressDialog field, built by showProgressDialog and cleared by hideProgressDialog.
 */
package com.valrenix.screens.main

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.Intent.ACTION_VIEW
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.Purchase
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import app.account.PaymentPlatform
import app.account.SubscriptionType
import app.account.User
import app.R
import app.async.ResultHandler
import com.valrenix.api.managers.subscriptions.SubscriptionPlan
import device.DeviceInfo
import localization.R as LocalizationR
import broadcast.BroadcastAction as PlaybackBroadcast

import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.extensions.appendReportLine
import com.dalrovia.commons.extensions.hasContent
import com.dalrovia.commons.extensions.onUi
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.runAsync
import com.dalrovia.commons.extensions.toast
import com.dalrovia.commons.extensions.toastMessage
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.messaging.firebase.FirebaseData
import com.valrenix.YunoApp
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.api.managers.subscriptions.Subscriptions
import com.valrenix.api.managers.subscriptions.SubscriptionsManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.managers.user.UserRepository
import com.valrenix.api.models.content.Playlist
import com.valrenix.api.models.content.Progress
import com.valrenix.core.settings.SettingsManager
import com.valrenix.design.R as DesignR
import com.valrenix.navigation.AppNavigator
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.debug.DeviceDebugActivity
import com.valrenix.screens.debug.DeviceDebugFlags
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.CategoriesProvider
import com.valrenix.screens.onboarding.OnboardingActivity
import com.valrenix.screens.onboarding.OnboardingBaseActivity

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Extends YunoActivity and overrides its onUserSubscribed and onBack hooks, so that both
 * subscribing and going back leave this screen.
 */
class SettingsActivity : YunoActivity() {

    /**
     * The handlers here have no receiver, so each takes the activity explicitly. Because they sit
     * inside the class, they can still read and write its private view fields and
     * selectedLanguage.
     */
    companion object {

        /**
         * Compared with LocaleManager's language tag. showLanguageDialog preselects English only
         * on an exact "en" match, while getLanguageString labels German only on an exact "de"
         * match. A tag such as "fr" therefore preselects German in the dialog but shows the
         * English label.
         */
        const val LANGUAGE_EN = "en"
        const val LANGUAGE_DE = "de"
        /**
         * Used by openInstagram to build both the in-app profile link and the plain web fallback
         * link.
         */
        const val INSTAGRAM_HANDLE = "example_app"
        /**
         * Opened by openTermsOfService with a package-less ACTION_VIEW intent, so any app that
         * handles the link can open it.
         */
        const val TERMS_URL = "https://www.app.example/about/legal/terms-and-conditions/"
        const val PRIVACY_POLICY_URL = "https://www.app.example/about/legal/privacy-policy/"

        /**
         * Returns the same AtomicBoolean instance rather than a copy of its value, so a holder can
         * set the flag that populateViews reads on the next resume to show the DPI line.
         */
        val debugEnabledFlag: AtomicBoolean
            get() = debugEnabled

        /**
         * Starts false and lives in the companion, so its value outlasts any single
         * SettingsActivity instance for the life of the process.
         */
        private val debugEnabled = AtomicBoolean(false)

        /**
         * Opens the invite screen only when the user has a referral code. populateViews also hides
         * the button when the code is null, so this check is a second guard on the same condition.
         */
        private fun onInviteClicked(referralCode: String?, activity: SettingsActivity, view: View) {

            if (referralCode != null) {
                activity.openInviteFriend()
            }
        }

        private fun onReferralClicked(activity: SettingsActivity, view: View) {

            val intent = Intent(activity, ReferralCodeActivity::class.java)
            activity.startActivity(intent)
        }

        /**
         * Like onBack: when MainActivity reports it is not active, it navigates there first and
         * then finishes, so closing settings still lands on the main screen.
         */
        private fun onCloseClicked(activity: SettingsActivity, view: View) {

            if (!MainActivity.isActive().get()) {

                AppNavigator.navigateToMain(activity)
            }

            activity.finish()
        }

        /**
         * Shows the confirmation dialog, not the deletion itself. Only the dialog's positive
         * button, through buildInfoDialog and onConfirmDeleteAccount, calls deleteAccount.
         */
        private fun onDeleteAccountClicked(activity: SettingsActivity, view: View) {

            val title = activity.getString(R.string.delete_account_title)
            val message = activity.getString(R.string.delete_account_message)
            activity.showInfoDialog(title, message)
        }

        /**
         * Opens the subscription screen with a single-element plan list holding only the yearly
         * plan type. The two string arguments are passed through as given.
         */
        private fun onUpgradeClicked(activity: SettingsActivity, view: View) {

            YunoActivity.openSubscriptions(
                activity,
                "user",
                "settings",
                plans = listOf(SubscriptionPlan.YEARLY.getType())
            )
        }

        /**
         * Delegates straight to the activity, which reads the current tag and builds a new dialog
         * on each click.
         */
        private fun onLanguageClicked(activity: SettingsActivity, view: View) {

            activity.showLanguageDialog()
        }

        private fun onNicknameClicked(activity: SettingsActivity, view: View) {
            val intent = Intent(activity, NicknameActivity::class.java)
            activity.startActivity(intent)
        }

        private fun onLogoutClicked(activity: SettingsActivity, view: View) {
            activity.performLogout()
        }

        private fun onInstagramClicked(activity: SettingsActivity, view: View) {
            activity.openInstagram()
        }

        private fun onTermsClicked(activity: SettingsActivity, view: View) {
            activity.openTermsOfService()
        }

        /**
         * Works with onGermanSelected as a two-way toggle. It records the choice for the Save
         * handler and swaps the checkmarks, using INVISIBLE rather than GONE so the hidden check
         * keeps its space and the rows don't shift.
         */
        private fun onEnglishSelected(
            activity: SettingsActivity, dialogView: View, v: View
        ) {

            activity.selectedLanguage = LANGUAGE_EN
            dialogView.findViewById<ImageView>(DesignR.id.english_check).visibility = View.VISIBLE
            dialogView.findViewById<ImageView>(DesignR.id.german_check).visibility = View.INVISIBLE
        }

        /**
         * The mirror of onEnglishSelected. Nothing is applied until Save, so tapping rows only
         * changes selectedLanguage and the checkmarks.
         */
        private fun onGermanSelected(
            activity: SettingsActivity, dialogView: View, v: View
        ) {

            activity.selectedLanguage = LANGUAGE_DE
            dialogView.findViewById<ImageView>(DesignR.id.english_check).visibility = View.INVISIBLE
            dialogView.findViewById<ImageView>(DesignR.id.german_check).visibility = View.VISIBLE
        }

        /**
         * The Cancel path. It restores the language row to enabled and white and dismisses the
         * dialog. hideProgressDialog is harmless when no progress dialog exists, because
         * dismissProgressDialog does nothing on a null field.
         */
        private fun onLanguageDialogDismissed(
            activity: SettingsActivity, dialog: AlertDialog, v: View
        ) {

            activity.languageLayout?.isEnabled = true
            activity.languageText?.setTextColor(
                ContextCompat.getColor(
                    activity, DesignR.color.white
                )
            )
            activity.hideProgressDialog()
            dialog.dismiss()
        }

        /**
         * The Save path. The order matters: it locks the language row and shows progress, closes
         * the dialog, stops and clears playback, saves the category, drops story caches, and only
         * then asks LocaleManager to switch. It doesn't compare the choice with the current
         * language, so saving an unchanged selection still runs the full reset in
         * LanguageChangeCallback.
         */
        private fun onLanguageSaveClicked(
            activity: SettingsActivity, dialog: AlertDialog, v: View
        ) {

            // The row stays disabled and grey until one of LanguageChangeCallback's three outcomes
            // re-enables it, which blocks a second dialog while the change is in flight.
            activity.languageLayout?.isEnabled = false
            activity.languageText?.setTextColor(
                ContextCompat.getColor(activity, DesignR.color.grey)
            )
            activity.showProgressDialog()

            dialog.dismiss()

            val selectedLanguage = activity.selectedLanguage
            val callback1 = LanguageChangeCallback(
                selectedLanguage, activity, "Locale :: Changing language ::"
            )

            // Both intents go through the activity's own sendBroadcast, not LocalBroadcastManager.
            // Stop is sent before clear, and performLogout repeats the same pair in the same
            // order.
            val broadcastIntent = Intent(PlaybackBroadcast.BROADCAST_ACTION_STOP.action)
            activity.sendBroadcast(broadcastIntent)

            val broadcastIntent2 = Intent(PlaybackBroadcast.BROADCAST_ACTION_CLEAR.action)
            activity.sendBroadcast(broadcastIntent2)

            // A failure to save the category is recorded, but the language change still goes
            // ahead.
            try {
                // Save current category selection before language change
                CategoriesProvider.saveCurrentCategory()
                Console.log("[Settings] Saved current category before language change")
            } catch (e: Exception) {
                Console.error("[Settings] Error saving current category before language change", e)
                recordException(e)
            }

            // The caches are cleared here before the switch and cleared again in
            // LanguageChangeCallback after it succeeds.
            VariantStory.clearCaches()

            LocaleManager.obtain().changeLanguage2(
                selectedLanguage,
                "SettingsActivity.saveButton",
                callback1
            )
        }

        /**
         * Starts the deletion before dismissing. The result arrives later through
         * deleteAccountCallback, which shows the follow-up dialog.
         */
        private fun onConfirmDeleteAccount(
            activity: SettingsActivity, dialogInterface: DialogInterface, i: Int
        ) {

            activity.deleteAccount()
            dialogInterface.dismiss()
        }

        private fun onCancelDialog(
            dialogInterface: DialogInterface, i: Int
        ) {

            dialogInterface.dismiss()
        }

        /**
         * Reached only from the account-deleted dialog. After a deletion it runs the same logout
         * flow as the logout button.
         */
        private fun onLogoutConfirmed(
            activity: SettingsActivity, dialogInterface: DialogInterface, i: Int
        ) {

            activity.performLogout()
            dialogInterface.dismiss()
        }

        /**
         * The guard skips the dialog when the activity is finishing or destroyed, because showing
         * a dialog on a window that is going away can fail. The dialog is not cancelable, so its
         * only exit is OK, which logs the user out.
         */
        private fun buildLogoutConfirmation(
            activity: SettingsActivity
        ) {

            if (!activity.isDestroyed
                    && !activity.isFinishing
            ) {

                val title = activity.getString(R.string.account_deleted_title)
                val message = activity.getString(R.string.account_deleted_message)
                MaterialAlertDialogBuilder(activity).setTitle(title).setMessage(message)
                    .setPositiveButton(activity.getString(LocalizationR.string.ok)) { dialog, which ->
                        onLogoutConfirmed(
                            activity, dialog, which
                        )
                    }.setCancelable(false).show()
            }
        }

        /**
         * This builder is tied to account deletion: its positive button always calls
         * onConfirmDeleteAccount. Cancel, back or tapping outside only dismiss, since the dialog
         * is cancelable.
         */
        private fun buildInfoDialog(
            activity: SettingsActivity, title: String, message: String
        ) {

            MaterialAlertDialogBuilder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(activity.getString(LocalizationR.string.ok)) { d, which ->
                    onConfirmDeleteAccount(activity, d, which)
                }.setNegativeButton(activity.getString(R.string.cancel)) { d, which ->
                    onCancelDialog(d, which)
                }.setCancelable(true).show()
        }

        /**
         * Keeps at most one progress dialog. If one is already showing it returns. If a stale,
         * non-showing one exists it drops the reference and builds a fresh one. The dialog is not
         * cancelable, so only dismissProgressDialog removes it.
         */
        private fun buildProgressDialog(
            activity: SettingsActivity
        ) {

            val currentDialog = activity.progressDialog
            if (currentDialog?.isShowing == true)
                return
            else if (currentDialog != null)
                activity.progressDialog = null

            val progressDialogBuilder = AlertDialog.Builder(activity)
            val dialogView: View = activity.layoutInflater.inflate(DesignR.layout.progress_dialog, null)
            progressDialogBuilder.setView(dialogView)
            val progressDialog = progressDialogBuilder.create()
            activity.progressDialog = progressDialog
            val decorView = progressDialog.window?.decorView
            decorView?.setBackgroundResource(DesignR.drawable.dialog_background)
            activity.progressDialog?.setCancelable(false)
            activity.progressDialog?.show()
        }

        /**
         * The grey color goes with the disabled state, and enableLogoutButtonOnUi restores both
         * together.
         */
        private fun disableLogoutButtonOnUi(
            activity: SettingsActivity
        ) {

            activity.logoutButton?.setTextColor(
                ContextCompat.getColor(
                    activity, DesignR.color.grey
                )
            )
            activity.logoutButton?.isEnabled = false
        }

        private fun enableLogoutButtonOnUi(
            activity: SettingsActivity
        ) {

            activity.logoutButton?.isEnabled = true
            activity.logoutButton?.setTextColor(
                ContextCompat.getColor(activity, DesignR.color.logout_text)
            )
        }

        /**
         * Dismisses only a dialog that is showing, but always nulls the field, so the next
         * buildProgressDialog builds a new dialog instead of reusing the old one.
         */
        private fun dismissProgressDialog(
            activity: SettingsActivity
        ) {

            activity.progressDialog?.let { dialog ->
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                activity.progressDialog = null
            }
        }

        /**
         * Any exception from starting the debug screen is logged and shown to the user as a toast
         * that includes its message, instead of crashing the settings screen.
         */
        private fun onDebugClicked(activity: SettingsActivity, view: View) {
            try {
                val intent = Intent(activity, DeviceDebugActivity::class.java)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Console.error("Failed to open DeviceDebugActivity", e)
                activity.toastMessage("Failed to open debug info: ${e.message}")
            }
        }

        private fun onPrivacyClicked(activity: SettingsActivity, view: View) {
            activity.openPrivacyPolicy()
        }

        /**
         * Disables the button at once so repeated taps can't start several reports.
         * FeedbackCallback re-enables it on both success and error.
         */
        private fun onFeedbackClicked(activity: SettingsActivity, view: View) {

            activity.feedbackButton?.isEnabled = false

            runAsync {

                sendFeedbackEmail(activity)
            }
        }

        /**
         * Gathers the fields passed to the email body: user id (empty when there is no user),
         * version as name, space, colon, space, code (for example 3.1 and 57 give "3.1 : 57"), and
         * the subscription label. It then starts the stats chain in loadReportText.
         */
        private fun sendFeedbackEmail(activity: SettingsActivity) {

            val user = YunoActivity.getUser()
            val userId = user?.id ?: ""
            val version = "${BaseApplication.getVersion()} : ${BaseApplication.getVersionCode()}"
            val subscriptionType = activity.getSubscriptionTypeLabel()

            val callback = FeedbackCallback(activity, userId, version, subscriptionType)
            activity.loadReportText(callback)
        }

        /**
         * Same guard as onFeedbackClicked, on the report button. BugReportCallback re-enables it
         * on both paths.
         */
        private fun onReportClicked(activity: SettingsActivity, view: View) {
            activity.sendReportButton?.isEnabled = false

            runAsync {
                sendReportEmail(activity)
            }
        }

        /**
         * Builds the same three fields as sendFeedbackEmail, but hands them to BugReportCallback,
         * which uses the bug report subject and body resources.
         */
        private fun sendReportEmail(activity: SettingsActivity) {

            val user = YunoActivity.getUser()
            val userId = user?.id ?: ""
            val version = "${BaseApplication.getVersion()} : ${BaseApplication.getVersionCode()}"
            val subscriptionType = activity.getSubscriptionTypeLabel()

            val callback = BugReportCallback(activity, userId, version, subscriptionType)
            activity.loadReportText(callback)
        }

        /**
         * Delegates to openSubscriptionManagement, which picks between the web billing portal and
         * the Play Store.
         */
        private fun onManageSubscriptionClicked(activity: SettingsActivity, view: View) {
            activity.openSubscriptionManagement()
        }

        private fun onRemindersClicked(activity: SettingsActivity, view: View) {
            val intent = Intent(activity, RemindersActivity::class.java)
            activity.startActivity(intent)
        }

        /**
         * Shows progress before the restore. SubscriptionLoadCallback hides it on both success and
         * error.
         */
        private fun onRestorePurchasesClicked(activity: SettingsActivity, view: View) {

            activity.showProgressDialog()
            SubscriptionsManager.obtain().restore(SubscriptionLoadCallback(activity))
        }

        /**
         * Receives LocaleManager's result for the Save button. Whatever the outcome, it re-enables
         * the language row and hides progress. logTag is used only in the failure log.
         */
        class LanguageChangeCallback(

            private val language: String, private val activity: SettingsActivity, private val logTag: String
        ) : ResultHandler<Boolean> {

            override fun onSuccess(data: Boolean) {

                onLanguageChangeResult(data)
            }

            /**
             * On true it records the new language in settings, then clears the current item, the
             * current playlist, the home adapter state, the story caches and the categories. Each
             * of the three try blocks records its error and lets the remaining resets run.
             * Firebase data, onboarding and content are then reset, and the UI work runs last.
             */
            fun onLanguageChangeResult(result: Boolean) {

                if (result) {

                    Console.info("Managers: Ready")

                    try {
                        SettingsManager.obtain().putValue(
                            "language_changed_to", language
                        )

                    } catch (e: Exception) {

                        recordException(e)
                    }

                    // Clears the current item before the content data is reset, so nothing keeps
                    // pointing at a playlist in the old language.
                    YunoActivity.setCurrentItem(null)

                    try {
                        ContentManager.obtain().getData()?.currentPlaylist = null
                    } catch (e: Exception) {
                        recordException(e)
                    }

                    HomeVariantsAdapter.resetState()

                    VariantStory.clearCaches()

                    try {
                        CategoriesProvider.clearForLanguageChange()
                    } catch (e: Exception) {
                        recordException(e)
                    }

                    FirebaseData.deleteAllData()
                    OnboardingManager.obtain().reset()

                    ContentManager.obtain().reset()

                    // The label is updated in its own onUi block, queued before the block that
                    // restores the row and navigates to main.
                    activity.onUi {

                        updateLanguageText(activity)
                    }

                    activity.onUi {

                        // Passing true to navigateToMain distinguishes this return from the plain
                        // navigation used by onCloseClicked and onBack.
                        onLanguageChangedUi(activity)
                    }
                }
                else {

                    // A false result stores nothing and resets nothing. It only unlocks the row
                    // and hides progress, so the old language stays in effect.
                    Console.error("$logTag Failed to change language")
                    activity.onUi {

                        onLanguageChangeFailedUi(activity)
                    }
                }
            }

            /**
             * Gets the same UI restore as a false result, but logs the throwable itself instead of
             * the tagged message.
             */
            override fun onError(error: Throwable) {

                Console.error(error)
                activity.onUi {

                    onLanguageChangeErrorUi(activity)
                }
            }

            private fun updateLanguageText(activity: SettingsActivity) {

                activity.languageText?.text = activity.getLanguageString()
            }

            private fun onLanguageChangedUi(activity: SettingsActivity) {

                activity.languageLayout?.isEnabled = true
                activity.languageText?.setTextColor(
                    ContextCompat.getColor(activity, DesignR.color.white)
                )
                activity.hideProgressDialog()
                AppNavigator.navigateToMain(activity, true)
            }

            private fun onLanguageChangeFailedUi(activity: SettingsActivity) {

                activity.languageLayout?.isEnabled = true
                activity.languageText?.setTextColor(
                    ContextCompat.getColor(activity, DesignR.color.white)
                )
                activity.hideProgressDialog()
            }

            private fun onLanguageChangeErrorUi(activity: SettingsActivity) {

                activity.languageLayout?.isEnabled = true
                activity.languageText?.setTextColor(
                    ContextCompat.getColor(activity, DesignR.color.white)
                )
                activity.hideProgressDialog()
            }
        }

        /**
         * Handles the restore-purchases result. The returned user is stored before the UI block
         * runs, so updateSubscriptionStatus inside it reads the restored subscription.
         */
        class SubscriptionLoadCallback(private val activity: SettingsActivity) :
            ResultHandler<User> {

            override fun onSuccess(data: User) {

                YunoActivity.setUser(data)

                activity.onUi {

                    onSubscriptionLoadedUi(activity)
                }
            }

            /**
             * A failed restore is recorded and reported with the failure toast. The stored user is
             * left unchanged.
             */
            override fun onError(error: Throwable) {

                recordException(error)
                activity.onUi {

                    onSubscriptionLoadFailedUi(activity)
                }
            }

            private fun onSubscriptionLoadFailedUi(activity: SettingsActivity) {

                activity.toast(R.string.restore_purchases_failed)
                activity.hideProgressDialog()
            }

            private fun onSubscriptionLoadedUi(activity: SettingsActivity) {

                activity.toast(R.string.restore_purchases_success)
                activity.hideProgressDialog()
                activity.updateSubscriptionStatus()
            }
        }

        /**
         * Shows the restore-purchases button and its divider only when there is at least one
         * purchase. For example, one purchase shows both, while an empty list or any error hides
         * both. The divider is passed in as view and may be null.
         */
        class PurchasesCallback(
            private val activity: SettingsActivity, private val view: View?
        ) : ResultHandler<List<Purchase>> {

            override fun onError(error: Throwable) {

                Console.error(error)

                // Hide subscription views on error
                activity.onUi {

                    hideSubscriptionViews(activity, view)
                }
            }

            override fun onSuccess(data: List<Purchase>) {

                activity.onUi {

                    updateSubscriptionVisibility(data, activity, view)
                }
            }

            private fun updateSubscriptionVisibility(
                data: List<Purchase>, activity: SettingsActivity, view: View?
            ) {

                if (data.isEmpty()) {
                    activity.subscriptionButton?.visibility = View.GONE
                    view?.visibility = View.GONE
                } else {
                    activity.subscriptionButton?.visibility = View.VISIBLE
                    view?.visibility = View.VISIBLE
                }
            }

            private fun hideSubscriptionViews(activity: SettingsActivity, view: View?) {

                activity.subscriptionButton?.visibility = View.GONE
                view?.visibility = View.GONE
            }
        }

        /**
         * Builds the bug email. The body resource is formatted with user id, version and
         * subscription label, and the stats text from StatsReportCallback is appended after it.
         * The button is re-enabled before the mail app opens.
         */
        class BugReportCallback(
            private val activity: SettingsActivity,
            private val userId: String,
            private val version: String,
            private val subscriptionType: String
        ) : ResultHandler<String> {

            override fun onSuccess(data: String) {

                val reportText = activity.getString(
                    LocalizationR.string.bug_report_body, userId, version, subscriptionType
                ) + data
                // The recipient comes from a resource and is shared with FeedbackCallback. Only
                // the subject and body resources differ between the two callbacks.
                val report = activity.getString(LocalizationR.string.support_email)
                val reportSubject = activity.getString(LocalizationR.string.bug_report_subject)

                activity.onUi {
                    enableReportTextOnUi(activity)
                }

                activity.sendEmail(report, reportSubject, reportText)
            }

            /**
             * An error at any step of the chain (progress load, listened count or formatting) ends
             * here. It is recorded and the button is re-enabled, and no email is sent.
             */
            override fun onError(error: Throwable) {

                recordException(error)

                activity.onUi {
                    enableReportTextOnUiError(activity)
                }
            }

            private fun enableReportTextOnUi(activity: SettingsActivity) {

                activity.sendReportButton?.isEnabled = true
            }

            private fun enableReportTextOnUiError(activity: SettingsActivity) {

                activity.sendReportButton?.isEnabled = true
            }
        }

        /**
         * Same flow as BugReportCallback, but uses the feedback body and subject resources and
         * unlocks feedbackButton.
         */
        class FeedbackCallback(
            private val activity: SettingsActivity,
            private val userId: String,
            private val version: String,
            private val subscriptionType: String
        ) : ResultHandler<String> {

            override fun onSuccess(data: String) {

                val feedbackText = activity.getString(
                    LocalizationR.string.feedback_body, userId, version, subscriptionType
                ) + data
                val feedback = activity.getString(LocalizationR.string.support_email)
                val feedbackSubject = activity.getString(LocalizationR.string.feedback_subject)

                activity.onUi {

                    enableFeedbackTextOnUi(activity)
                }

                activity.sendEmail(feedback, feedbackSubject, feedbackText)
            }

            override fun onError(error: Throwable) {

                recordException(error)

                activity.onUi {

                    enableFeedbackTextOnUiError(activity)
                }
            }

            private fun enableFeedbackTextOnUi(activity: SettingsActivity) {

                activity.feedbackButton?.isEnabled = true
            }

            private fun enableFeedbackTextOnUiError(activity: SettingsActivity) {

                activity.feedbackButton?.isEnabled = true
            }
        }

        /**
         * Rebinds the restore button and divider on every call and sets the click listener before
         * querying purchases. PurchasesCallback then decides whether the two views are visible. It
         * runs on each resume through refreshSubscriptions.
         */
        private fun fetchSubscriptions(activity: SettingsActivity) {

            val divider = activity.findViewById<View>(R.id.restore_purchases_divider)
            activity.subscriptionButton = activity.findViewById(R.id.restore_purchases)
            activity.subscriptionButton?.setOnClickListener { v ->

                onRestorePurchasesClicked(activity, v)
            }

            val callback = PurchasesCallback(activity, divider)
            Subscriptions.getInstance().getPurchases(callback)
        }

        /**
         * Counts a playlist's stories whose status is done. Any exception aborts the whole count
         * with -1, even after earlier matches. For example, with stories done, done, then a throw,
         * the result is -1, not 2. A null story id also lands in the catch, through the non-null
         * assertion.
         */
        private fun countPlaylistListened(activity: SettingsActivity, playlist: Playlist): Int {

            val traceErrorTag = "Get stories listened count :: Playlist Id = ${
                playlist.id
            }, Title = ${playlist.title} ::"

            Console.log("$traceErrorTag START")
            Console.log("$traceErrorTag Stories count = ${playlist.stories?.size ?: 0}")

            var counter = 0

            val playlistStories = playlist.stories
            playlistStories?.forEach { story ->

                try {

                    // Status lookups run one story at a time, so a playlist with n stories makes n
                    // calls before it returns.
                    val storyContent = ContentManager.obtain().getStoryStatus(story.id!!)

                    if (storyContent?.isDone == true) {
                        counter += 1
                    }

                } catch (e: Exception) {

                    // Offline failures are expected, so they are only logged. Any other exception
                    // is also recorded.
                    if (e !is OfflineException) {
                        recordException(e)
                    }

                    Console.error("$traceErrorTag End :: ERROR: ${e.message}")

                    // Inside the inline forEach, this return leaves countPlaylistListened itself,
                    // not just the current iteration.
                    return -1
                }
            }

            Console.log("$traceErrorTag END :: Count = $counter")

            return counter
        }

        /**
         * Sums countPlaylistListened over every playlist of every homepage variant. A playlist
         * that returns -1 is recorded and skipped, so the total is partial rather than failed. For
         * example, counts 3, -1 and 2 give 5. Only a throw outside that path, such as from
         * getHomepageVariants, reaches onError.
         */
        private fun countAllListenedStories(
            countLoadCallback: ResultHandler<Int>, activity: SettingsActivity
        ) {

            try {

                var counter = 0

                ContentManager.obtain().getHomepageVariants(true).forEach { variant ->

                    variant.playlists?.forEach { playlist ->

                        val count = countPlaylistListened(activity, playlist)

                        if (count < 0) {

                            val error = IllegalStateException(
                                "Failed to obtain stories listened count for " + "the playlist Id = '${playlist.id}', Title = '${playlist.title}'"
                            )

                            recordException(error)
                        } else {
                            counter += count
                        }
                    }
                }

                // Zero variants or playlists still give onSuccess(0), so the report always has a
                // listened-stories line.
                countLoadCallback.onSuccess(counter)
            } catch (e: Throwable) {

                countLoadCallback.onError(e)
            }
        }
    }

    /**
     * Every view field is nullable and is reassigned in populateViews on each resume. Companion
     * handlers and callbacks reach them through the activity and tolerate null.
     */
    private var feedbackButton: TextView? = null
    private var sendReportButton: TextView? = null
    private var logoutButton: TextView? = null
    private var versionText: TextView? = null

    private var subscriptionButton: TextView? = null
    private var privacyButton: TextView? = null
    private var termsButton: TextView? = null
    private var instagramButton: TextView? = null
    private var dpiText: TextView? = null

    private var planNameText: TextView? = null
    private var closeLayout: LinearLayout? = null
    private var accountNameText: TextView? = null
    private var accountEmailText: TextView? = null
    private var upgradeLayout: LinearLayout? = null
    private var languageText: TextView? = null
    private var languageLayout: LinearLayout? = null
    private var nicknameLayout: LinearLayout? = null
    private var profileLayout: LinearLayout? = null
    private var manageSubscriptionLayout: LinearLayout? = null
    private var remindersLayout: LinearLayout? = null
    private var debugLayout: LinearLayout? = null

    private var deleteAccountButton: TextView? = null
    private var inviteButton: TextView? = null
    private var referralButton: TextView? = null

    /**
     * Owned by buildProgressDialog and dismissProgressDialog. Language change, logout, account
     * deletion and restore purchases all share this one dialog.
     */
    private var progressDialog: AlertDialog? = null
    private var subscriptionStatusText: TextView? = null
    private var displayNameText: TextView? = null

    /**
     * Stays empty until showLanguageDialog seeds it from the current tag. The row handlers change
     * it and the Save handler reads it.
     */
    private var selectedLanguage = ""

    /**
     * Finishes this screen when a local broadcast with this action arrives, unless it is already
     * finishing. Because it is registered through LocalBroadcastManager, only senders inside this
     * process can reach it.
     */
    private val closeFlowReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "SubscriptionActivities.close_flow" && !isFinishing) {
                finish()
            }
        }
    }

    /**
     * Handles the result of deleteAccount. Success hides progress and then shows the dialog whose
     * OK logs out. Failure only logs and hides progress, leaving the user on this screen.
     */
    private val deleteAccountCallback = object : ResultHandler<Unit> {

        override fun onError(error: Throwable) {

            Console.error("Error deleting account")
            hideProgressDialog()
        }

        override fun onSuccess(data: Unit) {

            hideProgressDialog()
            showLogoutConfirmation()
        }
    }

    /**
     * Once the user subscribes, settings closes itself. The finishing check avoids finishing
     * twice.
     */
    override fun onUserSubscribed() {

        super.onUserSubscribed()

        if (isFinishing.not()) {
            finish()
        }
    }

    /**
     * Mirrors onCloseClicked, so the system back action and the close row both make sure the main
     * screen exists before leaving.
     */
    override fun onBack() {

        if (MainActivity.isActive().get().not()) {

            AppNavigator.navigateToMain(this)
        }

        super.onBack()
    }

    /**
     * Only sets the layout and registers the receiver. Views are found and bound in populateViews
     * on each onResume.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        val filter = IntentFilter("SubscriptionActivities.close_flow")
        // Registered here and unregistered in onDestroy, so the receiver is active for the whole
        // life of the activity, including while it is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeFlowReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeFlowReceiver)
    }

    /**
     * Rebinding on every resume picks up changes made in the nickname, reminders or subscription
     * screens after returning from them.
     */
    override fun onResume() {

        super.onResume()
        populateViews()
    }

    private fun openInviteFriend() {

        val intent = Intent(this, InviteFriendActivity::class.java)
        startActivity(intent)
    }

    /**
     * Starts the report chain: load progress, then count listened stories, then append the stats
     * lines in StatsReportCallback, then deliver the full text to callback. The StringBuilder
     * starts with a newline so the stats begin on their own line after the email body. A
     * synchronous throw from getProgress goes to the same callback.
     */
    private fun loadReportText(callback: ResultHandler<String>) {

        try {

            val loadCallback = object : ResultHandler<Progress> {

                override fun onError(error: Throwable) {

                    callback.onError(error)
                }

                override fun onSuccess(data: Progress) {

                    val user = YunoActivity.getUser()

                    val report = StringBuilder("\n")

                    val countLoadCallback = StatsReportCallback(report, user, data, callback)

                    computeListenedCount(countLoadCallback)
                }
            }

            // The third argument is true here. It is passed to getProgress as is.
            ContentManager.obtain().getProgress(
                "SettingsActivity",
                loadCallback,
                true
            )

        } catch (e: Throwable) {

            callback.onError(e)
        }
    }

    /**
     * Builds a SENDTO intent with the recipient in EXTRA_EMAIL, which mail apps expect as a String
     * array. If no app handles it, the user sees a toast instead of a crash.
     */
    private fun sendEmail(feedback: String?, feedbackSubject: String?, feedbackText: String?) {

        try {

            Console.log("Send email $feedback $feedbackSubject")

            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:") // only email apps should handle this
                putExtra(Intent.EXTRA_EMAIL, arrayOf(feedback))
                putExtra(Intent.EXTRA_SUBJECT, feedbackSubject)
                putExtra(Intent.EXTRA_TEXT, feedbackText)
            }

            startActivity(intent)

        } catch (e: ActivityNotFoundException) {

            Toast.makeText(this, "Mail client not found", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Tries the Instagram app first, pinned by package, with the in-app profile path. If the app
     * is missing it falls back to the plain web profile link for any handler. If that also fails,
     * the error is only recorded.
     */
    private fun openInstagram() {

        try {

            val uri = "http://instagram.com/_u/$INSTAGRAM_HANDLE".toUri()
            val likeIng = Intent(ACTION_VIEW, uri)
            likeIng.setPackage("com.instagram.android")
            startActivity(likeIng)

        } catch (e: ActivityNotFoundException) {

            try {
                startActivity(
                    Intent(
                        ACTION_VIEW, Uri.parse("http://instagram.com/$INSTAGRAM_HANDLE")
                    )
                )

            } catch (error: ActivityNotFoundException) {

                recordException(error)
            }
        }
    }

    /**
     * Chooses the target. Only a user whose payment platform matches Stripe, with Stripe billing
     * enabled, gets the web billing portal with the email prefilled. Everyone else gets the Play
     * Store subscriptions page.
     */
    private fun openSubscriptionManagement() {

        try {

            val user = UserManager.obtain().getUser("openSubscriptions", true)
            var openBrowser = false

            if (user?.getPaymentPlatform()?.platform == PaymentPlatform.STRIPE.platform &&
                BaseApplication.getInstance().isStripeBillingEnabled()
            ) {

                openBrowser = true
            }

            val uri = if (openBrowser) {

                // The email is percent-encoded with Uri.encode, so characters such as + and @
                // survive inside the query string.
                val customerEmail = user?.email ?: ""
                if (customerEmail.hasContent()) {

                    "https://billing.stripe.com/p/login/STRIPE_PORTAL_ID?prefilled_email=${Uri.encode(customerEmail)}".toUri()

                } else {

                    // With no email, the Play Store link is used instead. openBrowser stays true,
                    // so the intent below is not pinned to the Play Store package.
                    val error = IllegalArgumentException("Empty email address")

                    recordException(error)

                    "https://play.google.com/store/account/subscriptions".toUri()
                }

            } else {

                "https://play.google.com/store/account/subscriptions".toUri()
            }

            val intent = Intent(ACTION_VIEW).apply {
                data = uri
            }

            // Only the Play Store case is pinned to the store app's package. The browser case is
            // left to any handler of the link.
            if (openBrowser.not()) {
                intent.setPackage("com.android.vending")
            }

            startActivity(intent)

        } catch (e: ActivityNotFoundException) {

            // ActivityNotFoundException gets a toast. Any other throwable, such as from the user
            // lookup, is only recorded.
            Toast.makeText(this, "Not found", Toast.LENGTH_SHORT).show()

        } catch (e: Throwable) {

            recordException(e)
        }
    }

    /**
     * There are three cases. No user or no subscription, and an expired subscription, both show
     * inactive with the upgrade row visible. Any other subscription shows active and hides the
     * row. The early return keeps the expired case from falling through to the active branch.
     */
    private fun updateSubscriptionStatus() {

        val user = YunoActivity.getUser()
        user?.subscription?.let { s ->

            if (s.isExpired()) {

                subscriptionStatusText?.text = getString(LocalizationR.string.subscription_inactive)
                upgradeLayout?.visibility = View.VISIBLE
                return
            }

            subscriptionStatusText?.text = getString(LocalizationR.string.subscription_active)
            upgradeLayout?.visibility = View.GONE

        } ?: run {

            subscriptionStatusText?.text = getString(LocalizationR.string.subscription_inactive)
            upgradeLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Wraps fetchSubscriptions in onUi, since it calls findViewById and sets listeners.
     */
    private fun refreshSubscriptions() {

        onUi {

            fetchSubscriptions(this@SettingsActivity)
        }
    }

    /**
     * Builds a new dialog on each call and seeds selectedLanguage from the current tag, so an
     * earlier unsaved choice is dropped. The dialog is not cancelable, so only Cancel or Save
     * close it, and both restore the language row.
     */
    private fun showLanguageDialog() {

        val currentLanguage = LocaleManager.obtain().getLanguageTag()

        val isEnglish = currentLanguage == LANGUAGE_EN
        selectedLanguage = if (isEnglish) LANGUAGE_EN else LANGUAGE_DE

        val builder = AlertDialog.Builder(this).setCancelable(false)
        val dialogView: View = layoutInflater.inflate(DesignR.layout.language_dialog, null)
        builder.setView(dialogView)
        val dialog: AlertDialog = builder.create()

        // The preselection must match the selectedLanguage seeded above. Otherwise Save would
        // apply a language other than the one shown as checked.
        if (isEnglish) {

            dialogView.findViewById<ImageView>(DesignR.id.english_check).visibility = View.VISIBLE
            dialogView.findViewById<ImageView>(DesignR.id.german_check).visibility = View.INVISIBLE

        } else {

            dialogView.findViewById<ImageView>(DesignR.id.english_check).visibility = View.INVISIBLE
            dialogView.findViewById<ImageView>(DesignR.id.german_check).visibility = View.VISIBLE
        }

        val englishLayout: LinearLayout = dialogView.findViewById(DesignR.id.english)
        englishLayout.setOnClickListener { v ->

            onEnglishSelected(this, dialogView, v)
        }

        val germanLayout: LinearLayout = dialogView.findViewById(DesignR.id.german)
        germanLayout.setOnClickListener { v ->

            onGermanSelected(this, dialogView, v)
        }

        val cancelButton: LinearLayout = dialogView.findViewById(DesignR.id.cancel)
        cancelButton.setOnClickListener { v ->

            onLanguageDialogDismissed(this, dialog, v)
        }

        val saveButton: LinearLayout = dialogView.findViewById(DesignR.id.save)
        saveButton.setOnClickListener { v ->

            onLanguageSaveClicked(this, dialog, v)
        }

        val decorView = dialog.window?.decorView
        decorView?.setBackgroundResource(DesignR.drawable.dialog_background)
        dialog.show()
    }

    /**
     * Progress stays up until deleteAccountCallback hides it on either path.
     */
    private fun deleteAccount() {

        showProgressDialog()
        UserManager.obtain().deleteMe2(deleteAccountCallback)
    }

    /**
     * Called from deleteAccountCallback. The dialog is built through onUi, and
     * buildLogoutConfirmation skips it if the activity is already going away.
     */
    private fun showLogoutConfirmation() {

        onUi {

            buildLogoutConfirmation(
                this@SettingsActivity
            )
        }
    }

    /**
     * Dispatches the dialog build through Executor.UI, while the other wrappers here use onUi.
     */
    private fun showInfoDialog(title: String, message: String) {

        Executor.UI.execute(
            Runnable {
                buildInfoDialog(
                    this@SettingsActivity, title, message
                )
            })
    }

    /**
     * Picks a label for the email body. The yearly label is used when the type matches yearly. Any
     * other non-null subscription, including an expired one, gets the regular label. No user or no
     * subscription gets the none label.
     */
    private fun getSubscriptionTypeLabel(): String {

        val user = YunoActivity.getUser()
        val subscription = user?.subscription
        val type = subscription?.type

        return when {
            type?.type == SubscriptionType.yearly.type -> getString(LocalizationR.string.subscription_yearly)
            subscription != null -> getString(LocalizationR.string.subscription_regular)
            else -> getString(LocalizationR.string.subscription_none)
        }
    }

    /**
     * Every callback path that shows progress ends by calling this. dismissProgressDialog also
     * clears the field so the next show starts fresh.
     */
    private fun hideProgressDialog() {

        onUi {

            dismissProgressDialog(
                this@SettingsActivity
            )
        }
    }

    /**
     * Can be called from any callback. The actual build goes through onUi, and repeated calls
     * while a dialog is showing are ignored by buildProgressDialog.
     */
    private fun showProgressDialog() {

        onUi {

            buildProgressDialog(
                this@SettingsActivity
            )
        }
    }

    /**
     * Paired with enableLogoutButton, which runs only when logout fails, since success leaves this
     * task.
     */
    private fun disableLogoutButton() {

        onUi {

            disableLogoutButtonOnUi(
                this@SettingsActivity
            )
        }
    }

    private fun enableLogoutButton() {

        onUi {

            enableLogoutButtonOnUi(
                this@SettingsActivity
            )
        }
    }

    /**
     * Locks the button and shows progress, stops and clears playback, drops story caches, and then
     * asks YunoApp.logout. The state is reset only after a true result. A false result becomes an
     * error, which just unlocks the button and hides progress.
     */
    private fun performLogout() {

        disableLogoutButton()
        showProgressDialog()

        val broadcastIntent = Intent(PlaybackBroadcast.BROADCAST_ACTION_STOP.action)
        sendBroadcast(broadcastIntent)

        val broadcastIntent2 = Intent(PlaybackBroadcast.BROADCAST_ACTION_CLEAR.action)
        sendBroadcast(broadcastIntent2)

        VariantStory.clearCaches()

        val callback = object : ResultHandler<Boolean> {

            override fun onSuccess(data: Boolean) {

                onLogoutResult(data)
            }

            override fun onError(error: Throwable) {

                Console.error(error)
                hideProgressDialog()
                enableLogoutButton()
            }

            fun onLogoutResult(result: Boolean) {

                if (result) {

                    // A subscriptions reset that throws IllegalStateException is logged and logout
                    // continues. Other exception types are not caught here.
                    try {
                        Subscriptions.reset()
                    } catch (e: IllegalStateException) {
                        Console.error(e)
                    }

                    // Clears the Singular custom user id so later events aren't tied to the
                    // signed-out user. A failure is recorded and doesn't stop logout.
                    try {
                        com.singular.sdk.Singular.unsetCustomUserId()
                    } catch (e: Exception) {
                        recordException(e)
                    }

                    FirebaseData.deleteAllData()

                    OnboardingManager.obtain().reset()
                    SettingsManager.obtain().reset()
                    MainActivity.reset()

                    this@SettingsActivity.clearUserData()

                    // Clears BaseApplication's interaction counters and event types in a Runnable
                    // passed to runOnUiThread, separate from the resets above it.
                    val uiTask = Runnable {

                        BaseApplication.getInteractionCounters().clear()
                        BaseApplication.getRegisteredEventTypes().clear()
                    }

                    this@SettingsActivity.runOnUiThread(uiTask)

                    val intent = Intent(
                        this@SettingsActivity, OnboardingActivity::class.java
                    )
                    // CLEAR_TASK only works together with NEW_TASK. Together they start onboarding
                    // as the sole activity in a new task, so this screen and the main screen are
                    // removed without explicit finish calls.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    OnboardingBaseActivity.setOrigin(null)
                    startActivity(intent)

                } else {

                    // Sends a false result through onError, so both failure kinds share one
                    // recovery path.
                    onError(IllegalStateException("Logout failed"))
                }
            }
        }

        YunoApp.logout(callback)
    }

    /**
     * Drops the signed-out user and progress that screens keep outside the managers.
     */
    private fun clearUserData() {

        // Called from the logout callback after the managers are reset and before onboarding
        // starts, so the cached user is null by the time new screens read it.
        YunoActivity.setUser(null)
        UserRepository.clearUserCache()
        UserRepository.invalidateProgressCache(this)
    }

    /**
     * Uses a package-less ACTION_VIEW intent, so any app that handles the link can open it.
     * openTermsOfService follows the same pattern.
     */
    private fun openPrivacyPolicy() {

        val uri = PRIVACY_POLICY_URL.toUri()
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun openTermsOfService() {

        val uri = TERMS_URL.toUri()
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    /**
     * Only an exact "de" tag gives the German label. Every other tag, including null, falls to
     * English.
     */
    private fun getLanguageString(): String {

        val currentLanguage = LocaleManager.obtain().getLanguageTag()

        Console.log("Locale :: getLanguageString :: language: $currentLanguage")

        val languageLabel =  if (currentLanguage == LANGUAGE_DE) {

            getString(LocalizationR.string.language_german)

        } else {

            getString(LocalizationR.string.language_english)
        }

        Console.log("Locale :: getLanguageString :: result: $languageLabel")

        return languageLabel
    }

    /**
     * Runs the nested loop of story status lookups inside runAsync. The total reaches
     * countLoadCallback through onSuccess or onError.
     */
    private fun computeListenedCount(countLoadCallback: ResultHandler<Int>) {

        runAsync {
            countAllListenedStories(
                countLoadCallback, this@SettingsActivity
            )
        }
    }

    @SuppressLint("SetTextI18n")
    private fun populateViews() {

        val user = YunoActivity.getUser()

        // The screen shows the version as name, hash, code (for example "3.1 #57"). The email body
        // uses "3.1 : 57" for the same values.
        val version = "${BaseApplication.getVersion()} #${BaseApplication.getVersionCode()}"

        versionText = findViewById<TextView?>(R.id.version)?.apply {
            text = "Designed & Developed with love in Berlin and Belgrade. Version $version"
        }

        debugLayout = findViewById(R.id.debug_info)
        // The debug row is shown and wired only while DeviceDebugFlags reports debug enabled.
        // Otherwise it is GONE, and any listener set on an earlier resume stays attached.
        if (DeviceDebugFlags.isDebugEnabled()) {
            debugLayout?.visibility = View.VISIBLE
            debugLayout?.setOnClickListener { v -> onDebugClicked(this, v) }
        } else {
            debugLayout?.visibility = View.GONE
        }

        // Text is set only when the id is non-null. Without a user the view keeps whatever it
        // already showed.
        accountNameText = findViewById<TextView?>(R.id.account_id)?.apply {
            user?.id?.let {
                text = it
            }
        }

        closeLayout = findViewById<LinearLayout?>(R.id.close)?.apply {
            setOnClickListener {
                onCloseClicked(this@SettingsActivity, it)
            }
        }

        accountEmailText = findViewById(R.id.account_email)
        upgradeLayout = findViewById(R.id.upgrade)
        subscriptionStatusText = findViewById(R.id.subscription_status)

        // Like the account id, the email text is only written when present, so a null email leaves
        // the current text in place.
        user?.email?.let { email ->
            accountEmailText?.text = email
        }

        // Runs before the upgrade listener is set. It only sets visibility and text, so the order
        // between the two has no effect.
        updateSubscriptionStatus()

        upgradeLayout?.setOnClickListener { v ->

            onUpgradeClicked(this, v)
        }

        languageText = findViewById(R.id.language)
        languageLayout = findViewById(R.id.language_container)

        languageText?.text = getLanguageString()

        languageLayout?.setOnClickListener { v ->

            onLanguageClicked(this, v)
        }

        // Sets the user's name here. A null user or name sets null text, which clears the view.
        planNameText = findViewById<TextView?>(R.id.account_name)?.apply {
            text = user?.name
        }

        profileLayout = findViewById(R.id.profile)

        displayNameText = findViewById<TextView?>(R.id.nickname_text)?.apply {
            text = user?.publicName ?: ""
        }

        nicknameLayout = findViewById<LinearLayout?>(R.id.nickname)?.apply {
            setOnClickListener { v ->
                onNicknameClicked(this@SettingsActivity, v)
            }
        }

        logoutButton = findViewById<TextView?>(R.id.logout)?.apply {
            setOnClickListener { v ->
                onLogoutClicked(this@SettingsActivity, v)
            }
        }
        // Runs every resume, so the restore button's visibility follows a fresh purchases query
        // each time the screen returns.
        refreshSubscriptions()

        instagramButton = findViewById<TextView?>(R.id.instagram)?.apply {
            setOnClickListener { v ->
                onInstagramClicked(this@SettingsActivity, v)
            }
        }

        termsButton = findViewById<TextView?>(R.id.terms)?.apply {
            setOnClickListener { v ->
                onTermsClicked(this@SettingsActivity, v)
            }
        }

        privacyButton = findViewById<TextView?>(R.id.privacy)?.apply {
            setOnClickListener { v ->
                onPrivacyClicked(this@SettingsActivity, v)
            }
        }

        feedbackButton = findViewById<TextView?>(R.id.feedback)?.apply {
            setOnClickListener { v ->
                onFeedbackClicked(this@SettingsActivity, v)
            }
        }

        sendReportButton = findViewById<TextView?>(R.id.report_bug)?.apply {
            setOnClickListener { v ->
                onReportClicked(this@SettingsActivity, v)
            }
        }

        // The DPI line appears only while the companion flag is set. No branch here hides it again
        // once it has been shown.
        if (debugEnabled.get()) {

            dpiText = findViewById<TextView?>(R.id.dpi)?.apply {
                visibility = View.VISIBLE
                // DENSITY_DEVICE_STABLE is a static device value, so the line doesn't change with
                // display zoom or configuration changes.
                text = "DPI: ${DisplayMetrics.DENSITY_DEVICE_STABLE}"
            }
        }

        manageSubscriptionLayout = findViewById<LinearLayout?>(R.id.manage_subscription)?.apply {
            setOnClickListener {
                onManageSubscriptionClicked(this@SettingsActivity, it)
            }
        }

        remindersLayout = findViewById(R.id.reminders)
        remindersLayout?.setOnClickListener { v ->

            onRemindersClicked(this, v)
        }

        // Read once per resume. The click lambda captures this value, so onInviteClicked checks
        // the code as it was at the last populateViews.
        val referralCode = user?.referralCode

        inviteButton = findViewById(R.id.invite_friend)
        // Visibility follows the same null test as onInviteClicked, so without a code the button
        // is hidden and also ignores clicks.
        inviteButton?.also { button ->
            if (referralCode != null) {
                button.visibility = View.VISIBLE
            } else {
                button.visibility = View.GONE
            }
        }
        inviteButton?.setOnClickListener { v ->

            onInviteClicked(referralCode, this, v)
        }

        referralButton = findViewById(R.id.referral_code)
        referralButton?.setOnClickListener { v ->

            onReferralClicked(
                this, v
            )
        }

        // Wired last. It only opens the confirmation dialog, and the deletion starts after the
        // user presses OK.
        deleteAccountButton = findViewById(R.id.delete_account)
        deleteAccountButton?.setOnClickListener { v ->

            onDeleteAccountClicked(
                this, v
            )
        }
    }

    /**
     * Appends creation date, days in streak, listened count, registration source, device and
     * OS, in that order. Any throw while formatting goes to onError, which forwards it to the
     * email callback.
     */
    class StatsReportCallback(
        private val builder: StringBuilder,
        private val user: User?,
        private val progress: Progress?,
        private val callback: ResultHandler<String>
    ) : ResultHandler<Int> {

        /**
         * The listened count comes from countAllListenedStories. It may be partial if some
         * playlists failed, but it is never negative.
         */
        override fun onSuccess(data: Int) {
            appendReport(data)
        }

        /**
         * Errors from the count stage skip formatting and go straight to the email callback, which
         * re-enables its button.
         */
        override fun onError(error: Throwable) {
            callback.onError(error)
        }

        fun appendReport(listenedCount: Int) {
            try {
                // Only the creation-date line passes an explicit false. Null user or progress
                // fields are passed to appendReportLine as null.
                builder
                    .appendReportLine(
                        R.string.report_created_at,
                        user?.createdAt?.toString(),
                        false
                    )
                    .appendReportLine(
                        R.string.report_progress,
                        progress?.daysInStreak?.toString()
                    )
                    .appendReportLine(
                        R.string.report_listened_stories,
                        listenedCount.toString()
                    )
                    .appendReportLine(
                        R.string.report_registered_from,
                        user?.registeredFrom
                    )
                    .appendReportLine(
                        R.string.report_device,
                        DeviceInfo.getDeviceName()
                    )
                    .appendReportLine(
                        R.string.report_os,
                        DeviceInfo.getOsVersion()
                    )
                // The full text reaches the callback only after all six lines have been appended,
                // so the email callbacks never see a partial report.
                callback.onSuccess(builder.toString())
            } catch (e: Throwable) {
                // Any throw inside the try, including one from callback.onSuccess itself, is
                // routed through onError to the same email callback.
                onError(e)
            }
        }
    }
}
