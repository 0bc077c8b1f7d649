/*
 * Lets the user edit their public nickname. onCreate prefills the input from getUserProfile and
 * wires the save and cancel buttons. Save sends an updated profile through UserManager. Whether
 * the update succeeds, reports an error, or throws at once, saveNickname runs. It reloads the user
 * through exec, refreshes the cached YunoActivity user and closes the screen. Cancel closes
 * without sending anything.
 */
package com.valrenix.screens.main

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import app.account.Profile
import app.async.ResultHandler
import app.resources.R
import com.google.android.material.textfield.TextInputEditText
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.user.UserManager
import com.valrenix.screens.YunoActivity

class NicknameActivity : YunoActivity() {

    private var saveButton: LinearLayout? = null

    private var cancelButton: LinearLayout? = null

    private var nicknameInput: TextInputEditText? = null

    /**
     * Both outcomes end in saveNickname, so the screen also closes after a failed update. The
     * error is only recorded.
     */
    private val completionCallback: ResultHandler<Unit> = object : ResultHandler<Unit> {

        override fun onError(error: Throwable) {

            recordException(error)

            saveNickname()
        }

        override fun onSuccess(value: Unit?) {

            saveNickname()
        }
    }

    /**
     * Returns the same instance that onSaveClicked passes to updateProfile2.
     */
    fun getCompletionCallback() = completionCallback

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.main_nickname_activity)

        saveButton = findViewById(R.id.main_nickname_save_button)

        nicknameInput = findViewById(R.id.main_nickname_input)

        saveButton?.let {

            it.setOnClickListener(this::onSaveClicked)
        }

        val user = getUserProfile()

        user.publicUsername?.let { nickname ->

            nicknameInput?.setText(nickname)
        }

        cancelButton = findViewById(R.id.main_nickname_cancel_button)

        cancelButton?.let {

            it.setOnClickListener(this::onCancelClicked)
        }
    }

    private fun onSaveClicked(v: View) {

        val nickname = nicknameInput?.text.toString()

        // A new Profile is built from the cached user on each save, so publicUsername is the only
        // field that differs from the cached values.
        var updateNickname = getUserProfile()

        updateNickname.publicUsername = nickname

        try {

            var userManager = UserManager.supply()

            userManager.updateProfile2(updateNickname, completionCallback)

        } catch (e: Exception) {

            Console.log(e)

            // If supply or updateProfile2 throws, the callback never runs. saveNickname is called
            // here so the screen still closes.
            saveNickname()
        }
    }

    /**
     * The profile fields of the current user, as the profile update sends them.
     */
    private fun getUserProfile(): Profile {

        // With no cached user, every Profile field is null.
        val user = YunoActivity.user

        return Profile(user?.name, user?.profileImage, user?.publicName)
    }

    private fun onCancelClicked(v: View) {

        closeScreen()
    }

    private fun saveNickname() {

        // Hands performSave to exec, with handleSaveError as the error handler.
        exec(
            { err -> handleSaveError(err) },
            { performSave(this) }
        )
    }

    companion object {

        private fun handleSaveError(err: Throwable) {
            recordException(err)
        }

        private fun performSave(activity: NicknameActivity) {
            try {
                // A non-null result replaces the cached user. A null result leaves the cache
                // unchanged, but the screen still closes.
                val user = UserManager.supply().getUser("NicknameActivity.doCompleted", false)
                if (user != null) {
                    YunoActivity.updateUser(user)
                }

                // Closing happens inside onUiThread; an exception from getUser skips it and leaves
                // the screen open.
                activity.onUiThread {
                    finishAfterSave(activity)
                }
            } catch (e: Exception) {
                Console.log(e)
            }
        }

        private fun finishAfterSave(activity: NicknameActivity) {
            activity.closeScreen()
        }
    }
}
