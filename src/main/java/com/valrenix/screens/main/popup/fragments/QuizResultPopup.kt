/*
 * Shows a popup with the result of a finished quiz: the question count, the earned points and the
 * success score, all passed in as strings. newInstance stores them in the arguments, onCreateView
 * caches the four views, and onViewCreated binds the values and wires the close button. That
 * button ends the hosting activity as well as the popup.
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
import strings.QuizStringResources

class QuizResultPopup : BaseFragment() {

    companion object {

        private const val questionsKey = "QUESTIONS_KEY"

        private const val earnedPointsKey = "EARNED_POINTS_KEY"

        private const val successScoreKey = "SUCCESS_SCORE_KEY"

        /**
         * All three values are already text, and no arithmetic is done here, so the caller decides
         * how points and score read.
         */
        fun newInstance(
            questions: String,
            earnedPoints: String,
            successScore: String
        ): QuizResultPopup {

            return QuizResultPopup().also {

                it.arguments = Bundle().also { b ->

                    b.putString(

                        questionsKey,

                        questions
                    )

                    b.putString(

                        earnedPointsKey,

                        earnedPoints
                    )

                    b.putString(

                        successScoreKey,

                        successScore
                    )
                }
            }
        }
    }

    /**
     * Each view field stays null until onCreateView has run, which is why every use below goes
     * through a safe call.
     */
    private var closeButton: LinearLayout? = null

    private var questionsText: TextView? = null

    private var successScoreText: TextView? = null

    private var earnedPointsText: TextView? = null

    override fun getTheme(): Int {
        return ResourceIds.Style.popup_theme
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCreateView(

        inflater: LayoutInflater,

        container: ViewGroup?,

        savedInstanceState: Bundle?

    ): View? {

        return inflater.inflate(ResourceIds.Layout.popup_quiz_result, container, false).also { v ->

            closeButton = v.findViewById(ResourceIds.Id.close_button)

            earnedPointsText = v.findViewById(ResourceIds.Id.earned_points_text)

            questionsText = v.findViewById(ResourceIds.Id.questions_text)

            successScoreText = v.findViewById(ResourceIds.Id.success_score_text)
        }
    }

    override fun onViewCreated(

        view: View,

        savedInstanceState: Bundle?

    ) {

        super.onViewCreated(view, savedInstanceState)

        val review = arguments

        val questions = review?.getString(questionsKey, "")

        val earnedPoints = review?.getString(earnedPointsKey, "")

        // Missing or null entries become empty strings, and without any arguments the values are
        // null.
        val successScore = review?.getString(successScoreKey, "")

        // Only the question count goes through a format string, while the points and score below
        // are shown verbatim.
        val text = getString(

            QuizStringResources.QuizStringKeys.quiz_result_questions,

            questions
        )

        questionsText?.text = text

        earnedPointsText?.text = earnedPoints

        successScoreText?.text = successScore

        closeButton?.setOnClickListener {

            // Any throwable from dismissAllowingStateLoss is swallowed, so the activity below is still finished.
            try {

                dismissAllowingStateLoss()

            } catch (e: Throwable) {
            }

            // The safe call skips finishing when the fragment is no longer attached to an
            // activity. Otherwise the hosting activity closes along with the popup.
            activity?.finish()
        }
    }
}
