package com.valrenix.screens.main.popup.fragments

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import coil.Coil
import coil.request.ImageRequest
import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.activity.BaseFragment
import com.dalrovia.commons.logging.Console
import com.valrenix.design.ResourceIds
import localization.QuizStringResources

/**
 * Last popup of a quiz. Confirming, or pressing back while confirm is enabled, finishes the host
 * activity.
 */
class QuizDonePopupFragment : BaseFragment() {

    companion object {

        private const val titleKey = "TITLE_KEY"
        private const val imageKey = "STORY_IMAGE_KEY"
        private const val subtitleKey = "SUBTITLE_KEY"
        private const val earnedPointsKey = "EARNED_POINTS_KEY"
        private const val successScoreKey = "SUCCESS_SCORE_KEY"
        private const val isStoryQuizKey = "IS_STORY_QUIZ_KEY"

        /**
         * isStoryQuiz defaults to true, so playlist quizzes must pass false to get the playlist
         * hint and log prefix.
         */
        fun newInstance(
            title: String,
            subtitle: String,
            image: String,
            earnedPoints: String,
            successScore: String,
            isStoryQuiz: Boolean = true
        ): QuizDonePopupFragment {

            val instance = QuizDonePopupFragment()
            val bundle = Bundle()
            bundle.putString(titleKey, title)
            bundle.putString(subtitleKey, subtitle)
            bundle.putString(imageKey, image)
            bundle.putString(earnedPointsKey, earnedPoints)
            bundle.putString(successScoreKey, successScore)
            bundle.putBoolean(isStoryQuizKey, isStoryQuiz)
            instance.arguments = bundle

            val d = "Quiz :: Done :: Popup :: ${instance.hashCode()} ::"

            // The prefix tells story and playlist popups apart in the logs, e.g. "Story :: Quiz ::
            // Done :: Popup :: 1234 ::".
            instance.description =
                "${if (isStoryQuiz) "Story :: " else "Playlist "}$d"

            Console.log("${instance.description} Instantiated")

            return instance
        }
    }

    private var description: String = ""

    private var titleText: TextView? = null
    private var doneButton: LinearLayout? = null
    private var subtitleText: TextView? = null
    private var storyImage: ImageView? = null
    private var hintText: TextView? = null
    private var scoreText: TextView? = null
    private var earnedPointsText: TextView? = null

    init {
        Console.log("$description New instance")
    }

    /**
     * The host activity must be a BaseActivity. The cast throws otherwise, and also when no
     * activity is attached.
     */
    inner class QuizDoneDialog(v: FragmentActivity?, t: Int) :
        Dialog(v as BaseActivity, t) {

        /**
         * Back acts like the done button only while that button is enabled. If the button is
         * disabled, or the view has not been inflated yet, the default back handling runs.
         */
        override fun onBackPressed() {

            doneButton?.let {

                if (it.isEnabled) {

                    dismiss()
                    activity?.also { a ->

                        a.setResult(Activity.RESULT_OK)
                        a.finish()
                    }
                }
                else {

                    super.onBackPressed()
                }
            } ?: super.onBackPressed()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        return QuizDoneDialog(activity, theme)
    }

    /**
     * RESULT_OK is set before finish so the screen that launched this activity receives it.
     */
    private fun closeQuiz(popup: QuizDonePopupFragment, v: View) {

        popup.dismiss()
        activity.also { a ->

            a?.setResult(Activity.RESULT_OK)
            a?.finish()
        }
    }

    override fun getTheme(): Int = ResourceIds.StyleIds.popup_dialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):
    View? {

        return inflater.inflate(
            ResourceIds.StringIds.popup_quiz_done,
            container,
            false
        ).also { v ->

            titleText = v.findViewById(ResourceIds.ValueResources.title)
            subtitleText = v.findViewById(ResourceIds.ValueResources.subtitle)
            earnedPointsText = v.findViewById(ResourceIds.ValueResources.earned_points)
            scoreText = v.findViewById(ResourceIds.ValueResources.success_score)

            doneButton = v.findViewById(ResourceIds.ValueResources.confirm_button)
            hintText = v.findViewById(ResourceIds.ValueResources.hint)

            storyImage = v.findViewById(ResourceIds.ValueResources.story_image)

            Console.log("$description Create view")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        var title: String? = null
        var subtitle: String? = null
        var image: String? = null
        var earnedPoints: String? = null
        var successScore: String? = null
        var isStoryQuiz: Boolean? = null

        // Missing strings become empty text. A missing flag counts as a story quiz, which matches
        // the newInstance default.
        arguments?.also { b ->

            title = b.getString(titleKey, "")
            subtitle = b.getString(subtitleKey, "")
            image = b.getString(imageKey, "")
            earnedPoints = b.getString(earnedPointsKey, "")
            successScore = b.getString(successScoreKey, "")
            isStoryQuiz = b.getBoolean(isStoryQuizKey, true)
        }

        titleText?.text = title
        subtitleText?.text = subtitle

        storyImage?.also {

            val loader = Coil.imageLoader(it.context)

            val request = ImageRequest.Builder(it.context)
                .data(image)
                .target(it)

                request.transformations(
                    coil.transform.RoundedCornersTransformation(
                        25f
                    )
                )

                request.build().also { r ->

                    loader.enqueue(r)
                }
        }

        earnedPointsText?.text = earnedPoints
        scoreText?.text = successScore

        doneButton?.setOnClickListener { v -> closeQuiz(this, v) }

        // Only playlist quizzes replace the hint; story quizzes keep the text from the layout.
        // Comparing with false also leaves the hint as is when there were no arguments and the
        // flag stayed null.
        if (false == isStoryQuiz) {

            QuizStringResources
                .QuizStringKeys.playlist_quiz_done_hint
                .let {

                    getText(it)
                }
                .also {

                    hintText?.text = it
                }
        }

        Console.log("$description View created")
    }

    override fun onDetach() {

        Console.log("$description Detached")
        super.onDetach()
    }

    override fun onDestroy() {

        Console.log("$description Destroyed")
        super.onDestroy()
    }
}
