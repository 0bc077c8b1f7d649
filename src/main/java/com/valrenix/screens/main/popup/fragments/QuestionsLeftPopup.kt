/*
 * Shows a popup with the number of remaining questions and two buttons that act on the hosting
 * quiz activity. newInstance stores the count text in the arguments, onCreateView caches the
 * views, and onViewCreated formats the text and wires the buttons. Neither handler dismisses the
 * popup itself.
 */
package com.valrenix.screens.main.popup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dalrovia.commons.activity.BaseFragment
import com.valrenix.design.ResourceIds
import com.valrenix.screens.main.LearnQuizActivity
import strings.QuizStringResources

class QuestionsLeftPopup : BaseFragment() {

    companion object {

        private const val questionsKey = "QUESTIONS_KEY"

        fun newInstance(questionsLeft: String): QuestionsLeftPopup {

            return QuestionsLeftPopup().also {

                it.arguments = Bundle().also { b ->

                    b.putString(

                        questionsKey,

                        questionsLeft
                    )
                }
            }
        }
    }

    private var primaryButton: LinearLayout? = null

    private var questionsText: TextView? = null

    private var secondaryButton: LinearLayout? = null

    override fun getTheme(): Int {
        return ResourceIds.Style.popup_theme
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCreateView(

        inflater: LayoutInflater,

        container: ViewGroup?,

        savedInstanceState: Bundle?

    ): View? {

        return inflater.inflate(ResourceIds.Layout.popup_questions_left, container, false).also { v ->

            primaryButton = v.findViewById(ResourceIds.Id.primary_button)

            secondaryButton = v.findViewById(ResourceIds.Id.close_button)

            questionsText = v.findViewById(ResourceIds.Id.questions_text)
        }
    }

    override fun onViewCreated(

        view: View,

        savedInstanceState: Bundle?
    ) {

        super.onViewCreated(view, savedInstanceState)

        val review = arguments

        // The count arrives pre-formatted as a string and is inserted into the questions_left
        // format. A missing or null entry becomes the empty string.
        val questions = review?.getString(questionsKey, "")

        val text = getString(

            QuizStringResources.QuizStringKeys.questions_left,

            questions
        )

        questionsText?.text = text

        primaryButton?.setOnClickListener {

            // The button disables itself before quitting, so later taps are no longer delivered
            // and quitQuiz runs at most once from this button. The safe cast makes a tap do
            // nothing under any other host.
            it.isEnabled = false

            (activity as? LearnQuizActivity)?.quitQuiz()
        }

        // This button stays enabled, so each tap calls continueQuiz again.
        secondaryButton?.setOnClickListener {

            (activity as? LearnQuizActivity)?.continueQuiz()
        }
    }
}
