/*
 * Shows a story popup whose title, subtitle, image, question count and estimated duration are read
 * from string arguments that newInstance builds from a Story. The close area only dismisses. The
 * action area first asks the MainActivity host to refresh its current status and then dismisses.
 * Most lifecycle callbacks and dismiss log the story id through Console, and onStart makes the
 * popup's window draw behind a transparent status bar with dark icons.
 */
package com.valrenix.screens.main.popup.fragments

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.imageLoader
import coil.request.ImageRequest
import com.dalrovia.commons.activity.BaseFragment
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.Story
import com.valrenix.design.R
import com.valrenix.screens.main.MainActivity
import localization.QuizStringResources

class PopupFirstYunoStory : BaseFragment() {

    private var imageView: ImageView? = null

    private var durationView: TextView? = null

    private var questionsView: TextView? = null

    private var titleView: TextView? = null

    private var subtitleView: TextView? = null

    private var actionLayout: LinearLayout? = null

    private var closeLayout: LinearLayout? = null

    /**
     * Filled from the ID_KEY argument in onViewCreated, so log lines written before that carry an
     * empty id.
     */
    private var storyId: String = ""

    override fun getTheme(): Int = R.style.popupTheme

    private fun onDismissClick(view: View) {

        dismiss()
    }

    /**
     * The host must be a MainActivity; the hard cast throws ClassCastException under any other
     * activity. The status refresh is requested before the popup is dismissed.
     */
    private fun onActionClick(view: View) {

        (activity as MainActivity).refreshCurrentStatus()

        dismiss()
    }

    /**
     * The log entry is written only after super.dismiss() returns.
     */
    override fun dismiss() {

        super.dismiss()

        Console.log("$storyId :: dismiss")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.firstYunoStoryPopup, container, false)

        titleView = root.findViewById(R.id.mainTitle)

        imageView = root.findViewById(R.id.storyImage)

        // The view with id mainLayout acts as the close area, and the one with id challengesLayout
        // acts as the action area.
        closeLayout = root.findViewById(R.id.mainLayout)

        actionLayout = root.findViewById(R.id.challengesLayout)

        subtitleView = root.findViewById(R.id.subtitle)

        durationView = root.findViewById(R.id.duration)

        questionsView = root.findViewById(R.id.questions)

        return root
    }

    override fun onDestroy() {

        super.onDestroy()

        Console.log("$storyId :: onDestroy")
    }

    override fun onDestroyView() {

        super.onDestroyView()

        Console.log("$storyId :: onDestroyView")
    }

    override fun onDetach() {

        super.onDetach()

        Console.log("$storyId :: onDetach")
    }

    override fun onCancel(dialog: DialogInterface) {

        super.onCancel(dialog)

        Console.log("$storyId :: onCancel")
    }

    override fun onStart() {

        super.onStart()

        Console.log("$storyId :: onStart")

        // If there is no dialog or window yet, the status bar is left unchanged.
        dialog?.window?.let {

            val decor = it.decorView

            // LIGHT_STATUS_BAR asks for dark status bar icons, LAYOUT_FULLSCREEN lets content
            // extend under the status bar, and LAYOUT_STABLE keeps the reported insets the same
            // whether or not system bars are shown.
            val uiOptions = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)

            decor.systemUiVisibility = uiOptions

            it.statusBarColor = Color.TRANSPARENT
        }
    }

    override fun onStop() {

        super.onStop()

        Console.log("$storyId :: onStop")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val title = arguments?.getString(ARG_TITLE_KEY) ?: ""

        titleView?.text = title

        val subtitle = arguments?.getString(ARG_SUBTITLE_KEY) ?: ""

        subtitleView?.text = subtitle

        val image = arguments?.getString(ARG_IMAGE_KEY) ?: ""

        // Coil loads the image into the view with 25 px rounded corners, asynchronously after this
        // method returns.
        imageView?.let {

            it.context.imageLoader.enqueue(
                request = ImageRequest.Builder(it.context)
                    .data(image).target(it)
                    .transformations(coil.transform.RoundedCornersTransformation(25f)).build()
            )
        }

        // A missing question count shows as an empty string in QUESTIONS_TEXT, while a missing
        // duration falls back to "0".
        val questionsNumber = arguments?.getString(ARG_QUESTIONS_NUM_KEY) ?: ""

        questionsView?.text = getString(

            QuizStringResources.QuizStringKeys.QUESTIONS_TEXT,
            questionsNumber
        )

        questionsView?.isAllCaps = true

        val duration = arguments?.getString(ARG_DURATION_KEY) ?: "0"

        durationView?.text = getString(

            QuizStringResources.QuizStringKeys.DURATION_TEXT,
            duration
        )

        durationView?.isAllCaps = true

        storyId = arguments?.getString(ARG_ID_KEY, "") ?: ""

        closeLayout?.setOnClickListener { onDismissClick(it) }

        actionLayout?.setOnClickListener { onActionClick(it) }

        Console.log("$storyId :: onViewCreated")
    }

    companion object {

        private const val ARG_TITLE_KEY = "TITLE_KEY"

        private const val ARG_IMAGE_KEY = "IMAGE_KEY"

        private const val ARG_DURATION_KEY = "DURATION_KEY"

        private const val ARG_SUBTITLE_KEY = "SUBTITLE_KEY"

        private const val ARG_QUESTIONS_NUM_KEY = "QUESTIONS_NUM_KEY"

        private const val ARG_ID_KEY = "ID_KEY"

        fun newInstance(story: Story): PopupFirstYunoStory {

            val fragment = PopupFirstYunoStory()

            val args = Bundle()

            // Duration is five per quiz question: 6 questions give "30". A null count gives "0"
            // for both duration and question count.
            val duration = story.numberOfStoryQuizQuestions?.times(5) ?: 0L

            with(args) {

                putString(ARG_TITLE_KEY, story.title)

                putString(ARG_IMAGE_KEY, story.image)

                putString(ARG_SUBTITLE_KEY, story.slogan)

                putString(ARG_ID_KEY, story.id.toString())

                putString(ARG_DURATION_KEY, duration.toString())

                putString(ARG_QUESTIONS_NUM_KEY, story.numberOfStoryQuizQuestions?.toString() ?: "0")
            }
            fragment.arguments = args

            // Logs the Story's string form and the new fragment's hash code.
            Console.log("$story :: newInstance: ${fragment.hashCode()}")

            return fragment
        }
    }

}
