/*
 * Shows the result popup for a finished challenge quiz. newInstance packs the challenge texts, the
 * story image and the two score strings into the arguments bundle. onCreateView inflates the
 * layout and caches the view references, which onViewCreated needs, so the lifecycle order
 * matters. onViewCreated reads the bundle back, fills the text views and loads the image with
 * Coil. It also makes a tap on the container close both the popup and its host activity.
 */
package com.valrenix.screens.main.popup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.challenge.ChallengeDetails
import coil.transform.CircleCropTransformation as ImageTransformation
import coil.imageLoader
import coil.request.ImageRequest
import com.dalrovia.commons.activity.BaseFragment
import com.valrenix.design.R

class PopupChallengeQuizDone : BaseFragment() {

    companion object {

        /**
         * Bundle keys shared by newInstance, which writes them, and onViewCreated, which reads
         * them. Renaming a key on one side only makes the reader fall back to its empty default.
         */
        private const val SUBTITLE_KEY = "SUBTITLE_KEY"
        private const val STORY_IMAGE_KEY = "STORY_IMAGE_KEY"
        private const val EARNED_POINTS_KEY = "EARNED_POINTS_KEY"
        private const val SUCCESS_SCORE_KEY = "SUCCESS_SCORE_KEY"
        private const val TITLE_KEY = "TITLE_KEY"
        private const val SLOGAN_KEY = "SLOGAN_KEY"

        /**
         * Dismisses the popup and then finishes the host activity, so one tap leaves both the
         * popup and the screen under it. The view argument is not used.
         */
        private fun dismiss(instance: PopupChallengeQuizDone, view: View) {

            instance.dismiss()
            instance.activity?.finish()
        }

        /**
         * A null challenge stores null under the four challenge keys. Later, getString(key, "")
         * returns the default for a null value, so the title, slogan and subtitle show empty text.
         */
        fun newInstance(
            challenge: ChallengeDetails?,
            earnedPoints: String,
            successScore: String
        ): PopupChallengeQuizDone {

            val result = PopupChallengeQuizDone()
            val args = Bundle()

            args.putString(
                TITLE_KEY,
                challenge?.title
            )

            args.putString(
                SLOGAN_KEY,
                challenge?.slogan
            )

            args.putString(
                SUBTITLE_KEY,
                challenge?.subtitle
            )

            args.putString(
                STORY_IMAGE_KEY,
                challenge?.storyImage
            )

            args.putString(
                EARNED_POINTS_KEY,
                earnedPoints
            )

            args.putString(
                SUCCESS_SCORE_KEY,
                successScore
            )

            // Values travel through the arguments bundle, not through fields, so they are still
            // there when the system recreates the fragment.
            result.arguments = args

            return result
        }
    }

    /**
     * View references are assigned in onCreateView and read in onViewCreated. Each stays null if
     * the layout lacks the id, and every use goes through a safe call.
     */
    private var container: LinearLayout? = null
    private var title: TextView? = null
    private var subtitle: TextView? = null
    private var slogan: TextView? = null
    private var storyImage: ImageView? = null
    private var buttonTextView: TextView? = null
    private var earnedPoints: TextView? = null
    private var successScore: TextView? = null

    /**
     * Gives the popup the popup_dialog style instead of the default theme.
     */
    override fun getTheme(): Int {

        return R.style.popup_dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(
            R.layout.popup_challenge_quiz_done,
            container,
            false
        ).apply {

            subtitle = this.findViewById(
                R.id.subtitle
            )
            // The qualifier is needed because onCreateView's own container parameter shadows the
            // field of the same name.
            this@PopupChallengeQuizDone.container = this.findViewById(
                R.id.popup_container
            )
            slogan = this.findViewById(
                R.id.slogan
            )
            title = this.findViewById(
                R.id.title
            )
            storyImage = this.findViewById(
                R.id.story_image
            )
            earnedPoints = this.findViewById(
                R.id.earned_points
            )
            buttonTextView = this.findViewById(
                R.id.button_text
            )
            successScore = this.findViewById(
                R.id.success_score
            )
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {

        super.onViewCreated(
            view,
            savedInstanceState
        )

        // When arguments is null, each of these values is null, not the "" default.
        val titleText =
            arguments?.getString(
                TITLE_KEY,
                ""
            )

        val sloganText =
            arguments?.getString(
                SLOGAN_KEY,
                ""
            )

        val subtitleText =
            arguments?.getString(
                SUBTITLE_KEY,
                ""
            )

        val storyImageValue =
            arguments?.getString(
                STORY_IMAGE_KEY,
                ""
            )

        val earnedPointsText =
            arguments?.getString(
                EARNED_POINTS_KEY,
                ""
            )

        val successScoreText =
            arguments?.getString(
                SUCCESS_SCORE_KEY,
                ""
            )

        // The load is queued asynchronously on the context's Coil image loader. The image is
        // cropped to a circle and cross-faded into the view when it arrives, after onViewCreated
        // has already returned.
        storyImage?.let { image ->

            image.context.imageLoader.enqueue(
                
                ImageRequest.Builder(
                    image.context
                )
                    .data(storyImageValue)
                    .target(image)
                    .crossfade(
                        true
                    )
                    .transformations(
                        ImageTransformation()
                    )
                    .build()
            )
        }

        subtitle?.text = subtitleText
        title?.text = titleText
        slogan?.text = sloganText
        earnedPoints?.text = earnedPointsText
        successScore?.text = successScoreText
        // The whole popup container acts as the close button.
        container?.setOnClickListener { dismiss(this, it) }
        // The button label comes from the localization resources, not from the arguments.
        buttonTextView?.text = getString(localization.R.string.quiz_done_button)
    }
}
