/*
 * Shows a popup that reminds of missions with a date, a badge image, a mission title and a message
 * built from a mission count and a month. newInstance stores the five values in the argument
 * bundle. onCreateView inflates the layout and caches its views. onViewCreated reads the values
 * back and binds them. The message comes from a format string with the count and the month's
 * resolved name, and the action button hands control back to the hosting activity.
 */
package com.valrenix.screens.main.popup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import com.dalrovia.commons.activity.BaseFragment
import com.valrenix.design.ResourceIds
import com.valrenix.screens.main.MainActivity
import strings.QuizStringResources
import missions.Month

class MissionReminderPopup : BaseFragment() {

    companion object {

        private const val dateKey = "DATE_KEY"

        private const val badgeKey = "BADGE_KEY"

        private const val titleKey = "TITLE_KEY"

        private const val monthKey = "MONTH_KEY"

        private const val numberOfMissionsKey = "NUMBER_OF_MISSIONS_KEY"

        /**
         * The month arrives as a Long but is stored with toInt(), which keeps only the low 32
         * bits, so month numbers such as 3L survive unchanged.
         */
        fun newInstance(

            date: String?, badge: String?,
            title: String?, numberOfMissions: Int,
            month: Long

        ): MissionReminderPopup {

            return MissionReminderPopup().also {

                it.arguments = Bundle().also { b ->

                    b.putString(

                        dateKey,

                        date
                    )

                    b.putString(

                        badgeKey,

                        badge
                    )

                    b.putString(

                        titleKey,

                        title
                    )

                    b.putInt(

                        numberOfMissionsKey,

                        numberOfMissions
                    )

                    b.putInt(

                        monthKey,

                        month.toInt()
                    )
                }
            }
        }
    }

    override fun getTheme(): Int {
        return ResourceIds.Style.popup_theme
    }

    private var dateText: TextView? = null

    private var badgeImage: ImageView? = null

    private var titleText: TextView? = null

    private var actionButton: LinearLayout? = null

    private var messageText: TextView? = null

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCreateView(

        inflater: LayoutInflater,

        container: ViewGroup?,

        savedInstanceState: Bundle?

    ): View? {

        return inflater

            .inflate(ResourceIds.Layout.popup_mission_reminder, container, false)

            .also { v ->

                dateText = v.findViewById(ResourceIds.Id.date_text)

                badgeImage = v.findViewById(ResourceIds.Id.badge_image)

                // The ids cross over compared with MissionCompletedPopup: the mission title goes
                // to mission_title_text, and title_text holds the composed message.
                titleText = v.findViewById(ResourceIds.Id.mission_title_text)

                messageText = v.findViewById(ResourceIds.Id.title_text)

                actionButton = v.findViewById(ResourceIds.Id.continue_button)
            }
    }

    override fun onViewCreated(

        view: View,

        savedInstanceState: Bundle?

    ) {

        super.onViewCreated(view, savedInstanceState)

        val args = arguments

        val date = args?.getString(dateKey, "")

        val badge = args?.getString(badgeKey, "")

        val title = args?.getString(titleKey, "")

        // Missing keys fall back to 0 missions and month 1. Without any arguments both values are
        // null, and the null count is still passed to the format below.
        val numberOfMissions = args?.getInt(numberOfMissionsKey, 0)

        val month = args?.getInt(monthKey, 1)

        date?.let { dateText?.text = it }

        badge?.let { badgeUrl ->

            badgeImage?.let { image ->

                val imageLoader = Coil.imageLoader(image.context)

                ImageRequest.Builder(image.context)

                    .data(badgeUrl)

                    .target(image)

                    .crossfade(true)

                    .build()

                    .let { request ->

                        imageLoader.enqueue(request)
                    }
            }
        }

        title?.let { titleText?.text = it }

        // Month number resolved to its name; empty when it has none
        val monthName = month?.let { m ->

            val monthString = Month.resourceForMonth(m)

            // resourceForMonth yields a value that is converted to an Int resource id and loaded
            // as a string.
            monthString?.let { m2 -> getString(m2.toInt()) }

        } ?: ""

        // Unlike the other labels, the message is always set, even when month resolution gives an
        // empty name. For example, 4 missions in a month whose lookup fails fills the format with
        // 4 and an empty name.
        messageText?.text = getString(

            QuizStringResources.QuizStringKeys.missions_in_month,

            numberOfMissions,

            monthName
        )

        // The plain cast requires MainActivity as the host. dismiss() runs before the pending fragments
        // are dispatched.
        actionButton?.setOnClickListener {

            dismiss()

            (activity as MainActivity).dispatchPendingFragments()

        }
    }
}
