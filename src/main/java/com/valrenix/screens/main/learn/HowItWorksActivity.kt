/*
 * Shows a static explanation screen: it inflates its layout, renders the description string as
 * HTML and fills three labels from one format string with the numbers 7, 14 and 30.
 */
package com.valrenix.screens.main.learn

import android.os.Bundle
import android.text.Html
import android.widget.LinearLayout
import android.widget.TextView
import resources.ResourceIds
import com.dalrovia.commons.activity.BaseActivity
import strings.QuizStringResources

class HowItWorksActivity : BaseActivity() {

    /**
     * System back is routed through closeScreen from the base class, whereas the on-screen back
     * button wired in onCreate calls finish() directly.
     */
    override fun onBack() {

        closeScreen()
    }

    override fun onCreate(bundle: Bundle?) {

        super.onCreate(bundle)

        setContentView(ResourceIds.Layout.activity_how_it_works)

        findViewById<LinearLayout>(ResourceIds.Id.back_button).setOnClickListener { finish() }

        val dayText = getString(QuizStringResources.QuizStringKeys.how_it_works_description)

        // Legacy mode parses the string's HTML into styled spans for the TextView.
        findViewById<TextView>(ResourceIds.Id.description_text).text =
            Html.fromHtml(dayText, Html.FROM_HTML_MODE_LEGACY)

        findViewById<TextView>(ResourceIds.Id.period_7_text).text =
            getString(QuizStringResources.QuizStringKeys.period_format, 7)

        findViewById<TextView>(ResourceIds.Id.period_14_text).text =
            getString(QuizStringResources.QuizStringKeys.period_format, 14)

        findViewById<TextView>(ResourceIds.Id.period_30_text).text =
            getString(QuizStringResources.QuizStringKeys.period_format, 30)
    }
}
