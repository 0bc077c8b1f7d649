/*
 * Shows a popup for a completed mission with a date, a badge image and a title. newInstance packs
 * the three values into the argument bundle. onCreateView inflates the layout and caches its views
 * in nullable fields. onViewCreated then reads the arguments back and binds them, so onCreateView
 * must run first for any view to be filled. The continue button hands control back to the hosting
 * activity.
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

class MissionCompletedPopup : BaseFragment() {

    companion object {

        private const val dateKey = "DATE_KEY"

        private const val badgeKey = "BADGE_KEY"

        private const val titleKey = "TITLE_KEY"

        /**
         * Null values are stored as they are, and the reads in onViewCreated turn them into empty
         * strings through their default.
         */
        fun newInstance(date: String?, badge: String?, title: String?): MissionCompletedPopup {

            return MissionCompletedPopup().also {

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
                }
            }
        }
    }

    private var dateText: TextView? = null

    private var badgeImage: ImageView? = null

    private var continueButton: LinearLayout? = null

    /**
     * Supplies the shared popup style as the fragment's theme.
     */
    override fun getTheme(): Int {
        return ResourceIds.Style.popup_theme
    }

    private var titleText: TextView? = null

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCreateView(

        inflater: LayoutInflater,

        container: ViewGroup?,

        savedInstanceState: Bundle?

    ): View? {

        return inflater.inflate(ResourceIds.Layout.popup_mission_completed, container, false).also { v ->

            dateText = v.findViewById(ResourceIds.Id.date_text)

            badgeImage = v.findViewById(ResourceIds.Id.badge_image)

            titleText = v.findViewById(ResourceIds.Id.title_text)

            continueButton = v.findViewById(ResourceIds.Id.continue_button)
        }
    }

    override fun onViewCreated(

        view: View,

        savedInstanceState: Bundle?
    ) {

        super.onViewCreated(view, savedInstanceState)

        val args = arguments

        // Bundle.getString with a default returns the empty string for a missing or null entry, so
        // each value is null only when there are no arguments at all. A null date passed to
        // newInstance therefore clears the label instead of keeping the layout's text.
        val date = args?.getString(dateKey, "")

        val badge = args?.getString(badgeKey, "")

        val title = args?.getString(titleKey, "")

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

        continueButton?.setOnClickListener {

            // dismiss() runs before the pending fragments are dispatched. The plain cast requires
            // MainActivity as the host and throws with any other activity.
            dismiss()

            (activity as MainActivity).dispatchPendingFragments()
        }
    }
}
