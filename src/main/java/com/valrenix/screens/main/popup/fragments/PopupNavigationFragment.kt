/*
 * Shows a popup whose only control is a button; pressing it closes the popup and navigates to the
 * main screen through AppNavigator.
 */
package com.valrenix.screens.main.popup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.dalrovia.commons.activity.BaseFragment
import com.valrenix.design.ResourceIds
import com.valrenix.navigation.AppNavigator

class PopupNavigationFragment : BaseFragment() {

    /**
     * Public, and null until onCreateView finds it in the layout.
     */
    var button: LinearLayout? = null

    override fun getTheme() = ResourceIds.ResourceIds.popupContainer

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val contentView = inflater.inflate(
            ResourceIds.StringIds.layoutNavigation,
            container,
            false
        )

        button = contentView.findViewById(ResourceIds.ValueResources.button)

        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // The listener is wired here because button is only found in onCreateView.
        button?.setOnClickListener(::onButtonClick)
    }

    private fun onButtonClick(view: View) {

        // The popup is dismissed first; navigation needs a context, so if the fragment is already
        // detached the navigation step is skipped.
        dismiss()

        context?.let {

            AppNavigator.navigateToMain(it)
        }
    }
}
