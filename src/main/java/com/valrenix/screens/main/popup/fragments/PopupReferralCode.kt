/*
 * Shows a referral code popup with a single close area. Closing dismisses it and, when the host is
 * a ReferralCodeActivity, finishes that activity too.
 */
package com.valrenix.screens.main.popup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.dalrovia.commons.activity.BaseFragment
import com.valrenix.design.R
import com.valrenix.screens.main.ReferralCodeActivity

class PopupReferralCode : BaseFragment() {

    private var closeLayout: LinearLayout? = null

    override fun getTheme(): Int = R.style.popupTheme

    private fun onCloseClick(view: View) {

        // Dismissing while allowing state loss lets this run after the host has saved its state.
        // Any throwable from it is ignored, so the activity check below still runs.
        try {

            dismissAllowingStateLoss()

        } catch (e: Throwable) {

        }

        if (activity is ReferralCodeActivity) {

            activity?.finish()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(

            R.layout.referralCodePopup,
            container,
            false
        )

        closeLayout = root.findViewById(R.id.closeLayout)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        closeLayout?.setOnClickListener { onCloseClick(it) }
    }
}
