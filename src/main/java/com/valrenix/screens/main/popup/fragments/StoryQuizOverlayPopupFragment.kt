package com.valrenix.screens.main.popup.fragments

import android.content.DialogInterface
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
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.extensions.adjustDialog
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.models.content.Story
import com.valrenix.design.ResourceIds
import com.valrenix.screens.main.MainActivity
import localization.QuizStringResources
import java.util.UUID

/**
 * Offer shown before a story quiz. Start opens the quiz; skip closes the offer and refreshes the
 * main screen. Both button handlers cast the host to MainActivity, so it must be one.
 */
class StoryQuizOverlayPopupFragment : BaseFragment() {

    companion object {

        private const val titleKey = "TITLE_KEY"
        private const val idKey = "ID_KEY"
        private const val imageKey = "IMAGE_KEY"
        private const val subtitleKey = "SUBTITLE_KEY"
        private const val durationKey = "DURATION_KEY"
        private const val questionsNumKey = "QUESTIONS_NUM_KEY"

        fun newInstance(story: Story): StoryQuizOverlayPopupFragment {

            val instance = StoryQuizOverlayPopupFragment()
            val bundle = Bundle()

            // Estimated duration grows with the number of questions
            val duration = (story.numberOfStoryQuizQuestions ?: 0) * 5

            bundle.putString(titleKey, story.title)
            bundle.putString(idKey, story.id.toString())
            bundle.putString(imageKey, story.image)
            bundle.putString(subtitleKey, story.slogan)
            // Numbers are stored as strings, and the view reads them back with getString.
            bundle.putString(durationKey, "$duration")
            bundle.putString(questionsNumKey, story.numberOfStoryQuizQuestions?.toString())

            instance.arguments = bundle

            return instance
        }
    }

    private var storyId: String = ""

    private var titleText: TextView? = null
    private var storyImage: ImageView? = null
    private var skipButton: LinearLayout? = null
    private var startButton: LinearLayout? = null
    private var subtitleText: TextView? = null
    private var durationText: TextView? = null
    private var questionsCountText: TextView? = null

    /**
     * Any failure after dismissal is recorded instead of thrown, so closing the popup does not
     * crash on it.
     */
    override fun onDismiss(dialog: DialogInterface) {

        super.onDismiss(dialog)

        try {

            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        } catch (t: Throwable) {

            AsyncExecutor.recordException(t)
        }
    }

    private fun skipStory(stop: StoryQuizOverlayPopupFragment, v: View) {

        stop.dismiss()

        // The flag is cleared before the content calls, so it is reset even when they fail.
        MainActivity.storyQuizOverlayFlag().set(false)

        val mainActivity = stop.activity as MainActivity

        // Content manager failures are recorded and swallowed, so the skip event, the pending
        // fragment dispatch and the view model update still run.
        try {

            with (ContentManager.FACTORY) {

                supply().setStoryQuizSkipped(true)
                supply().getQuizesStatuses(false)
            }
        } catch (e: Exception) {
            AsyncExecutor.recordException(e)
        }

        mainActivity.trackEvent("StoryQuizSkipped", true)

        mainActivity.dispatchPendingFragments()
        mainActivity.viewModel.loadProgress(true)
    }

    private fun startStory(stop: StoryQuizOverlayPopupFragment, v: View) {

        stop.dismiss()

        val mainActivity = stop.activity as MainActivity
        // storyId is filled in onViewCreated. The second argument names where the quiz was started
        // from.
        mainActivity.startQuiz(UUID.fromString(storyId), "Story quiz popup")
    }

    override fun getTheme(): Int = ResourceIds.StyleIds.popup_dialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):
    View? {

        return inflater.inflate(
            ResourceIds.StringIds.popup_story_quiz_overlay,
            container,
            false
        ).also { v ->

            titleText = v.findViewById(ResourceIds.ValueResources.title)
            storyImage = v.findViewById(ResourceIds.ValueResources.image)
            skipButton = v.findViewById(ResourceIds.ValueResources.skip_button)
            startButton = v.findViewById(ResourceIds.ValueResources.confirm_button)
            subtitleText = v.findViewById(ResourceIds.ValueResources.subtitle)
            durationText = v.findViewById(ResourceIds.ValueResources.duration)
            questionsCountText = v.findViewById(ResourceIds.ValueResources.questions_count)

            adjustDialog(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // A missing bundle or key gives empty text, or "0" for the duration.
        arguments.also { b ->

            val title = b?.getString(titleKey) ?: ""

            titleText?.text = title

            val subtitle = b?.getString(subtitleKey) ?: ""

            subtitleText?.text = subtitle

            val image = b?.getString(imageKey) ?: ""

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

            val questionsCount = b?.getString(questionsNumKey) ?: ""

            QuizStringResources
                .QuizStringKeys.questions_count_format
                .let { k ->

                    getString(k, questionsCount)
                }
                .also { s ->

                    questionsCountText?.text = s
                    questionsCountText?.isAllCaps = true
                }

            val duration = b?.getString(durationKey) ?: "0"

            QuizStringResources
                .QuizStringKeys.duration_format
                .let { k ->

                    getString(k, duration)
                }
                .also { d ->

                    durationText?.text = d
                    durationText?.isAllCaps = true
                }

            // Kept in a field because the start button reads it later, on click.
            storyId = b?.getString(idKey) ?: ""
        }

        skipButton?.setOnClickListener { v -> skipStory(this, v) }
        startButton?.setOnClickListener { v -> startStory(this, v) }

        adjustDialog(this)
    }
}
