/*
 * Shows the user's joker count out of two in a popup whose only action dismisses it and then asks
 * the MainActivity host to dispatch its pending fragments.
 */
package com.valrenix.screens.main.popup.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dalrovia.commons.activity.BaseFragment
import com.valrenix.design.R
import com.valrenix.screens.main.MainActivity

class PopupJokerDialog : BaseFragment() {

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // A missing key or missing arguments gives 0.
        jokerCount = arguments?.getInt(ARG_JOKER_KEY) ?: 0

        // The count is shown over a fixed two, so 1 becomes "1/2".
        jokerText?.text = "$jokerCount/2"

        jokerLayout?.setOnClickListener { onJokerClick(it) }
    }

    override fun getTheme(): Int = R.style.popupTheme

    private var jokerText: TextView? = null

    private var jokerLayout: LinearLayout? = null

    var jokerCount: Int = 0

    /**
     * Dismisses first, then needs a MainActivity host; the hard cast throws ClassCastException
     * under any other activity.
     */
    private fun onJokerClick(view: View) {

        dismiss()

        (activity as MainActivity).dispatchPendingFragments()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(
            R.layout.jokerPopup,
            container,
            false
        )

        jokerText = root.findViewById(R.id.jokerText)

        // The view with id closeLayout serves as the joker button.
        jokerLayout = root.findViewById(R.id.closeLayout)

        return root
    }

    companion object {

        private const val ARG_JOKER_KEY = "JOKER_KEY"

        fun newInstance(jokers: Int): PopupJokerDialog {

            val fragment = PopupJokerDialog()

            val args = Bundle()

            with(args) {

                putInt(ARG_JOKER_KEY, jokers)
            }

            fragment.arguments = args

            return fragment
        }
    }
}
