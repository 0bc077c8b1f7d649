/*
 * Shows an invite screen whose close button finishes the activity and whose share button offers
 * the current user's referral code to other apps as plain text.
 */
package com.valrenix.screens.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import app.resources8.ResourceIds
import com.valrenix.screens.YunoActivity
import strings.QuizStringResources

class InviteFriendActivity : YunoActivity() {

    private var closeButton: LinearLayout? = null
    private var shareButton: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(ResourceIds.Layout.activity_invite_friend)

        closeButton = findViewById(ResourceIds.Id.close_button)

        closeButton?.setOnClickListener { onCloseClicked(it) }

        shareButton = findViewById(ResourceIds.Id.share_button)

        shareButton?.setOnClickListener { onShareClicked(it) }
    }

    private fun onCloseClicked(view: View) {

        finish()
    }

    /**
     * Nothing happens without a current user or a referral code. Otherwise the code is formatted
     * into the share string and sent through ACTION_SEND inside a chooser that has no title.
     */
    private fun onShareClicked(view: View) {

        currentUser?.let {

            it.referralCode?.let { referralCode ->

                val shareString = getString(QuizStringResources.QuizStringKeys.invite_friend_share_text, referralCode)

                val sendIntent = Intent()

                sendIntent.action = Intent.ACTION_SEND

                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString)

                sendIntent.type = "text/plain"

                val shareIntent = Intent.createChooser(sendIntent, null)

                startActivity(shareIntent)
            }
        }
    }
}
