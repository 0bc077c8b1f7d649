/*
 * A screen that shows a single next button for the quiz flow, attached only to a host implementing
 * QuizFragmentView and rejecting any other host at attach time. Tapping the button disables it,
 * pops the top entry of the activity's fragment back stack and then asks the host to show its
 * loading state.
 */
package com.valrenix.screens.main.quiz.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import app.R

class QuizNextFragment : Fragment() {

    private var listener: QuizFragmentView? = null

    private var nextButton: LinearLayout? = null

    override fun onAttach(context: Context) {

        super.onAttach(context)

        // The host is kept as the listener, so showLoading reaches the activity that contains this
        // fragment.
        if (context is QuizFragmentView) {

            listener = context
        }
        else {

            throw IllegalArgumentException(

                "$context must implement OnNextQuestionListener"
            )
        }
    }

    override fun onCreateView(

        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {

        val fragmentView =
            inflater.inflate(
                R.layout.fragment_quiz_next,
                container,
                false
            )

        nextButton = fragmentView.findViewById(R.id.submit_button)

        return fragmentView
    }

    override fun onViewCreated(

        view: View,
        savedInstanceState: Bundle?

    ) {

        super.onViewCreated(view, savedInstanceState)

        nextButton?.setOnClickListener {

            // Disabling the button first means a second quick tap can't pop another back-stack
            // entry or call showLoading again.
            nextButton?.isEnabled = false

            activity?.supportFragmentManager?.popBackStack()

            listener?.showLoading()
        }
    }
}
